/*
 * Integration tests around page versions and nearby page services. The version endpoints (list,
 * get, PDF, copy, restore, delete) run through MockMvc as registered users, with editedFirstPage
 * giving the workspace's first page a second version through PageWriteService.mutateAndSnapshot,
 * and grant writing UserPageRole rows straight to the repository. Other tests call services
 * directly: archive and restore, trash restore and paging, child listing with shortcuts, and
 * setRole racing an uncommitted insert made over a separate JDBC connection. The page and trash
 * helpers create and soft-delete rows through repositories, without the API.
 */
package io.taltelix.pages;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltelix.model.entity.Page;
import io.taltelix.model.entity.UserPageRole;
import io.taltelix.model.entity.UserPageShortcut;
import io.taltelix.model.enums.PageAccess;
import io.taltelix.model.enums.PageVersionAction;
import io.taltelix.payload.SharedPageDto;
import io.taltelix.repository.PageRepository;
import io.taltelix.repository.UserPageRoleRepository;
import io.taltelix.repository.UserPageShortcutRepository;
import io.taltelix.repository.UserRepository;
import io.taltelix.repository.WorkspaceRepository;
import io.taltelix.service.PageArchiveService;
import io.taltelix.service.PagePermissionService;
import io.taltelix.service.PageTrashCommandService;
import io.taltelix.service.PageTrashQueryService;
import io.taltelix.service.PageTreeService;
import io.taltelix.service.PageWriteService;
import io.taltelix.support.IntegrationTest;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.sql.DataSource;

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
    @Autowired
    WorkspaceRepository workspaceRepository;
    @Autowired
    UserPageShortcutRepository userPageShortcutRepository;
    @Autowired
    PageArchiveService pageArchiveService;
    @Autowired
    PageTrashCommandService pageTrashCommandService;
    @Autowired
    PageTrashQueryService pageTrashQueryService;
    @Autowired
    PageTreeService pageTreeService;
    @Autowired
    PagePermissionService pagePermissionService;
    @Autowired
    DataSource dataSource;

    /** The page registration made, edited once more so that it has two versions. */
    private UUID editedFirstPage(String token, String title, String html) throws Exception {
        JsonNode me = me(token);
        // Takes the first page of the active workspace; the tests rely on registration having
        // created one.
        UUID pageId = pageRepository.findByWorkspace_Id(UUID.fromString(me.get("activeWorkspaceId").asText()))
                .get(0).getId();
        // Applies the lambda to the page and records the result as a new SAVE version by this
        // user; the content is a HashMap because Map.of gives an unmodifiable map.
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
        // Two versions, the one from registration and the edit, listed newest first, so item 0 is
        // version 2.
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

        // Copying a version creates a new page titled with " (copy)" added, whose own newest
        // version has action COPY.
        String copyId = read(mvc.perform(as(token, post("/v1/pages/" + pageId + "/versions/" + second + "/copy")))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString()).get("id").asText();
        assertThat(pageRepository.findById(UUID.fromString(copyId)).orElseThrow().getTitle()).isEqualTo("Plan (copy)");
        assertThat(versions(token, UUID.fromString(copyId)).get("items").get(0).get("actionType").asText()).isEqualTo("COPY");

        // Restoring version 1 adds version 3 instead of rewriting history, and brings back version
        // 1's empty title.
        mvc.perform(as(token, post("/v1/pages/" + pageId + "/versions/" + first + "/restore")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.restoreFrom").value(first))
                .andExpect(jsonPath("$.newVersionNo").value(3));
        assertThat(pageRepository.findById(pageId).orElseThrow().getTitle()).isEmpty();

        // Deletes version 2 of the three; versions 1 and 3 remain, so the total is 2 again.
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
        // Restore cleans the plain-text field the same way as copy.
        assertThat(pageRepository.findById(pageId).orElseThrow().getContent().get("caption")).isEqualTo("void(0)");
    }

    @Test
    void versionAsPdfHoldsTitleAndHtmlText() throws Exception {
        String token = register("Pia");
        // The HTML mixes bold, an emoji, a list, an image with no stored file and an external
        // image; the PDF must still render and keep the text.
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
            // Sorting by position makes the extracted text follow the page layout, so "Revenue
            // grew 12%" reads as one line.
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
        // With no role on the page, every version endpoint answers 403, and the list call also
        // carries the code ERR_403.
        mvc.perform(as(stranger, get(base))).andExpect(status().isForbidden())
                .andExpect(jsonPath("$.code").value("ERR_403"));
        mvc.perform(as(stranger, get(base + "/" + versionId))).andExpect(status().isForbidden());
        mvc.perform(as(stranger, get(base + "/" + versionId + "/pdf"))).andExpect(status().isForbidden());
        mvc.perform(as(stranger, post(base + "/" + versionId + "/copy"))).andExpect(status().isForbidden());
        mvc.perform(as(stranger, post(base + "/" + versionId + "/restore"))).andExpect(status().isForbidden());
        mvc.perform(as(stranger, delete(base + "/" + versionId))).andExpect(status().isForbidden());

        // VIEW opens the list but not restore; EDIT opens restore but not delete.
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
        // Item 1 is the older version, the one from registration.
        String versionId = versions(token, pageId).get("items").get(1).get("id").asText();
        Page page = pageRepository.findById(pageId).orElseThrow();
        // Archived by setting archivedAt directly; restoring a version then fails with 409 and
        // ERR_STATE.
        page.setArchivedAt(new Date());
        pageRepository.save(page);

        mvc.perform(as(token, post("/v1/pages/" + pageId + "/versions/" + versionId + "/restore")))
                .andExpect(status().isConflict())
                .andExpect(jsonPath("$.code").value("ERR_STATE"));
    }

    private void grant(String token, UUID pageId, PageAccess access) throws Exception {
        Long userId = me(token).get("id").asLong();
        // Reuses any existing row for this user and page, so a second grant changes the role
        // rather than adding a row.
        UserPageRole role = userPageRoleRepository.findByUser_IdAndPage_Id(userId, pageId).orElseGet(UserPageRole::new);
        role.setUser(userRepository.findById(userId).orElseThrow());
        role.setPage(pageRepository.findById(pageId).orElseThrow());
        role.setRole(access);
        userPageRoleRepository.save(role);
    }

    private Page page(UUID workspaceId, Page parent, String title, int order) {
        Page page = new Page();
        page.setTitle(title);
        page.setIcon("");
        page.setContent(new HashMap<>(Map.of("html", "<p>" + title + "</p>")));
        page.setWorkspace(workspaceRepository.findById(workspaceId).orElseThrow());
        page.setParentPage(parent);
        // hasChildren is true only for top-level pages made here, which the tests give children.
        page.setHasChildren(parent == null);
        page.setOrder(order);
        // Title with hyphens for spaces plus a random UUID, so repeated titles still get distinct
        // references.
        page.setReference(title.replace(' ', '-') + "-" + UUID.randomUUID());
        page.setCreatedAt(new Date());
        page.setUpdatedAt(new Date());
        return pageRepository.save(page);
    }

    private void trash(Page page, Date deletedAt) {
        // Reloads the row so the soft delete is saved on current data rather than on the passed
        // entity.
        Page stored = pageRepository.findById(page.getId()).orElseThrow();
        stored.setDeletedAt(deletedAt);
        stored.setDeleted(true);
        pageRepository.save(stored);
    }

    @Test
    void restoringAnArchivedChildPutsItBackUnderItsParent() throws Exception {
        JsonNode me = me(register("Rhea"));
        Long userId = me.get("id").asLong();
        UUID ws = UUID.fromString(me.get("activeWorkspaceId").asText());
        Page parent = page(ws, null, "Projects", 1);
        page(ws, parent, "First", 0);
        Page child = page(ws, parent, "Second", 1);

        pageArchiveService.archive(child.getId(), userId);
        // Archiving detaches the child from its parent; restoring reattaches it with its old order
        // 1.
        assertThat(pageRepository.findParentId(child.getId())).isNull();

        pageArchiveService.restore(child.getId(), userId);
        assertThat(pageRepository.findParentId(child.getId())).isEqualTo(parent.getId());
        assertThat(pageRepository.findById(child.getId()).orElseThrow().getOrder()).isEqualTo(1);
    }

    @Test
    void trashRestoreAndListing() throws Exception {
        JsonNode me = me(register("Tilda"));
        Long userId = me.get("id").asLong();
        UUID ws = UUID.fromString(me.get("activeWorkspaceId").asText());
        Page top = page(ws, null, "Top", 1);
        Page nested = page(ws, top, "Nested", 0);
        Page child = page(ws, nested, "Child", 0);
        Page grandchild = page(ws, child, "Grandchild", 0);
        Date now = new Date();
        // The grandchild is trashed a minute before nested and child, which share one timestamp.
        trash(grandchild, new Date(now.getTime() - 60_000));
        trash(nested, now);
        trash(child, now);

        // Restoring a nested page leaves what was trashed before it in the trash, at any depth.
        pageTrashCommandService.restoreFromTrash(nested.getId(), userId);
        // Child, trashed at the same moment as nested, comes back with it; the earlier-trashed
        // grandchild stays.
        assertThat(pageRepository.findById(child.getId()).orElseThrow().getDeletedAt()).isNull();
        assertThat(pageRepository.findById(grandchild.getId()).orElseThrow().getDeletedAt()).isNotNull();

        // The owner's trash is paged by item offset: the second batch of two holds the rest.
        trash(page(ws, null, "Old one", 2), new Date(now.getTime() - 30_000));
        trash(page(ws, null, "Old two", 3), new Date(now.getTime() - 20_000));
        // Trash now holds Old two (-20 s), Old one (-30 s) and Grandchild (-60 s), newest first;
        // skipping 2 with a size of 2 leaves Grandchild, and 2/2 gives page 1.
        PageTrashQueryService.TrashSlice rest = pageTrashQueryService.listOwnerTrash(ws, userId, 2, 2, "");
        assertThat(rest.pages()).extracting(PageTrashQueryService.TrashPageItem::title).containsExactly("Grandchild");
        assertThat(rest.offset()).isEqualTo(2);
        assertThat(rest.page()).isEqualTo(1);
    }

    @Test
    void childrenArePagedByItemOffsetWithShortcutsListedOnce() throws Exception {
        JsonNode me = me(register("Cora"));
        Long userId = me.get("id").asLong();
        UUID ws = UUID.fromString(me.get("activeWorkspaceId").asText());
        Page parent = page(ws, null, "Parent", 1);
        for (int i = 0; i < 3; i++) {
            page(ws, parent, "Child " + i, i);
        }
        UserPageShortcut shortcut = new UserPageShortcut();
        shortcut.setUser(userRepository.findById(userId).orElseThrow());
        shortcut.setPage(page(ws, null, "Linked", 2));
        shortcut.setWorkspace(workspaceRepository.findById(ws).orElseThrow());
        shortcut.setParentPage(parent);
        userPageShortcutRepository.save(shortcut);

        // Three children under the parent plus one shortcut placed there.
        List<SharedPageDto> first = pageTreeService.listVisibleChildren(parent.getId(), 0, 2, false, userId);
        List<SharedPageDto> rest = pageTreeService.listVisibleChildren(parent.getId(), 2, 2, false, userId);
        // The first slice holds two children plus the shortcut, and the second holds only Child 2,
        // so the shortcut is listed once, with the first slice, and not counted in the size.
        assertThat(first).extracting(SharedPageDto::getTitle).hasSize(3).contains("Linked");
        assertThat(rest).extracting(SharedPageDto::getTitle).hasSize(1).doesNotContain("Linked");
    }

    @Test
    void settingARoleRecoversFromAConcurrentInsertOfTheSameRole() throws Exception {
        UUID pageId = editedFirstPage(register("Rita"), "Shared", "<p>x</p>");
        Long memberId = me(register("Milo")).get("id").asLong();

        PagePermissionService.RoleChange change;
        // A second connection with auto-commit off inserts a VIEW role for the same user and page
        // and keeps it uncommitted.
        try (Connection other = dataSource.getConnection()) {
            other.setAutoCommit(false);
            try (PreparedStatement insert = other.prepareStatement(
                    "INSERT INTO user_page_role (id, role, page_id, user_id) VALUES (?, 'VIEW', ?, ?)")) {
                insert.setObject(1, UUID.randomUUID());
                insert.setObject(2, pageId);
                insert.setLong(3, memberId);
                insert.executeUpdate();
            }
            // The other transaction commits once the role change waits on its uncommitted row.
            CompletableFuture<Void> commit = CompletableFuture.runAsync(() -> {
                // Polls pg_stat_activity up to 100 times, 100 ms apart, for any session of this
                // database waiting on a lock; it commits when one appears, or after the loop if
                // none does.
                try (Connection probe = dataSource.getConnection();
                     PreparedStatement waiting = probe.prepareStatement("SELECT count(*) FROM pg_stat_activity "
                             + "WHERE datname = current_database() AND wait_event_type = 'Lock'")) {
                    for (int i = 0; i < 100; i++) {
                        try (ResultSet rs = waiting.executeQuery()) {
                            if (rs.next() && rs.getInt(1) > 0) {
                                break;
                            }
                        }
                        Thread.sleep(100);
                    }
                    other.commit();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // Runs on the test thread and blocks on the uncommitted row until the other
            // transaction commits; it must then find the committed VIEW role and change it.
            change = pagePermissionService.setRole(pageRepository.findById(pageId).orElseThrow(),
                    userRepository.findById(memberId).orElseThrow(), PageAccess.EDIT);
            // Waits for the commit and rethrows any failure from the async block.
            commit.get();
        }
        // The change reports the concurrently inserted VIEW as the old role, and the stored role
        // is now EDIT.
        assertThat(change.oldRole()).isEqualTo(PageAccess.VIEW);
        assertThat(userPageRoleRepository.findByUser_IdAndPage_Id(memberId, pageId).orElseThrow().getRole())
                .isEqualTo(PageAccess.EDIT);
    }
}
