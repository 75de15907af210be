/*
 * Checks the user endpoints: language, general profile, own profile update, account deletion,
 * workspace lists, favorites and joining workspaces. Tests make fresh users with register and read
 * state back through me, so assertions see what the server stored. Joining a foreign workspace
 * takes two calls in a fixed order: the workspace owner assigns a role, then the user adds the
 * workspace to their access list; join wraps this pair. Refusals are checked by HTTP status and,
 * where given, by the code field of the error body.
 */
package io.taltelix.auth;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltelix.support.IntegrationTest;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class UserControllerTest extends IntegrationTest {

    /**
     * Serializes any value with the shared Jackson mapper from the base class.
     */
    private String body(Object value) throws Exception {
        return json.writeValueAsString(value);
    }

    @Test
    void changeLanguage() throws Exception {
        String token = register("Lang");
        mvc.perform(as(token, patch("/v1/users/lang")).contentType(MediaType.APPLICATION_JSON).content(body(Map.of("lang", "de"))))
                .andExpect(status().isOk()).andExpect(jsonPath("$.success").value(true));
        // The new language is what the stored profile reports afterwards.
        assertThat(me(token).get("lang").asText()).isEqualTo("de");
    }

    @Test
    void generalProfileOfAUser() throws Exception {
        String token = register("General");
        String id = me(token).get("id").asText();
        // The general profile is readable by its own user only; a new account shows plan FREE, and
        // any other account gets 403 with ERR403.
        mvc.perform(as(token, get("/v1/" + id + "/general")))
                .andExpect(status().isOk()).andExpect(jsonPath("$.name").value("General"))
                .andExpect(jsonPath("$.plan").value("FREE"));
        mvc.perform(as(register("Other"), get("/v1/" + id + "/general")))
                .andExpect(status().isForbidden()).andExpect(jsonPath("$.code").value("ERR403"));
    }

    @Test
    void userByIdAnswersTheCurrentUser() throws Exception {
        String token = register("ById");
        String id = me(token).get("id").asText();
        // A new user owns their first workspace, so its first member carries ROLE_OWNER.
        mvc.perform(as(token, get("/v1/users/" + id))).andExpect(status().isOk())
                .andExpect(jsonPath("$.id").value(id))
                .andExpect(jsonPath("$.workspaces[0].members[0].role").value("ROLE_OWNER"));
    }

    @Test
    void updateOwnProfileOnly() throws Exception {
        String token = register("Patch");
        String id = me(token).get("id").asText();
        // The request uses the key isDarkMode while the profile reports darkMode; name and flag
        // change in one PATCH.
        mvc.perform(as(token, patch("/v1/users/" + id)).contentType(MediaType.APPLICATION_JSON)
                        .content(body(Map.of("isDarkMode", true, "name", "Patched"))))
                .andExpect(status().isOk());
        JsonNode profile = me(token);
        assertThat(profile.get("name").asText()).isEqualTo("Patched");
        assertThat(profile.get("darkMode").asBoolean()).isTrue();
        // Another account patching this id gets 403, so updates are bound to the caller's own id.
        mvc.perform(as(register("Intruder"), patch("/v1/users/" + id)).contentType(MediaType.APPLICATION_JSON)
                        .content(body(Map.of("name", "Hacked"))))
                .andExpect(status().isForbidden());
    }

    @Test
    void deleteOwnAccount() throws Exception {
        String token = register("Leaver");
        String id = me(token).get("id").asText();
        // A second workspace is created first, so deletion is tested on an account owning more
        // than one workspace.
        mvc.perform(as(token, post("/v1/workspaces")).contentType(MediaType.APPLICATION_JSON)
                .content(body(Map.of("name", "Second", "icon", "")))).andExpect(status().isOk());
        mvc.perform(as(token, delete("/v1/users/" + id))).andExpect(status().isNoContent());
        // After deletion the old token no longer authenticates.
        mvc.perform(as(token, get("/v1/users/me"))).andExpect(status().isUnauthorized());
    }

    @Test
    void deletingAnAccountInASharedWorkspace() throws Exception {
        String host = register("Host");
        String workspaceId = me(host).get("activeWorkspaceId").asText();
        String member = join(host, workspaceId, register("Member"));
        String memberId = me(member).get("id").asText();

        // After the participant leaves, the host's workspace still loads with its one page, so a
        // member's deletion keeps shared content.
        mvc.perform(as(member, delete("/v1/users/" + memberId))).andExpect(status().isNoContent());
        mvc.perform(as(host, get("/v1/workspaces/" + workspaceId))).andExpect(status().isOk())
                .andExpect(jsonPath("$.pages.length()").value(1));

        // A second participant joins, then the owner deletes their account; the remaining
        // participant's access list afterwards holds exactly one workspace.
        String other = join(host, workspaceId, register("Other"));
        mvc.perform(as(host, delete("/v1/users/" + me(host).get("id").asText()))).andExpect(status().isNoContent());
        mvc.perform(as(other, get("/v1/users/workspaces-access"))).andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value(1));
    }

    /** The host gives the user a participant role, the user then adds the workspace; returns the user's token. */
    private String join(String host, String workspaceId, String user) throws Exception {
        // Must run before the access call, which is refused with ERR94 while the user has no role;
        // userId is sent as a number.
        mvc.perform(as(host, post("/v1/workspaces/" + workspaceId + "/assign-role")).contentType(MediaType.APPLICATION_JSON)
                .content(body(Map.of("userId", me(user).get("id").asLong(), "role", "ROLE_PARTICIPANT")))).andExpect(status().isOk());
        mvc.perform(as(user, post("/v1/users/workspaces-access/" + workspaceId))).andExpect(status().isOk());
        // Returns the token it was given, so register can be nested inside the call.
        return user;
    }

    @Test
    void workspacesOfCurrentAndOfAnotherUser() throws Exception {
        String token = register("Lister");
        JsonNode profile = me(token);
        // The own list and the per-user list both put the active workspace first; another account
        // asking for this user's list gets 403.
        mvc.perform(as(token, get("/v1/users/workspaces-access"))).andExpect(status().isOk())
                .andExpect(jsonPath("$[0].workspaceId").value(profile.get("activeWorkspaceId").asText()));
        mvc.perform(as(token, get("/v1/" + profile.get("id").asText() + "/workspaces")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[0].workspaceId").value(profile.get("activeWorkspaceId").asText()));
        mvc.perform(as(register("Viewer"), get("/v1/" + profile.get("id").asText() + "/workspaces")))
                .andExpect(status().isForbidden());
    }

    @Test
    void addAndReadWorkspaceFavorites() throws Exception {
        String token = register("Fav");
        JsonNode profile = me(token);
        String workspaceId = profile.get("activeWorkspaceId").asText();
        String pageId = profile.get("workspaces").get(0).get("pages").get(0).get("id").asText();
        String url = "/v1/workspaces-access/" + workspaceId + "/favorites";
        // Favoriting the same page twice is refused with ERR15, so the list keeps no duplicates; a
        // user outside the workspace gets 403 with ERR14 when reading it.
        mvc.perform(as(token, post(url + "/" + pageId))).andExpect(status().isOk());
        mvc.perform(as(token, post(url + "/" + pageId))).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code").value("ERR15"));
        mvc.perform(as(token, get(url))).andExpect(status().isOk()).andExpect(jsonPath("$[0]").value(pageId));
        mvc.perform(as(register("Stranger"), get(url))).andExpect(status().isForbidden())
                .andExpect(jsonPath("$.code").value("ERR14"));
    }

    @Test
    void joinAnotherWorkspace() throws Exception {
        String host = register("Host");
        String workspaceId = me(host).get("activeWorkspaceId").asText();
        String guest = register("Joiner");
        // With no role in the workspace the join is refused with ERR94; after the owner assigns a
        // role it succeeds, and a repeat join gives ERR17.
        mvc.perform(as(guest, post("/v1/users/workspaces-access/" + workspaceId))).andExpect(status().isForbidden())
                .andExpect(jsonPath("$.code").value("ERR94"));
        mvc.perform(as(host, post("/v1/workspaces/" + workspaceId + "/assign-role")).contentType(MediaType.APPLICATION_JSON)
                .content(body(Map.of("userId", me(guest).get("id").asLong(), "role", "ROLE_PARTICIPANT")))).andExpect(status().isOk());
        mvc.perform(as(guest, post("/v1/users/workspaces-access/" + workspaceId))).andExpect(status().isOk());
        mvc.perform(as(guest, post("/v1/users/workspaces-access/" + workspaceId))).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code").value("ERR17"));
    }

    @Test
    void deleteWorkspaceAsOwnerOnly() throws Exception {
        String token = register("Remover");
        String workspaceId = me(token).get("activeWorkspaceId").asText();
        // Only the owner may delete; the new account owned just this one workspace, so its profile
        // then lists none.
        mvc.perform(as(register("Other"), delete("/v1/workspaces/" + workspaceId))).andExpect(status().isForbidden());
        mvc.perform(as(token, delete("/v1/workspaces/" + workspaceId))).andExpect(status().is2xxSuccessful());
        assertThat(me(token).get("workspaces")).isEmpty();
    }
}
