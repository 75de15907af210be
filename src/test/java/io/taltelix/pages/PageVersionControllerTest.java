package io.taltelix.pages;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltelix.model.entity.Page;
import io.taltelix.model.entity.UserPageRole;
import io.taltelix.model.enums.PageAccess;
import io.taltelix.model.enums.PageVersionAction;
import io.taltelix.repository.PageRepository;
import io.taltelix.repository.UserPageRoleRepository;
import io.taltelix.repository.UserRepository;
import io.taltelix.service.PageWriteService;
import io.taltelix.support.IntegrationTest;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MvcResult;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class PageVersionControllerTest extends IntegrationTest {

    @Autowired
    PageRepository pageRepository;
    @Autowired
    PageWriteService pageWriteService;
    @Autowired
    UserPageRoleRepository userPageRoleRepository;
    @Autowired
    UserRepository userRepository;

    /** The page registration made, edited once more so that it has two versions. */
    private UUID editedFirstPage(String token, String title, String html) throws Exception {
        JsonNode me = me(token);
        UUID pageId = pageRepository.findByWorkspace_Id(UUID.fromString(me.get("activeWorkspaceId").asText()))
                .get(0).getId();
        pageWriteService.mutateAndSnapshot(pageId, me.get("id").asLong(), PageVersionAction.SAVE, "edit", null, null,
                page -> {
                    page.setTitle(title);
                    page.setContent(new HashMap<>(Map.of("html", html)));
                });
        return pageId;
    }

    private JsonNode versions(String token, UUID pageId) throws Exception {
        return read(mvc.perform(as(token, get("/v1/pages/" + pageId + "/versions")))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
    }

    @Test
    void listGetCopyRestoreAndDeleteVersions() throws Exception {
        String token = register("Vera");
        UUID pageId = editedFirstPage(token, "Plan", "<p>Second draft</p>");

        JsonNode list = versions(token, pageId);
        assertThat(list.get("total").asInt()).isEqualTo(2);
        assertThat(list.get("items").get(0).get("versionNo").asInt()).isEqualTo(2);
        assertThat(list.get("items").get(0).get("createdByName").asText()).isEqualTo("Vera");
        String first = list.get("items").get(1).get("id").asText();
        String second = list.get("items").get(0).get("id").asText();

        mvc.perform(as(token, get("/v1/pages/" + pageId + "/versions/" + second)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.title").value("Plan"))
                .andExpect(jsonPath("$.content.html").value("<p>Second draft</p>"))
                .andExpect(jsonPath("$.actionType").value("SAVE"));

        String copyId = read(mvc.perform(as(token, post("/v1/pages/" + pageId + "/versions/" + second + "/copy")))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString()).get("id").asText();
        assertThat(pageRepository.findById(UUID.fromString(copyId)).orElseThrow().getTitle()).isEqualTo("Plan (copy)");
        assertThat(versions(token, UUID.fromString(copyId)).get("items").get(0).get("actionType").asText()).isEqualTo("COPY");

        mvc.perform(as(token, post("/v1/pages/" + pageId + "/versions/" + first + "/restore")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.restoreFrom").value(first))
                .andExpect(jsonPath("$.newVersionNo").value(3));
        assertThat(pageRepository.findById(pageId).orElseThrow().getTitle()).isEmpty();

        mvc.perform(as(token, delete("/v1/pages/" + pageId + "/versions/" + second)))
                .andExpect(status().isNoContent());
        mvc.perform(as(token, get("/v1/pages/" + pageId + "/versions/" + second)))
                .andExpect(status().isNotFound());
        assertThat(versions(token, pageId).get("total").asInt()).isEqualTo(2);
    }

    @Test
    void copyAndRestoreLeaveNoScriptProtocolInPlainTextFields() throws Exception {
        String token = register("Nina");
        JsonNode me = me(token);
        UUID pageId = pageRepository.findByWorkspace_Id(UUID.fromString(me.get("activeWorkspaceId").asText()))
                .get(0).getId();
        pageWriteService.mutateAndSnapshot(pageId, me.get("id").asLong(), PageVersionAction.SAVE, "edit", null, null,
                page -> page.setContent(new HashMap<>(Map.of("html", "<p>x</p>",
                        "caption", "javajavascript:script:void(0)"))));
        String versionId = versions(token, pageId).get("items").get(0).get("id").asText();

        String copyId = read(mvc.perform(as(token, post("/v1/pages/" + pageId + "/versions/" + versionId + "/copy")))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString()).get("id").asText();
        assertThat(pageRepository.findById(UUID.fromString(copyId)).orElseThrow().getContent().get("caption"))
                .isEqualTo("void(0)");
        mvc.perform(as(token, post("/v1/pages/" + pageId + "/versions/" + versionId + "/restore")))
                .andExpect(status().isOk());
        assertThat(pageRepository.findById(pageId).orElseThrow().getContent().get("caption")).isEqualTo("void(0)");
    }

    @Test
    void versionAsPdfHoldsTitleAndHtmlText() throws Exception {
        String token = register("Pia");
        UUID pageId = editedFirstPage(token, "Quarterly report",
                "<h2>Results</h2><p>Revenue grew <strong>12%</strong> 🚀</p><ul><li>North</li></ul>"
                        + "<img src=\"/v1/files/nope\"><img src=\"https://example.com/x.png\">");
        String versionId = versions(token, pageId).get("items").get(0).get("id").asText();

        MvcResult result = mvc.perform(as(token, get("/v1/pages/" + pageId + "/versions/" + versionId + "/pdf")))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Type", "application/pdf"))
                .andExpect(header().string("Content-Disposition", "attachment; filename=\"Quarterly report.pdf\""))
                .andReturn();
        try (PDDocument pdf = PDDocument.load(result.getResponse().getContentAsByteArray())) {
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setSortByPosition(true);
            String text = stripper.getText(pdf);
            assertThat(text).contains("Quarterly report", "Results", "Revenue grew 12%", "North");
        }
    }

    @Test
    void strangerIsRefusedAndPageRolesGateViewEditManage() throws Exception {
        String owner = register("Olga");
        UUID pageId = editedFirstPage(owner, "Shared", "<p>x</p>");
        String versionId = versions(owner, pageId).get("items").get(0).get("id").asText();
        String base = "/v1/pages/" + pageId + "/versions";

        String stranger = register("Sam");
        mvc.perform(as(stranger, get(base))).andExpect(status().isForbidden())
                .andExpect(jsonPath("$.code").value("ERR_403"));
        mvc.perform(as(stranger, get(base + "/" + versionId))).andExpect(status().isForbidden());
        mvc.perform(as(stranger, get(base + "/" + versionId + "/pdf"))).andExpect(status().isForbidden());
        mvc.perform(as(stranger, post(base + "/" + versionId + "/copy"))).andExpect(status().isForbidden());
        mvc.perform(as(stranger, post(base + "/" + versionId + "/restore"))).andExpect(status().isForbidden());
        mvc.perform(as(stranger, delete(base + "/" + versionId))).andExpect(status().isForbidden());

        grant(stranger, pageId, PageAccess.VIEW);
        mvc.perform(as(stranger, get(base))).andExpect(status().isOk());
        mvc.perform(as(stranger, post(base + "/" + versionId + "/restore"))).andExpect(status().isForbidden());

        grant(stranger, pageId, PageAccess.EDIT);
        mvc.perform(as(stranger, post(base + "/" + versionId + "/restore"))).andExpect(status().isOk());
        mvc.perform(as(stranger, delete(base + "/" + versionId))).andExpect(status().isForbidden());
    }

    @Test
    void restoreIsRefusedOnAnArchivedPage() throws Exception {
        String token = register("Arno");
        UUID pageId = editedFirstPage(token, "Old", "<p>old</p>");
        String versionId = versions(token, pageId).get("items").get(1).get("id").asText();
        Page page = pageRepository.findById(pageId).orElseThrow();
        page.setArchivedAt(new Date());
        pageRepository.save(page);

        mvc.perform(as(token, post("/v1/pages/" + pageId + "/versions/" + versionId + "/restore")))
                .andExpect(status().isConflict())
                .andExpect(jsonPath("$.code").value("ERR_STATE"));
    }

    private void grant(String token, UUID pageId, PageAccess access) throws Exception {
        Long userId = me(token).get("id").asLong();
        UserPageRole role = userPageRoleRepository.findByUser_IdAndPage_Id(userId, pageId).orElseGet(UserPageRole::new);
        role.setUser(userRepository.findById(userId).orElseThrow());
        role.setPage(pageRepository.findById(pageId).orElseThrow());
        role.setRole(access);
        userPageRoleRepository.save(role);
    }
}
