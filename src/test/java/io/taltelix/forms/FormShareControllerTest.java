/*
 * Exercises form sharing over HTTP. An owner searches users and grants, changes or revokes
 * per-form roles (VIEW, EDIT, FULL), and the tests check what each role lets the grantee do and
 * how the members list is ordered. Every test registers fresh users and creates its own form. The
 * user repository is used only to blank a stored user's name or picture directly.
 */
package io.taltelix.forms;

import io.taltelix.model.entity.User;
import io.taltelix.repository.UserRepository;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class FormShareControllerTest extends FormsTestSupport {

    /**
     * Used to edit stored users directly, for cases such as a null name or picture.
     */
    @Autowired
    private UserRepository userRepository;

    /**
     * Posts a grant of role to userId on the form as the given user, and returns the unchecked
     * result so each caller picks its own expectations.
     */
    private ResultActions grant(String token, String formId, long userId, String role) throws Exception {
        return mvc.perform(as(token, post("/v1/forms/" + formId + "/share/grant")).contentType(MediaType.APPLICATION_JSON)
                .content(json.writeValueAsString(Map.of("userId", userId, "role", role))));
    }

    @Test
    void searchUsersShowsTheirDirectRole() throws Exception {
        String ann = register("Ann");
        String bob = register("Bob");
        String formId = createForm(ann, "Poll", Map.of());
        String bobEmail = me(bob).get("email").asText();

        // A search by Bob's email finds him first; NONE means he has no direct role on the form
        // yet.
        mvc.perform(as(ann, get("/v1/forms/" + formId + "/share/users").param("q", bobEmail)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[0].email").value(bobEmail))
                .andExpect(jsonPath("$[0].role").value("NONE"));
        grant(ann, formId, userId(bob), "VIEW").andExpect(status().isOk());
        mvc.perform(as(ann, get("/v1/forms/" + formId + "/share/users").param("q", bobEmail)))
                .andExpect(jsonPath("$[0].role").value("VIEW"));
        // Bob holds only VIEW, which is not enough to search users for sharing.
        mvc.perform(as(bob, get("/v1/forms/" + formId + "/share/users").param("q", bobEmail)))
                .andExpect(status().isForbidden());
    }

    @Test
    void grantChangeAndRevokeRoleAsMembersSeeIt() throws Exception {
        String ann = register("Ann");
        String bob = register("Bob");
        long bobId = userId(bob);
        String formId = createForm(ann, "Poll", Map.of());
        // Clears Bob's picture in the database so that the members list is built with a null
        // picture URL.
        User bobUser = userRepository.findById(bobId).orElseThrow();
        bobUser.setProfilePictureUrl(null);
        userRepository.save(bobUser);

        grant(ann, formId, bobId, "VIEW").andExpect(jsonPath("$.message").value("Granted VIEW"));
        // A VIEW grantee may read the members list, with the owner listed first and then Bob.
        mvc.perform(as(bob, get("/v1/forms/" + formId + "/share/members")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[0].role").value("OWNER"))
                .andExpect(jsonPath("$[1].userId").value(bobId))
                .andExpect(jsonPath("$[1].role").value("VIEW"));

        mvc.perform(as(ann, patch("/v1/forms/" + formId + "/share/users/" + bobId)).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"role\":\"EDIT\"}"))
                .andExpect(status().isOk());
        // After the upgrade to EDIT Bob can save the editor config; an empty JSON object is enough
        // for the call to succeed.
        mvc.perform(as(bob, patch("/v1/forms/editor/" + formId)).contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(status().isOk());

        mvc.perform(as(ann, delete("/v1/forms/" + formId + "/share/users/" + bobId))).andExpect(status().isOk());
        // Revoking removes all access, so even reading the form is forbidden.
        mvc.perform(as(bob, get("/v1/forms/" + formId))).andExpect(status().isForbidden());
        // A second revoke finds no share and answers 404 with ERR_NO_ACCESS.
        mvc.perform(as(ann, delete("/v1/forms/" + formId + "/share/users/" + bobId)))
                .andExpect(status().isNotFound()).andExpect(jsonPath("$.code").value("ERR_NO_ACCESS"));
        // The owner cannot grant a role to themself.
        grant(ann, formId, userId(ann), "VIEW").andExpect(status().isBadRequest());
    }

    @Test
    void membersNameTheFirstOwnerOfAWorkspaceWithTwoOwners() throws Exception {
        String ann = register("Ann");
        String bob = register("Bob");
        String formId = createForm(ann, "Poll", Map.of());
        // Makes Bob a second owner of Ann's active workspace, which holds the form.
        mvc.perform(as(ann, post("/v1/workspaces/" + me(ann).get("activeWorkspaceId").asText() + "/assign-role"))
                .contentType(MediaType.APPLICATION_JSON)
                .content(json.writeValueAsString(Map.of("userId", userId(bob), "role", "ROLE_OWNER"))))
                .andExpect(status().isOk());

        // Even with two workspace owners, the OWNER entry stays Ann, who became owner first.
        mvc.perform(as(ann, get("/v1/forms/" + formId + "/share/members")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[0].userId").value(userId(ann)))
                .andExpect(jsonPath("$[0].role").value("OWNER"));
    }

    @Test
    void membersWithTheSameRoleAreListedWhenOneHasNoName() throws Exception {
        String ann = register("Ann");
        String bob = register("Bob");
        long cidId = userId(register("Cid"));
        String formId = createForm(ann, "Poll", Map.of());
        grant(ann, formId, userId(bob), "VIEW").andExpect(status().isOk());
        grant(ann, formId, cidId, "VIEW").andExpect(status().isOk());
        User cidUser = userRepository.findById(cidId).orElseThrow();
        // Cid's name is set to null after both grants, so the list must still include and order a
        // nameless member.
        cidUser.setName(null);
        userRepository.save(cidUser);

        // All three members are returned; of the two VIEW members, Bob, who has a name, comes
        // before nameless Cid.
        mvc.perform(as(ann, get("/v1/forms/" + formId + "/share/members")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value(3))
                .andExpect(jsonPath("$[1].name").value("Bob"))
                .andExpect(jsonPath("$[2].userId").value(cidId));
    }

    @Test
    void sharedFormsListAndLeaving() throws Exception {
        String ann = register("Ann");
        String bob = register("Bob");
        String formId = createForm(ann, "Shared poll", Map.of());
        grant(ann, formId, userId(bob), "EDIT");

        // The shared form shows up in Bob's root listing with his granted role.
        mvc.perform(as(bob, get("/v1/forms/root")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[0].formId").value(formId))
                .andExpect(jsonPath("$[0].role").value("EDIT"));
        // The overview marks the form as shared and records when it was shared.
        mvc.perform(as(bob, get("/v1/forms/overview")))
                .andExpect(jsonPath("$.forms[0].source").value("SHARED"))
                .andExpect(jsonPath("$.forms[0].sharedAt").isNotEmpty());

        // Bob leaves the share himself; afterwards the form drops out of his root listing and he
        // loses read access.
        mvc.perform(as(bob, delete("/v1/forms/me/shared/" + formId))).andExpect(status().isOk());
        mvc.perform(as(bob, get("/v1/forms/root"))).andExpect(jsonPath("$.length()").value(0));
        mvc.perform(as(bob, get("/v1/forms/" + formId))).andExpect(status().isForbidden());
    }

    @Test
    void softDeleteByOwnerAndByFullCollaborator() throws Exception {
        String ann = register("Ann");
        String bob = register("Bob");
        String own = createForm(ann, "Own", Map.of());
        String taken = createForm(ann, "Taken", Map.of());
        // Bob has no grant on Own, so he cannot trash it.
        mvc.perform(as(bob, delete("/v1/forms/" + own + "/soft"))).andExpect(status().isForbidden());

        mvc.perform(as(ann, delete("/v1/forms/" + own + "/soft")))
                .andExpect(status().isOk()).andExpect(jsonPath("$.code").value("SUCCESS_FORM_TRASH"));

        // a FULL collaborator takes the form into their own workspace's trash
        grant(ann, taken, userId(bob), "FULL");
        mvc.perform(as(bob, delete("/v1/forms/" + taken + "/soft"))).andExpect(status().isOk());
        // Each user's trash is queried with that user's own active workspace id.
        mvc.perform(as(bob, get("/v1/forms/trash").param("workspaceId", me(bob).get("activeWorkspaceId").asText())))
                .andExpect(jsonPath("$.forms[0].id").value(taken));
        // Ann's trash holds Own only and not Taken, since Bob's delete of Taken went to his own
        // trash.
        mvc.perform(as(ann, get("/v1/forms/trash").param("workspaceId", me(ann).get("activeWorkspaceId").asText())))
                .andExpect(jsonPath("$.forms.length()").value(1))
                .andExpect(jsonPath("$.forms[0].id").value(own));
    }
}
