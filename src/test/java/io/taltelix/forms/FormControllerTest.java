/*
 * Drives the form endpoints end to end: creation, listing with search and paging, sort
 * preferences, manual ordering, editor and UI config, settings update, public links and the trash
 * cycle. Forms are made and published through helpers of FormsTestSupport, and formRepository is
 * used once to set a form's deleted flag directly. Sort preferences are saved per user and then
 * govern later list calls, so those calls must come after the preference update.
 */
package io.taltelix.forms;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltelix.model.entity.Form;
import io.taltelix.repository.FormRepository;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class FormControllerTest extends FormsTestSupport {

    /**
     * Used to change a stored form without going through the API.
     */
    @Autowired
    private FormRepository formRepository;

    @Test
    void createGetAndListOwnForms() throws Exception {
        String ann = register("Ann");
        String id = createForm(ann, "Customer survey", Map.of());
        createForm(ann, "Event sign-up", Map.of());

        mvc.perform(as(ann, get("/v1/forms/" + id)))
                .andExpect(status().isOk()).andExpect(jsonPath("$.name").value("Customer survey"));
        // The search narrows two forms to one; with offset 0 and limit 10 the page holds it, and
        // total counts only matching forms.
        mvc.perform(as(ann, get("/v1/forms").param("search", "survey").param("offset", "0").param("limit", "10")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.forms.length()").value(1))
                .andExpect(jsonPath("$.forms[0].id").value(id))
                .andExpect(jsonPath("$.pagination.total").value(1));
        // A body holding only a name is rejected with 400.
        mvc.perform(as(ann, post("/v1/forms")).contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"x\"}"))
                .andExpect(status().isBadRequest());
    }

    @Test
    void sortPreferencesApplyToListAndOverview() throws Exception {
        String ann = register("Ann");
        createForm(ann, "Alpha", Map.of());
        createForm(ann, "Beta", Map.of());

        // Lowercase name_desc is accepted and echoed as NAME_DESC; the list then reports it as
        // appliedSort and puts Beta before Alpha.
        mvc.perform(as(ann, put("/v1/forms/preferences/private-list-sort")).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"sort\":\"name_desc\"}"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.sort").value("NAME_DESC"));
        mvc.perform(as(ann, get("/v1/forms")))
                .andExpect(jsonPath("$.appliedSort").value("NAME_DESC"))
                .andExpect(jsonPath("$.forms[0].name").value("Beta"));

        // The overview keeps its own preference apart from the private list; ascending puts Alpha
        // first, marked as an OWN form.
        mvc.perform(as(ann, put("/v1/forms/preferences/overview-sort")).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"sort\":\"NAME_ASC\"}"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.sort").value("NAME_ASC"));
        mvc.perform(as(ann, get("/v1/forms/overview")))
                .andExpect(jsonPath("$.appliedSort").value("NAME_ASC"))
                .andExpect(jsonPath("$.forms[0].name").value("Alpha"))
                .andExpect(jsonPath("$.forms[0].source").value("OWN"));

        // An unknown sort value is rejected with 400.
        mvc.perform(as(ann, put("/v1/forms/preferences/overview-sort")).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"sort\":\"sideways\"}"))
                .andExpect(status().isBadRequest());
    }

    @Test
    void reorderPrivateFormsSwitchesToManualOrder() throws Exception {
        String ann = register("Ann");
        String first = createForm(ann, "First", Map.of());
        String second = createForm(ann, "Second", Map.of());

        // Sending an explicit id order stores it and switches the private list to ORDER_ASC, so
        // the list follows the given order, second before first, not name or creation order.
        mvc.perform(as(ann, patch("/v1/forms/private-order")).contentType(MediaType.APPLICATION_JSON)
                        .content(json.writeValueAsString(Map.of("orderedFormIds", List.of(second, first)))))
                .andExpect(status().isOk()).andExpect(jsonPath("$.sort").value("ORDER_ASC"));
        mvc.perform(as(ann, get("/v1/forms")))
                .andExpect(jsonPath("$.forms[0].id").value(second))
                .andExpect(jsonPath("$.forms[1].id").value(first));
    }

    @Test
    void editorConfigUiConfigAndFormUpdate() throws Exception {
        String ann = register("Ann");
        String id = createForm(ann, "Draft", Map.of());

        // The editor config is stored as sent and returned verbatim; the ui endpoint returns the
        // UI value from the support class.
        mvc.perform(as(ann, patch("/v1/forms/editor/" + id)).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"steps\":[]}"))
                .andExpect(status().isOk());
        assertThat(mvc.perform(as(ann, get("/v1/forms/editor/" + id))).andReturn().getResponse().getContentAsString())
                .isEqualTo("{\"steps\":[]}");
        assertThat(mvc.perform(as(ann, get("/v1/forms/editor/" + id + "/ui"))).andReturn().getResponse().getContentAsString())
                .isEqualTo(UI);

        // Settings update: a 90-second time limit and single submission, both reported back by the
        // next read; a stranger patching gets 403.
        mvc.perform(as(ann, patch("/v1/forms/" + id)).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\"Final\",\"timeLimitEnabled\":true,\"timeLimitSeconds\":90,\"singleSubmissionOnly\":true}"))
                .andExpect(status().isOk());
        mvc.perform(as(ann, get("/v1/forms/" + id)))
                .andExpect(jsonPath("$.name").value("Final"))
                .andExpect(jsonPath("$.timeLimitSeconds").value(90))
                .andExpect(jsonPath("$.singleSubmissionOnly").value(true));

        String stranger = register("Eve");
        mvc.perform(as(stranger, patch("/v1/forms/" + id)).contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"x\"}"))
                .andExpect(status().isForbidden());
    }

    @Test
    void publicLinkOnlyForPublishedForm() throws Exception {
        String ann = register("Ann");
        String id = createForm(ann, "Poll", Map.of());

        // Before publishing, the public link is refused with 409 and ERR_FORM_NOT_PUBLIC; publish
        // returns the token that forms the /f/ path, and the form then reports public true.
        mvc.perform(as(ann, get("/v1/forms/" + id + "/public-link")))
                .andExpect(status().isConflict()).andExpect(jsonPath("$.code").value("ERR_FORM_NOT_PUBLIC"));
        String token = publish(ann, id);
        mvc.perform(as(ann, get("/v1/forms/" + id + "/public-link")))
                .andExpect(jsonPath("$.publicUrl").value("/f/" + token));
        mvc.perform(as(ann, get("/v1/forms/" + id))).andExpect(jsonPath("$.public").value(true));
    }

    @Test
    void trashRestoreAndPermanentDelete() throws Exception {
        String ann = register("Ann");
        String id = createForm(ann, "Old poll", Map.of());
        String ws = me(ann).get("activeWorkspaceId").asText();

        // A plain delete moves the form to trash, listed by workspace id; restoring twice fails
        // the second time with ERR_STATE, since the form is no longer trashed.
        mvc.perform(as(ann, delete("/v1/forms/" + id)))
                .andExpect(status().isOk()).andExpect(jsonPath("$.code").value("SUCCESS_FORM_MOVED_TO_TRASH"));
        mvc.perform(as(ann, get("/v1/forms/trash").param("workspaceId", ws)))
                .andExpect(status().isOk()).andExpect(jsonPath("$.forms[0].id").value(id));
        mvc.perform(as(ann, patch("/v1/forms/" + id + "/restore"))).andExpect(status().isOk());
        mvc.perform(as(ann, patch("/v1/forms/" + id + "/restore")))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.code").value("ERR_STATE"));

        // a form flagged deleted without a deletion date counts as deleted and can be restored
        Form form = formRepository.findById(UUID.fromString(id)).orElseThrow();
        form.setDeleted(true);
        formRepository.save(form);
        mvc.perform(as(ann, patch("/v1/forms/" + id + "/restore"))).andExpect(status().isOk());
        // After the restore the editor is reachable again.
        mvc.perform(as(ann, get("/v1/forms/editor/" + id))).andExpect(status().isOk());

        // A share is granted first, so permanent deletion runs on a form with an existing share;
        // afterwards the form is 404 and the trash is empty.
        mvc.perform(as(ann, post("/v1/forms/" + id + "/share/grant")).contentType(MediaType.APPLICATION_JSON)
                .content(json.writeValueAsString(Map.of("userId", userId(register("Bob")), "role", "VIEW"))))
                .andExpect(status().isOk());
        mvc.perform(as(ann, delete("/v1/forms/" + id).param("ispermanent", "true")))
                .andExpect(status().isOk()).andExpect(jsonPath("$.code").value("SUCCESS_FORM_DELETE"));
        mvc.perform(as(ann, get("/v1/forms/" + id))).andExpect(status().isNotFound());
        // body performs the request and parses the response as JSON.
        JsonNode trash = body(as(ann, get("/v1/forms/trash").param("workspaceId", ws)));
        assertThat(trash.get("forms")).isEmpty();
    }
}
