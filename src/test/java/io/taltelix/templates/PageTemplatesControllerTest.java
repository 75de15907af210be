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

/** /v1/pages/templates against the shipped catalog (templates-data.sql). */
class PageTemplatesControllerTest extends IntegrationTest {

    static final String PROJECT_PLAN = "6f1c2a10-0000-4000-8000-000000000011";
    static final String UNKNOWN = "00000000-0000-4000-8000-000000000000";

    private JsonNode getJson(String token, String url) throws Exception {
        return read(mvc.perform(as(token, get(url))).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    @Test
    void categoriesListTheShippedCategory() throws Exception {
        mvc.perform(as(register("Cat"), get("/v1/pages/templates/categories?lang=en")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.items[0].slug").value("basics"))
                .andExpect(jsonPath("$.items[0].title").value("Basics"));
    }

    @Test
    void listGivesCardsWithManifestImages() throws Exception {
        JsonNode list = getJson(register("List"), "/v1/pages/templates?lang=en");
        assertThat(list.at("/pagination/total").asInt()).isEqualTo(2);
        JsonNode first = list.at("/items/0");
        assertThat(first.get("slug").asText()).isEqualTo("project-plan");
        assertThat(first.at("/category/title").asText()).isEqualTo("Basics");
        assertThat(first.at("/cardImage/src2x").asText()).isEqualTo("/templates/pages/project-plan/card@2x.png");
        mvc.perform(get(first.at("/cardImage/src2x").asText())).andExpect(status().isOk());
    }

    @Test
    void detailGivesPayloadAndPreviewHtml() throws Exception {
        mvc.perform(as(register("Detail"), get("/v1/pages/templates/" + PROJECT_PLAN + "?lang=en")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.title").value("Project plan"))
                .andExpect(jsonPath("$.previewHtml").value(org.hamcrest.Matchers.startsWith("<h1>Project plan</h1>")))
                .andExpect(jsonPath("$.defaultPayload.children.length()").value(2));
    }

    @Test
    void instantiateCreatesPagesWithChildrenInTheWorkspace() throws Exception {
        String token = register("Inst");
        String workspaceId = me(token).get("activeWorkspaceId").asText();
        Map<String, Object> body = Map.of("workspaceId", workspaceId, "instantiateChildren", true, "lang", "en");
        mvc.perform(as(token, post("/v1/pages/templates/" + PROJECT_PLAN + "/instantiate"))
                        .contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(body)))
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.templateSlug").value("project-plan"))
                .andExpect(jsonPath("$.createdCount").value(3));

        JsonNode pages = getJson(token, "/v1/workspaces/get/" + workspaceId + "/pages").get("pages");
        JsonNode plan = null;
        for (JsonNode page : pages) {
            if ("Project plan".equals(page.get("title").asText())) {
                plan = page;
            }
        }
        assertThat(plan).isNotNull();
        assertThat(plan.get("children")).extracting(child -> child.get("title").asText())
                .containsExactlyInAnyOrder("Tasks", "Risks");
    }

    @Test
    void languageFallsBackToRussianAndDefaultsToTheSettingsLanguage() throws Exception {
        String token = register("Lang");
        assertThat(getJson(token, "/v1/pages/templates/categories?lang=de").at("/items/0/title").asText()).isEqualTo("Основные");
        JsonNode detail = getJson(token, "/v1/pages/templates/" + PROJECT_PLAN + "?lang=de-AT");
        assertThat(detail.get("title").asText()).isEqualTo("План проекта");
        assertThat(detail.at("/defaultPayload/title").asText()).isEqualTo("План проекта");
        // no lang: the language from settings (the stand-in answers "en")
        assertThat(getJson(token, "/v1/pages/templates/" + PROJECT_PLAN).get("title").asText()).isEqualTo("Project plan");
    }

    @Test
    void categoryFilterSearchAndLimitClamping() throws Exception {
        String token = register("Filter");
        assertThat(getJson(token, "/v1/pages/templates?category=basics").at("/pagination/total").asInt()).isEqualTo(2);
        assertThat(getJson(token, "/v1/pages/templates?category=none").get("items")).isEmpty();
        JsonNode found = getJson(token, "/v1/pages/templates?lang=en&q=AGENDA");
        assertThat(found.get("items")).extracting(item -> item.get("slug").asText()).containsExactly("meeting-notes");

        JsonNode clampedLow = getJson(token, "/v1/pages/templates?limit=0&offset=1");
        assertThat(clampedLow.at("/pagination/limit").asInt()).isEqualTo(1);
        assertThat(clampedLow.get("items")).extracting(item -> item.get("slug").asText()).containsExactly("meeting-notes");
        assertThat(getJson(token, "/v1/pages/templates?limit=500").at("/pagination/limit").asInt()).isEqualTo(40);
    }

    @Test
    void unknownTemplateIsNotFoundAndForeignWorkspaceIsRefused() throws Exception {
        String owner = register("Owner");
        String stranger = register("Stranger");
        String workspaceId = me(owner).get("activeWorkspaceId").asText();
        String body = json.writeValueAsString(Map.of("workspaceId", workspaceId));

        mvc.perform(as(stranger, get("/v1/pages/templates/" + UNKNOWN))).andExpect(status().isNotFound());
        mvc.perform(as(stranger, post("/v1/pages/templates/" + UNKNOWN + "/instantiate"))
                .contentType(MediaType.APPLICATION_JSON).content(body)).andExpect(status().isNotFound());
        mvc.perform(as(stranger, post("/v1/pages/templates/" + PROJECT_PLAN + "/instantiate"))
                .contentType(MediaType.APPLICATION_JSON).content(body)).andExpect(status().isForbidden());
    }
}
