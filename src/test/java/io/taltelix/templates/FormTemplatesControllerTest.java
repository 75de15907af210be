/*
 * Integration tests for /v1/forms/templates: categories, the paged card list, detail in a
 * requested language, instantiation into a workspace, filtering, limit clamping and refusals.
 * Every request carries the token of a newly registered user. Expected titles, slugs, counts and
 * image paths come from the shipped catalog, so changing that data changes these expectations.
 * Instantiation is checked end to end by finding the new form in GET /v1/forms.
 */
package io.taltelix.templates;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltelix.support.IntegrationTest;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** /v1/forms/templates against the shipped catalog (templates-data.sql). */
class FormTemplatesControllerTest extends IntegrationTest {

    /**
     * FEEDBACK is the id these tests use for the template whose slug is feedback, as the
     * instantiate test checks. UNKNOWN is an id expected to be absent from the catalog.
     */
    static final String FEEDBACK = "6f1c2a10-0000-4000-8000-000000000111";
    static final String UNKNOWN = "00000000-0000-4000-8000-000000000000";

    /**
     * Decodes the body as UTF-8 explicitly, because MockMvc's default decoding would mangle the
     * non-Latin text compared in the language tests.
     */
    private JsonNode getJson(String token, String url) throws Exception {
        return read(mvc.perform(as(token, get(url))).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    @Test
    void categoriesListTheShippedCategory() throws Exception {
        mvc.perform(as(register("FCat"), get("/v1/forms/templates/categories?lang=en")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.items[0].slug").value("basics"))
                .andExpect(jsonPath("$.items[0].description").value("Surveys and sign-ups"));
    }

    /**
     * The catalog holds two templates, and feedback comes first. Its card image placeholder lives
     * under the template's own folder.
     */
    @Test
    void listGivesCardsWithManifestImages() throws Exception {
        JsonNode list = getJson(register("FList"), "/v1/forms/templates?lang=en");
        assertThat(list.at("/pagination/total").asInt()).isEqualTo(2);
        assertThat(list.at("/items/0/slug").asText()).isEqualTo("feedback");
        assertThat(list.at("/items/0/cardImage/placeholderUrl").asText()).isEqualTo("/templates/forms/feedback/card-placeholder.png");
    }

    /**
     * Detail carries the card image, the preview config and the default payload, whose first
     * control is of type choice.
     */
    @Test
    void detailGivesPreviewConfigAndPayload() throws Exception {
        JsonNode detail = getJson(register("FDetail"), "/v1/forms/templates/" + FEEDBACK + "?lang=en");
        assertThat(detail.get("title").asText()).isEqualTo("Feedback");
        assertThat(detail.get("cardImageUrl").asText()).isEqualTo("/templates/forms/feedback/card.png");
        assertThat(detail.at("/previewUiConfig/coverImage").asText()).isEqualTo("/templates/forms/feedback/preview.png");
        assertThat(detail.at("/defaultPayload/uiConfig/steps/0/controls/0/type").asText()).isEqualTo("choice");
        // The preview cover is fetched without a token and must be served with 200.
        mvc.perform(get(detail.at("/previewUiConfig/coverImage").asText())).andExpect(status().isOk());
    }

    /**
     * Instantiates into the caller's own active workspace with a name override. The reply is 201
     * with the template slug and the new formId.
     */
    @Test
    void instantiateCreatesAFormTheCallerLists() throws Exception {
        String token = register("FInst");
        JsonNode me = me(token);
        Map<String, Object> body = Map.of("workspaceId", me.get("activeWorkspaceId").asText(),
                "overrides", Map.of("name", "Our feedback"));
        String response = mvc.perform(as(token, post("/v1/forms/templates/" + FEEDBACK + "/instantiate"))
                        .contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(body)))
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.templateSlug").value("feedback"))
                .andReturn().getResponse().getContentAsString();

        String formId = read(response).get("formId").asText();
        JsonNode form = null;
        // Scans the whole listing for the new id; if it is absent, form stays null and the next
        // assertion fails.
        for (JsonNode listed : getJson(token, "/v1/forms").get("forms")) {
            if (formId.equals(listed.get("id").asText())) {
                form = listed;
            }
        }
        assertThat(form).isNotNull();
        assertThat(form.get("name").asText()).isEqualTo("Our feedback");
        // no lang in the body: the settings language ("en") picks the payload
        assertThat(read(form.get("uiConfig").asText()).at("/steps/1/controls/0/title").asText()).isEqualTo("What should we improve?");
        // editorConfig, like uiConfig, comes back as a JSON string and is parsed a second time.
        assertThat(read(form.get("editorConfig").asText()).at("/steps/0/controls/0/id").asText()).isEqualTo("rating");
    }

    /**
     * No French text exists, so lang=fr falls back to the Russian strings in the title, the
     * payload name and the preview step.
     */
    @Test
    void languageFallsBackToRussian() throws Exception {
        String token = register("FLang");
        JsonNode detail = getJson(token, "/v1/forms/templates/" + FEEDBACK + "?lang=fr");
        assertThat(detail.get("title").asText()).isEqualTo("Обратная связь");
        assertThat(detail.at("/defaultPayload/name").asText()).isEqualTo("Обратная связь");
        assertThat(detail.at("/previewUiConfig/steps/0/title").asText()).isEqualTo("Ваши впечатления");
    }

    /**
     * An unknown category gives no items. With category basics, lang=ru and a Cyrillic fragment,
     * only event-registration matches, so the search uses the requested language's text. The limit
     * is clamped into 1..40: -5 becomes 1 and 41 becomes 40.
     */
    @Test
    void categoryFilterSearchAndLimitClamping() throws Exception {
        String token = register("FFilter");
        assertThat(getJson(token, "/v1/forms/templates?category=none").get("items")).isEmpty();
        JsonNode found = getJson(token, "/v1/forms/templates?category=basics&lang=ru&q=сесси");
        assertThat(found.get("items")).extracting(item -> item.get("slug").asText()).containsExactly("event-registration");

        JsonNode clamped = getJson(token, "/v1/forms/templates?limit=-5");
        assertThat(clamped.at("/pagination/limit").asInt()).isEqualTo(1);
        assertThat(clamped.get("items")).hasSize(1);
        assertThat(getJson(token, "/v1/forms/templates?limit=41").at("/pagination/limit").asInt()).isEqualTo(40);
    }

    /**
     * An unknown template gives 404 for both GET and instantiate. The instantiate body names the
     * owner's workspace, so with the unknown id both problems occur at once and the answer is
     * still 404. A real template instantiated into another user's workspace gives 403.
     */
    @Test
    void unknownTemplateIsNotFoundAndForeignWorkspaceIsRefused() throws Exception {
        String owner = register("FOwner");
        String stranger = register("FStranger");
        String body = json.writeValueAsString(Map.of("workspaceId", me(owner).get("activeWorkspaceId").asText()));

        mvc.perform(as(stranger, get("/v1/forms/templates/" + UNKNOWN))).andExpect(status().isNotFound());
        mvc.perform(as(stranger, post("/v1/forms/templates/" + UNKNOWN + "/instantiate"))
                .contentType(MediaType.APPLICATION_JSON).content(body)).andExpect(status().isNotFound());
        mvc.perform(as(stranger, post("/v1/forms/templates/" + FEEDBACK + "/instantiate"))
                .contentType(MediaType.APPLICATION_JSON).content(body)).andExpect(status().isForbidden());
    }
}
