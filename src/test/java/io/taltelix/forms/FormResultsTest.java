/*
 * Builds one published form with three submissions and checks, through the owner's HTTP calls, the
 * raw data export, the results table, the per-step answer overview, the step details and the
 * deletion of a submission. Each test calls answeredForm first, because that call fills the owner,
 * formId, bobName and token fields that later requests and assertions read.
 */
package io.taltelix.forms;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** Results and answer statistics computed from real submissions. */
class FormResultsTest extends FormsTestSupport {

    /**
     * Filled by answeredForm: owner is Ann's auth token, while token is the form's public token,
     * which is used only for submissions.
     */
    private String owner;
    private String formId;
    /**
     * Bob's display name as the server returns it, read back rather than assumed from the name he
     * registered with.
     */
    private String bobName;
    private String token;

    /** Three submissions: Bob signed in (c1, c2=yes), two anonymous (c2=yes with the deleted c3; c2=no). */
    private void answeredForm() throws Exception {
        owner = register("Ann");
        String bob = register("Bob");
        bobName = me(bob).get("name").asText();
        formId = createForm(owner, "Poll", Map.of());
        token = publish(owner, formId);
        // Rows come back newest first, so this first submission later appears as rows[2].
        submit(token, Map.of("data", Map.of("c1", "Bob here", "c2", "yes")), signedIn(bob)).andExpect(status().isOk());
        submit(token, Map.of("data", Map.of("c2", "yes", "c3", "legacy"))).andExpect(status().isOk());
        // The whitespace-only c1 answer here is why c1 later counts as answered once rather than
        // twice.
        submit(token, Map.of("data", Map.of("c1", " ", "c2", "no"))).andExpect(status().isOk());
    }

    @Test
    void rawDataMarksAnswersOfDeletedControlsAndListsSubmissionsWithoutData() throws Exception {
        answeredForm();
        // A fourth submission with no data key at all must still appear as a row, giving four rows
        // instead of three.
        submit(token, Map.of()).andExpect(status().isOk());
        JsonNode rows = body(as(owner, get("/v1/forms/data/" + formId)));
        assertThat(rows).hasSize(4);
        // findParents returns each object holding a c3 field; only the second submission has one,
        // and its meta lists c3 because the UI flags that control deleted.
        JsonNode legacy = rows.findParents("c3").get(0);
        assertThat(legacy.at("/meta/deletedControlIds/0").asText()).isEqualTo("c3");

        String empty = createForm(owner, "Unanswered", Map.of());
        // A form with no submissions yields 404 rather than an empty list.
        mvc.perform(as(owner, get("/v1/forms/data/" + empty))).andExpect(status().isNotFound());
    }

    @Test
    void resultsColumnsComeFromControlsAndDeletedOnesOnRequest() throws Exception {
        answeredForm();
        // Without includeDeleted only c1 and c2 become columns, and the stored c3 answer of the
        // second submission (rows[1]) is hidden.
        mvc.perform(as(owner, get("/v1/forms/" + formId + "/results")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.columns.length()").value(2))
                .andExpect(jsonPath("$.columns[0].stepId").value("c1"))
                .andExpect(jsonPath("$.columns[1].type").value("yesNo"))
                .andExpect(jsonPath("$.rows.length()").value(3))
                .andExpect(jsonPath("$.rows[2].submittedBy.name").value(bobName))
                .andExpect(jsonPath("$.rows[1].data.c3").doesNotExist());

        // With includeDeleted the deleted control is appended as a third column, titled from the
        // UI and flagged deleted, and rows[1] now shows its stored value.
        mvc.perform(as(owner, get("/v1/forms/" + formId + "/results").param("includeDeleted", "true")))
                .andExpect(jsonPath("$.columns[2].stepId").value("c3"))
                .andExpect(jsonPath("$.columns[2].title").value("Old"))
                .andExpect(jsonPath("$.columns[2].deleted").value(true))
                .andExpect(jsonPath("$.rows[1].data.c3").value("legacy"));

        // A registered user with no share on the form is refused.
        mvc.perform(as(register("Eve"), get("/v1/forms/" + formId + "/results"))).andExpect(status().isForbidden());
    }

    @Test
    void answersOverviewCountsAnsweredSteps() throws Exception {
        answeredForm();
        // c1 appears in two submissions but one answer is blank, so its answeredCount is 1; c2 is
        // answered in all three, and the yes/no control is summarised as a CHART block.
        mvc.perform(as(owner, get("/v1/forms/" + formId + "/answers/overview")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.totalSubmissions").value(3))
                .andExpect(jsonPath("$.steps[0].stepId").value("c1"))
                .andExpect(jsonPath("$.steps[0].answeredCount").value(1))
                .andExpect(jsonPath("$.steps[1].blockType").value("CHART"))
                .andExpect(jsonPath("$.steps[1].answeredCount").value(3));
    }

    @Test
    void stepDetailsGiveBucketsForChoicesAndCardsForText() throws Exception {
        answeredForm();
        // For a choice control cards stay empty and buckets count values: yes from submissions one
        // and two gives 2, and no gives 1.
        JsonNode chart = body(as(owner, get("/v1/forms/" + formId + "/answers/steps/c2")));
        assertThat(chart.get("cards")).isEmpty();
        assertThat(chart.get("buckets").toString()).contains("{\"value\":\"yes\",\"count\":2}", "{\"value\":\"no\",\"count\":1}");

        // Text answers become cards; the blank one is dropped, which leaves only Bob's card with
        // his user info in meta.
        mvc.perform(as(owner, get("/v1/forms/" + formId + "/answers/steps/c1")))
                .andExpect(jsonPath("$.blockType").value("TEXT_CARDS"))
                .andExpect(jsonPath("$.cards.length()").value(1))
                .andExpect(jsonPath("$.cards[0].valuePreview").value("Bob here"))
                .andExpect(jsonPath("$.cards[0].meta.user.name").value(bobName));
        // An unknown step id is a 404.
        mvc.perform(as(owner, get("/v1/forms/" + formId + "/answers/steps/nope"))).andExpect(status().isNotFound());
    }

    @Test
    void deletingSubmissionRemovesRowAndCount() throws Exception {
        answeredForm();
        // rows/0 is the newest submission, the third, anonymous one.
        String submitId = body(as(owner, get("/v1/forms/" + formId + "/results"))).at("/rows/0/submitId").asText();

        mvc.perform(as(owner, delete("/v1/forms/" + formId + "/results/" + submitId)))
                .andExpect(status().isOk()).andExpect(jsonPath("$.code").value("SUCCESS_FORM_SUBMISSION_DELETE"));
        mvc.perform(as(owner, get("/v1/forms/" + formId + "/results"))).andExpect(jsonPath("$.rows.length()").value(2));
        mvc.perform(as(owner, get("/v1/forms/" + formId))).andExpect(jsonPath("$.submitCount").value(2));
        // The row and the form's submitCount both drop by one, and deleting the same id again
        // finds nothing.
        mvc.perform(as(owner, delete("/v1/forms/" + formId + "/results/" + submitId))).andExpect(status().isNotFound());
    }
}
