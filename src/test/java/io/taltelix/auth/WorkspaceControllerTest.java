/*
 * Exercises the workspace endpoints: creation with a welcome page, renaming of workspace and
 * pages, member lookup, publishing settings, member removal, role assignment, page listings and
 * the pages module switch. withJson builds JSON requests, and addMember performs the two-step
 * join, in which the owner assigns a role and the member then calls the access endpoint.
 * Permissions are checked by sending the same request as owner, admin, participant, guest or
 * outsider and comparing status and error code. workspaceOf reads the active workspace id, which
 * for a new account is the workspace made at sign-up.
 */
package io.taltelix.auth;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltelix.support.IntegrationTest;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class WorkspaceControllerTest extends IntegrationTest {

    /**
     * Sets the JSON content type and body on the builder and returns it, so the result can go
     * straight into as.
     */
    private MockHttpServletRequestBuilder withJson(MockHttpServletRequestBuilder request, Object body) throws Exception {
        return request.contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(body));
    }

    /**
     * Tests call this on new accounts, where the active workspace is their only one.
     */
    private String workspaceOf(String token) throws Exception {
        return me(token).get("activeWorkspaceId").asText();
    }

    /** Makes the second user a member of the owner's workspace with the given role. */
    private void addMember(String owner, String workspaceId, String member, String role) throws Exception {
        // The order matters: the member's access call succeeds only once a role exists; the member
        // id is sent as a number.
        mvc.perform(as(owner, withJson(post("/v1/workspaces/" + workspaceId + "/assign-role"),
                Map.of("userId", me(member).get("id").asLong(), "role", role)))).andExpect(status().isOk());
        mvc.perform(as(member, post("/v1/users/workspaces-access/" + workspaceId))).andExpect(status().isOk());
    }

    @Test
    void createWorkspaceWithWelcomePageAndReadIt() throws Exception {
        String token = register("Creator");
        // The create call returns the new workspace id and exactly one page, with the creator
        // listed as owner; an outsider reading it gets 403.
        JsonNode created = read(mvc.perform(as(token, withJson(post("/v1/workspaces"), Map.of("name", "Team", "icon", "T"))))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
        String id = created.get("workspaceId").asText();
        assertThat(created.get("pages")).hasSize(1);
        mvc.perform(as(token, get("/v1/workspaces/" + id))).andExpect(status().isOk())
                .andExpect(jsonPath("$.workspaceName").value("Team"))
                .andExpect(jsonPath("$.members[0].role").value("ROLE_OWNER"));
        mvc.perform(as(register("Outsider"), get("/v1/workspaces/" + id))).andExpect(status().isForbidden());
    }

    @Test
    void renameWorkspaceAndPagesAsOwnerOnly() throws Exception {
        String owner = register("Owner");
        String id = workspaceOf(owner);
        String pageId = me(owner).get("workspaces").get(0).get("pages").get(0).get("id").asText();
        String admin = register("Admin");
        addMember(owner, id, admin, "ROLE_ADMIN");
        // An admin may not rename the workspace (ERR85); the owner's PATCH may retitle pages in
        // the same call and returns 204.
        mvc.perform(as(admin, withJson(patch("/v1/workspaces/" + id), Map.of("name", "Hijacked"))))
                .andExpect(status().isForbidden()).andExpect(jsonPath("$.code").value("ERR85"));
        mvc.perform(as(owner, withJson(patch("/v1/workspaces/" + id),
                        Map.of("name", "Renamed", "pages", List.of(Map.of("id", pageId, "title", "Home"))))))
                .andExpect(status().isNoContent());
        mvc.perform(as(owner, get("/v1/workspaces/" + id))).andExpect(jsonPath("$.workspaceName").value("Renamed"))
                .andExpect(jsonPath("$.pages[0].title").value("Home"));

        // The second page entry has a random id that matches no page, so the call fails with
        // ERR86; the reread shows neither the name nor the first page's title changed, so the
        // update is all or nothing.
        mvc.perform(as(owner, withJson(patch("/v1/workspaces/" + id), Map.of("name", "Partly", "pages",
                        List.of(Map.of("id", pageId, "title", "Lost"), Map.of("id", java.util.UUID.randomUUID().toString()))))))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.code").value("ERR86"));
        mvc.perform(as(owner, get("/v1/workspaces/" + id))).andExpect(jsonPath("$.workspaceName").value("Renamed"))
                .andExpect(jsonPath("$.pages[0].title").value("Home"));
    }

    @Test
    void membersByIdsWithTheirRoles() throws Exception {
        String owner = register("Owner");
        String id = workspaceOf(owner);
        String member = register("Member");
        addMember(owner, id, member, "ROLE_PARTICIPANT");
        long strangerId = me(register("Stranger")).get("id").asLong();
        // Of three ids, the stranger's is dropped because they are not a member, leaving two
        // entries: the owner first, then the participant, each with their role.
        mvc.perform(as(owner, withJson(post("/v1/workspaces/" + id + "/users/get"),
                        Map.of("ids", List.of(me(owner).get("id").asLong(), me(member).get("id").asLong(), strangerId)))))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value(2))
                .andExpect(jsonPath("$[0].role").value("ROLE_OWNER"))
                .andExpect(jsonPath("$[1].role").value("ROLE_PARTICIPANT"));
    }

    @Test
    void publicFlagAndPublishingSettingsNeedOwnerOrAdmin() throws Exception {
        String owner = register("Publisher");
        String id = workspaceOf(owner);
        String participant = register("Participant");
        addMember(owner, id, participant, "ROLE_PARTICIPANT");
        // The owner can set the public flag, a participant gets 403; the participant can still
        // read the publishing settings the owner saved.
        mvc.perform(as(owner, patch("/v1/workspaces/" + id + "/public?isPublic=true"))).andExpect(status().isOk());
        mvc.perform(as(participant, patch("/v1/workspaces/" + id + "/public?isPublic=false"))).andExpect(status().isForbidden());
        mvc.perform(as(owner, withJson(post("/v1/workspaces/" + id + "/publishing"), Map.of("theme", "dark"))))
                .andExpect(status().isOk());
        mvc.perform(as(participant, get("/v1/workspaces/" + id + "/publishing"))).andExpect(status().isOk())
                .andExpect(jsonPath("$.theme").value("dark"));
    }

    @Test
    void listAndRemoveMembers() throws Exception {
        String owner = register("Owner");
        String id = workspaceOf(owner);
        String member = register("Member");
        addMember(owner, id, member, "ROLE_PARTICIPANT");
        // Lists two members, the owner and the participant.
        mvc.perform(as(owner, get("/v1/workspaces/" + id + "/members"))).andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value(2));
        // Neither a participant nor an admin may remove the owner (ERR111 for the admin); an admin
        // may remove themselves, and the owner may remove a participant, leaving one member.
        mvc.perform(as(member, delete("/v1/workspaces/" + id + "/members/" + me(owner).get("id").asText())))
                .andExpect(status().isForbidden());
        String admin = register("Admin");
        addMember(owner, id, admin, "ROLE_ADMIN");
        mvc.perform(as(admin, delete("/v1/workspaces/" + id + "/members/" + me(owner).get("id").asText())))
                .andExpect(status().isForbidden()).andExpect(jsonPath("$.code").value("ERR111"));
        mvc.perform(as(admin, delete("/v1/workspaces/" + id + "/members/" + me(admin).get("id").asText())))
                .andExpect(status().isOk());
        mvc.perform(as(owner, delete("/v1/workspaces/" + id + "/members/" + me(member).get("id").asText())))
                .andExpect(status().isOk());
        mvc.perform(as(owner, get("/v1/workspaces/" + id + "/members"))).andExpect(jsonPath("$.length()").value(1));
    }

    @Test
    void assignRoleNeedsOwnerOrAdmin() throws Exception {
        String owner = register("Owner");
        String id = workspaceOf(owner);
        String guest = register("Guest");
        addMember(owner, id, guest, "ROLE_GUEST");
        // A guest cannot assign roles, not even to themselves.
        mvc.perform(as(guest, withJson(post("/v1/workspaces/" + id + "/assign-role"),
                        Map.of("userId", me(guest).get("id").asLong(), "role", "ROLE_ADMIN"))))
                .andExpect(status().isForbidden());

        String admin = register("Admin");
        addMember(owner, id, admin, "ROLE_ADMIN");
        long adminId = me(admin).get("id").asLong();
        // An admin can neither promote themselves to owner nor demote the owner, both giving
        // ERR94, but may change a guest to participant.
        mvc.perform(as(admin, withJson(post("/v1/workspaces/" + id + "/assign-role"), Map.of("userId", adminId, "role", "ROLE_OWNER"))))
                .andExpect(status().isForbidden()).andExpect(jsonPath("$.code").value("ERR94"));
        mvc.perform(as(admin, withJson(post("/v1/workspaces/" + id + "/assign-role"),
                        Map.of("userId", me(owner).get("id").asLong(), "role", "ROLE_GUEST"))))
                .andExpect(status().isForbidden()).andExpect(jsonPath("$.code").value("ERR94"));
        mvc.perform(as(admin, withJson(post("/v1/workspaces/" + id + "/assign-role"),
                        Map.of("userId", me(guest).get("id").asLong(), "role", "ROLE_PARTICIPANT"))))
                .andExpect(status().isOk());
        // The filter selects members with ROLE_OWNER; matching the owner's id shows the refused
        // calls left ownership unchanged.
        mvc.perform(as(owner, get("/v1/workspaces/" + id))).andExpect(status().isOk())
                .andExpect(jsonPath("$.members[?(@.role == 'ROLE_OWNER')].id").value(me(owner).get("id").asText()));
    }

    @Test
    void pageListsChildrenAndTrash() throws Exception {
        String token = register("Reader");
        JsonNode page = me(token).get("workspaces").get(0).get("pages").get(0);
        String id = workspaceOf(token);
        // The welcome page is in the page list; looked up by its reference it has no children, and
        // a new workspace's trash is empty.
        mvc.perform(as(token, get("/v1/workspaces/get/" + id + "/pages"))).andExpect(status().isOk())
                .andExpect(jsonPath("$.pages[0].id").value(page.get("id").asText()));
        mvc.perform(as(token, get("/v1/workspaces/" + id + "/pages/" + page.get("reference").asText() + "/childrens")))
                .andExpect(status().isOk()).andExpect(jsonPath("$.length()").value(0));
        mvc.perform(as(token, get("/v1/workspaces/" + id + "/trash"))).andExpect(status().isOk())
                .andExpect(jsonPath("$.pages.length()").value(0));
    }

    @Test
    void pagesModuleSwitchedOffForbidsWorkspaces() throws Exception {
        String token = register("NoPages");
        // With the pages module switched off, even the owner gets 403 reading their own workspace.
        modules.put("pages", false);
        mvc.perform(as(token, get("/v1/workspaces/" + workspaceOf(token)))).andExpect(status().isForbidden());
    }
}
