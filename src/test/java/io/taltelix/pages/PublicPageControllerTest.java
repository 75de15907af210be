/*
 * Integration tests for the anonymous /v1/public endpoints: a page fetched by id or short URL with
 * its public tree, PIN-protected pages with their lockout, public workspaces, and search scoped to
 * a root. Each test registers a user through the base class and takes that user's active workspace
 * id. It then builds pages straight through the repositories with page() and crypted(), not
 * through the API, so visibility, nesting, archival and PIN rows are exactly as the test wants.
 * Requests go out through getJson without a token, and it asserts the status before parsing the
 * body.
 */
package io.taltelix.pages;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltelix.model.entity.Page;
import io.taltelix.model.entity.PagePin;
import io.taltelix.repository.PagePinRepository;
import io.taltelix.repository.PageRepository;
import io.taltelix.repository.WorkspaceRepository;
import io.taltelix.service.PageTreeService;
import io.taltelix.support.IntegrationTest;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class PublicPageControllerTest extends IntegrationTest {

    @Autowired
    PageRepository pageRepository;
    @Autowired
    WorkspaceRepository workspaceRepository;
    @Autowired
    PagePinRepository pagePinRepository;
    @Autowired
    PageTreeService pageTreeService;

    /**
     * Reads activeWorkspaceId from GET /v1/users/me; a freshly registered user already has one, so
     * the tests make no workspace setup call.
     */
    private UUID workspaceId(String token) throws Exception {
        return UUID.fromString(me(token).get("activeWorkspaceId").asText());
    }

    /**
     * The reference is the title with spaces turned to hyphens plus a random UUID, so "Alpha
     * guide" becomes "Alpha-guide-<uuid>" and equal titles never collide. hasChildren is set by
     * hand, not derived, so callers pass true for pages that later get children, as root and
     * section do. The html body "<p>title body</p>" is what the content assertions compare
     * against.
     */
    private Page page(UUID workspaceId, Page parent, String title, boolean isPublic, boolean hasChildren) {
        Page page = new Page();
        page.setTitle(title);
        page.setIcon("");
        page.setContent(new HashMap<>(Map.of("html", "<p>" + title + " body</p>")));
        page.setWorkspace(workspaceRepository.findById(workspaceId).orElseThrow());
        page.setParentPage(parent);
        page.setPublic(isPublic);
        page.setHasChildren(hasChildren);
        page.setReference(title.replace(' ', '-') + "-" + UUID.randomUUID());
        page.setCreatedAt(new Date());
        page.setUpdatedAt(new Date());
        return pageRepository.save(page);
    }

    /**
     * Sends no Authorization header, so every call exercises the public path. Error bodies are
     * parsed too, which lets tests read their code field.
     */
    private JsonNode getJson(String url, int status) throws Exception {
        return read(mvc.perform(get(url)).andExpect(status().is(status)).andReturn().getResponse().getContentAsString());
    }

    /**
     * Builds a public root with a public child and a private child, then fetches the child. The
     * tree starts at the root and lists only the public child. The same document comes back by
     * short URL, and a private page gives 404 with ERR101.
     */
    @Test
    void publicPageComesWithItsPublicTreeByIdOrShortUrl() throws Exception {
        UUID ws = workspaceId(register("Tess"));
        Page root = page(ws, null, "Handbook", true, true);
        Page child = page(ws, root, "Onboarding", true, false);
        page(ws, root, "Drafts", false, false);
        // The short URL is set after the first save, so a second save is needed. The random suffix
        // keeps it unique across tests.
        child.setShortUrl("onb-" + UUID.randomUUID().toString().substring(0, 8));
        pageRepository.save(child);

        JsonNode byId = getJson("/v1/public/pages/" + child.getId(), 200);
        assertThat(byId.at("/document/title").asText()).isEqualTo("Onboarding");
        assertThat(byId.at("/document/content/html").asText()).isEqualTo("<p>Onboarding body</p>");
        assertThat(byId.get("rootParentId").asText()).isEqualTo(root.getId().toString());
        assertThat(byId.at("/tree/id").asText()).isEqualTo(root.getId().toString());
        // "Drafts" is private, so only one of the root's two children appears.
        assertThat(byId.at("/tree/children").size()).isEqualTo(1);
        assertThat(byId.at("/tree/children/0/title").asText()).isEqualTo("Onboarding");

        assertThat(getJson("/v1/public/pages/" + child.getShortUrl(), 200).at("/document/id").asText())
                .isEqualTo(child.getId().toString());
        assertThat(getJson("/v1/public/pages/" + page(ws, null, "Private", false, false).getId(), 404)
                .get("code").asText()).isEqualTo("ERR101");
    }

    /**
     * Without a pin the crypted page still returns its title, but its content object is empty. The
     * right PIN returns the content. Wrong PINs give 400 ERR10000 until the lockout answers 423
     * ERR10001. A crypted page with no PIN row gives 400 ERR103.
     */
    @Test
    void pinProtectedPageBranches() throws Exception {
        UUID ws = workspaceId(register("Pim"));
        Page locked = crypted(ws, "Secrets", "4321");
        String url = "/v1/public/pages/" + locked.getId();

        JsonNode noPin = getJson(url, 200);
        assertThat(noPin.at("/document/title").asText()).isEqualTo("Secrets");
        assertThat(noPin.at("/document/content").size()).isZero();
        assertThat(getJson(url + "?pin=4321", 200).at("/document/content/html").asText())
                .isEqualTo("<p>Secrets body</p>");
        // Four wrong attempts are each rejected with 400 and do not yet lock.
        for (int i = 0; i < 4; i++) {
            assertThat(getJson(url + "?pin=0000", 400).get("code").asText()).isEqualTo("ERR10000");
        }
        // The fifth wrong attempt in a row is the one that locks.
        assertThat(getJson(url + "?pin=0000", 423).get("code").asText()).isEqualTo("ERR10001");
        // Once the page is locked, even the correct PIN is refused.
        assertThat(getJson(url + "?pin=4321", 423).get("code").asText()).isEqualTo("ERR10001");

        Page withoutPin = crypted(ws, "No pin stored", null);
        assertThat(getJson("/v1/public/pages/" + withoutPin.getId(), 400).get("code").asText()).isEqualTo("ERR103");
    }

    /**
     * Four wrong PINs stop one short of the lockout shown above. The correct PIN then resets the
     * count, so four more wrong ones still get 400. Without the reset, the fifth wrong attempt
     * overall would get 423.
     */
    @Test
    void correctPinClearsEarlierWrongAttempts() throws Exception {
        UUID ws = workspaceId(register("Pat"));
        String url = "/v1/public/pages/" + crypted(ws, "Diary", "2468").getId();

        for (int i = 0; i < 4; i++) {
            getJson(url + "?pin=1111", 400);
        }
        getJson(url + "?pin=2468", 200);
        for (int i = 0; i < 4; i++) {
            assertThat(getJson(url + "?pin=1111", 400).get("code").asText()).isEqualTo("ERR10000");
        }
        assertThat(getJson(url + "?pin=2468", 200).at("/document/content/html").asText()).isEqualTo("<p>Diary body</p>");
    }

    /**
     * Makes a public root-level page and then sets iscrypted, which needs a second save because
     * page() has already saved it. A PagePin row keyed by the page id is added only when pin is
     * non-null; null leaves a crypted page with no PIN, which is the ERR103 case.
     */
    private Page crypted(UUID ws, String title, String pin) {
        Page page = page(ws, null, title, true, false);
        page.setIscrypted(true);
        pageRepository.save(page);
        if (pin != null) {
            PagePin pagePin = new PagePin();
            pagePin.setPageId(page.getId());
            pagePin.setPin(pin);
            pagePinRepository.save(pagePin);
        }
        return page;
    }

    /**
     * The workspace is 404 publicly until its owner sends PATCH with isPublic=true. After that it
     * lists pages without archived ones, and lists its members.
     */
    @Test
    void publicWorkspaceListsPagesAndMembersOnceMadePublic() throws Exception {
        String token = register("Wendy");
        UUID ws = workspaceId(token);
        getJson("/v1/public/workspaces/" + ws, 404);

        mvc.perform(as(token, patch("/v1/workspaces/" + ws + "/public").param("isPublic", "true")))
                .andExpect(status().isOk());
        // Archived is public, so only archivedAt keeps it out of the listing.
        Page archived = page(ws, null, "Archived", true, false);
        archived.setArchivedAt(new Date());
        pageRepository.save(archived);

        JsonNode workspace = getJson("/v1/public/workspaces/" + ws, 200);
        assertThat(workspace.toString()).contains(ws.toString()).doesNotContain("Archived");
        // The same endpoint is checked again with jsonPath on the raw response. The first member
        // is expected to carry ROLE_OWNER.
        mvc.perform(get("/v1/public/workspaces/" + ws))
                .andExpect(jsonPath("$.pages.length()").value(1))
                .andExpect(jsonPath("$.members[0].role").value("ROLE_OWNER"));
    }

    /**
     * Search for lowercase "alpha" matches the title "Alpha guide" two levels below Docs, so
     * matching ignores case and reaches grandchildren. The private child of the root and the
     * public page outside the tree are left out. A private root gives 404.
     */
    @Test
    void searchFindsOnlyPublicPagesUnderTheRoot() throws Exception {
        UUID ws = workspaceId(register("Sid"));
        Page root = page(ws, null, "Docs", true, true);
        Page section = page(ws, root, "Guides", true, true);
        page(ws, section, "Alpha guide", true, false);
        page(ws, root, "Alpha hidden", false, false);
        page(ws, null, "Alpha elsewhere", true, false);

        JsonNode found = getJson("/v1/public/pages/" + root.getId() + "/search?query=alpha", 200);
        assertThat(found.get("pages").size()).isEqualTo(1);
        assertThat(found.at("/pages/0/title").asText()).isEqualTo("Alpha guide");
        // parentId is the direct parent, Guides, not the search root.
        assertThat(found.at("/pages/0/parentId").asText()).isEqualTo(section.getId().toString());
        assertThat(found.at("/pagination/total").asInt()).isEqualTo(1);

        Page hiddenRoot = page(ws, null, "Internal", false, true);
        getJson("/v1/public/pages/" + hiddenRoot.getId() + "/search?query=alpha", 404);
    }

    /**
     * Three titles match. With limit 2 and offset 2, one item is left, so offset counts items.
     * Read as a page number, it would skip four and return nothing.
     */
    @Test
    void searchAndPublicChildrenPageByItemOffset() throws Exception {
        UUID ws = workspaceId(register("Paige"));
        Page root = page(ws, null, "Library", true, true);
        for (String title : new String[] {"Beta one", "Beta two", "Beta three"}) {
            page(ws, root, title, true, false);
        }

        JsonNode rest = getJson("/v1/public/pages/" + root.getId() + "/search?query=beta&limit=2&offset=2", 200);
        assertThat(rest.get("pages").size()).isEqualTo(1);
        assertThat(rest.at("/pagination/offset").asInt()).isEqualTo(2);

        // The service follows the same rule: the third and fourth arguments 0,2 then 2,2 return
        // two and then one of the three children.
        assertThat(pageTreeService.listPublicChildren(root.getId(), root.getId(), 0, 2)).hasSize(2);
        assertThat(pageTreeService.listPublicChildren(root.getId(), root.getId(), 2, 2)).hasSize(1);
    }
}
