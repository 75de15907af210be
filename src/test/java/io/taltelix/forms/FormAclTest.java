/*
 * Checks how FormAcl turns a user's relation to a form into an access level, by calling it
 * directly and through the form endpoints. Owner, workspace member, explicit share and stranger
 * are set up. joinWorkspace writes memberships straight to the repository, skipping the
 * assign-role and access calls. Results are checked both as FormAccess values (FULL, EDIT, VIEW or
 * null) and as the canView, canReadAnswers, canEdit and canManage checks.
 */
package io.taltelix.forms;

import io.taltelix.model.entity.UserWorkspaceRole;
import io.taltelix.model.enums.FormAccess;
import io.taltelix.model.enums.WorkspaceRoleName;
import io.taltelix.repository.UserRepository;
import io.taltelix.repository.UserWorkspaceRoleRepository;
import io.taltelix.repository.WorkspaceRepository;
import io.taltelix.security.FormAcl;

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
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** Who may do what with a form: its owner, a workspace admin or participant, a shared viewer, a stranger. */
class FormAclTest extends FormsTestSupport {

    @Autowired
    private FormAcl formAcl;
    @Autowired
    private UserRepository userRepository;
    @Autowired
    private WorkspaceRepository workspaceRepository;
    @Autowired
    private UserWorkspaceRoleRepository userWorkspaceRoleRepository;

    /**
     * Saves a UserWorkspaceRole linking the token's user to the owner's active workspace with the
     * given role; orElseThrow stops the test if either record is missing.
     */
    private void joinWorkspace(String token, String ownerToken, WorkspaceRoleName role) throws Exception {
        UserWorkspaceRole membership = new UserWorkspaceRole();
        membership.setUser(userRepository.findById(userId(token)).orElseThrow());
        membership.setWorkspace(workspaceRepository.findById(
                UUID.fromString(me(ownerToken).get("activeWorkspaceId").asText())).orElseThrow());
        membership.setRole(role);
        userWorkspaceRoleRepository.save(membership);
    }

    @Test
    void accessByRelationToForm() throws Exception {
        String owner = register("Ann");
        String admin = register("Adam");
        String participant = register("Pat");
        String viewer = register("Vic");
        String stranger = register("Eve");
        // createForm returns the new form's id as text, parsed here for the FormAcl calls.
        UUID formId = UUID.fromString(createForm(owner, "Poll", Map.of()));
        joinWorkspace(admin, owner, WorkspaceRoleName.ROLE_ADMIN);
        joinWorkspace(participant, owner, WorkspaceRoleName.ROLE_PARTICIPANT);
        // Shares the form with the viewer at VIEW through the grant endpoint, the only relation
        // not set up through a membership.
        mvc.perform(as(owner, post("/v1/forms/" + formId + "/share/grant")).contentType(MediaType.APPLICATION_JSON)
                .content(json.writeValueAsString(Map.of("userId", userId(viewer), "role", "VIEW")))).andExpect(status().isOk());

        // The owner gets FULL, a workspace participant EDIT and the shared viewer VIEW; the admin
        // holds no share and gets null like the stranger.
        assertThat(formAcl.effectiveAccess(formId, userId(owner))).isEqualTo(FormAccess.FULL);
        assertThat(formAcl.effectiveAccess(formId, userId(participant))).isEqualTo(FormAccess.EDIT);
        assertThat(formAcl.effectiveAccess(formId, userId(viewer))).isEqualTo(FormAccess.VIEW);
        assertThat(formAcl.effectiveAccess(formId, userId(admin))).isNull();
        assertThat(formAcl.effectiveAccess(formId, userId(stranger))).isNull();

        // VIEW allows reading answers but not editing; EDIT allows editing but not managing.
        assertThat(formAcl.canView(formId, userId(viewer))).isTrue();
        assertThat(formAcl.canReadAnswers(formId, userId(viewer))).isTrue();
        assertThat(formAcl.canEdit(formId, userId(viewer))).isFalse();
        assertThat(formAcl.canEdit(formId, userId(participant))).isTrue();
        assertThat(formAcl.canManage(formId, userId(participant))).isFalse();

        // The endpoints agree with FormAcl: the viewer can read results but not the editor, and
        // the participant cannot change the public flag.
        mvc.perform(as(viewer, get("/v1/forms/" + formId + "/results"))).andExpect(status().isOk());
        mvc.perform(as(viewer, get("/v1/forms/editor/" + formId))).andExpect(status().isForbidden());
        mvc.perform(as(participant, patch("/v1/forms/" + formId + "/public").param("isPublic", "true")))
                .andExpect(status().isForbidden());
        // The stranger is refused both reading and trashing.
        mvc.perform(as(stranger, get("/v1/forms/" + formId))).andExpect(status().isForbidden());
        mvc.perform(as(stranger, delete("/v1/forms/" + formId))).andExpect(status().isForbidden());

        // a workspace admin has no form access of their own, but may trash and restore the workspace's forms
        mvc.perform(as(admin, delete("/v1/forms/" + formId))).andExpect(status().isOk());
        mvc.perform(as(admin, patch("/v1/forms/" + formId + "/restore"))).andExpect(status().isOk());
    }

    @Test
    void publicFormIsViewableWithoutAccountButAnswersAreNot() throws Exception {
        String owner = register("Ann");
        UUID formId = UUID.fromString(createForm(owner, "Poll", Map.of()));
        publish(owner, formId.toString());

        // A published form is viewable with a null user id, yet answers stay closed to anonymous
        // callers and to an unrelated account.
        assertThat(formAcl.canView(formId, null)).isTrue();
        assertThat(formAcl.canReadAnswers(formId, null)).isFalse();
        assertThat(formAcl.canReadAnswers(formId, userId(register("Eve")))).isFalse();
    }
}
