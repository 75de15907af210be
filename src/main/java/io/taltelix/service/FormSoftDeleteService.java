/*
 * Moves a form to trash for an acting user, or removes it from that user's space, based on
 * workspace ownership, form ownership and the form's effective ACL access. softDelete loads the
 * form, the actor and the form's workspace, and rejects anyone who is neither workspace owner nor
 * a holder of FULL access. It then branches. A form already in trash is either left alone or
 * unlinked from a non-owner. An owner trashes it and clears all roles and shortcuts. A FULL-access
 * non-owner first takes the form over into their active workspace, then trashes it.
 */
package io.taltelix.service;

import io.taltelix.model.entity.Form;
import io.taltelix.model.entity.User;
import io.taltelix.model.entity.UserFormRole;
import io.taltelix.model.entity.Workspace;
import io.taltelix.model.enums.FormAccess;
import io.taltelix.payload.ApiErrorResponse;
import io.taltelix.repository.FormRepository;
import io.taltelix.repository.UserFormRoleRepository;
import io.taltelix.repository.UserFormShortcutRepository;
import io.taltelix.repository.UserRepository;
import io.taltelix.repository.WorkspaceRepository;
import io.taltelix.security.FormAcl;

import java.util.NoSuchElementException;
import java.util.UUID;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FormSoftDeleteService {

    private final FormRepository formRepository;
    private final UserRepository userRepository;
    private final WorkspaceRepository workspaceRepository;
    private final WorkspaceRoleService workspaceRoleService;
    private final FormAcl formAcl;
    private final FormTrashService formTrashService;
    private final UserFormRoleRepository userFormRoleRepository;
    private final UserFormShortcutRepository userFormShortcutRepository;

    public FormSoftDeleteService(
            FormRepository formRepository,
            UserRepository userRepository,
            WorkspaceRepository workspaceRepository,
            WorkspaceRoleService workspaceRoleService,
            FormAcl formAcl,
            FormTrashService formTrashService,
            UserFormRoleRepository userFormRoleRepository,
            UserFormShortcutRepository userFormShortcutRepository
    ) {
        this.formRepository = formRepository;
        this.userRepository = userRepository;
        this.workspaceRepository = workspaceRepository;
        this.workspaceRoleService = workspaceRoleService;
        this.formAcl = formAcl;
        this.formTrashService = formTrashService;
        this.userFormRoleRepository = userFormRoleRepository;
        this.userFormShortcutRepository = userFormShortcutRepository;
    }

    /**
     * Role and shortcut changes, the ownership transfer and the trash call commit or roll back as
     * one unit.
     */
    @Transactional
    public ResponseEntity<?> softDelete(UUID formId, Long actorId) {
        // A missing form raises NoSuchElementException rather than producing an error response
        // here.
        Form form = formRepository.findById(formId)
                .orElseThrow(() -> new NoSuchElementException("Form not found"));

        // A missing actor or workspace becomes null, which only makes isOwner false.
        User me = userRepository.findById(actorId).orElse(null);
        Workspace workspace = workspaceRepository.findById(form.getWorkspaceId()).orElse(null);

        final boolean isOwner = me != null && workspace != null && workspaceRoleService.isOwner(me, workspace);
        // A null owner id means no actor counts as form owner.
        final boolean isFormOwner = form.getUserId() != null && form.getUserId().equals(actorId);
        final var access = formAcl.effectiveAccess(form.getId(), actorId);
        final boolean isFullOnForm = (access == FormAccess.FULL);

        // Being the form owner is not enough on its own: without workspace ownership or FULL
        // access the request gets 403.
        if (!isOwner && !isFullOnForm) {
            return ResponseEntity.status(403).body(
                    new ApiErrorResponse(false, "You can't move this form to trash", "ERR403")
            );
        }

        // Either trash marker counts as already deleted, so repeating the call makes no further
        // trash change.
        if (form.getDeletedAt() != null || form.isDeleted()) {
            // A FULL-access non-owner only loses their own role and shortcut; owners get "Already
            // in trash" with no writes.
            if (isFullOnForm && !isFormOwner) {
                userFormRoleRepository.deleteByUser_IdAndForm_Id(actorId, formId);
                userFormShortcutRepository.deleteByUser_IdAndForm_Id(actorId, formId);
                return ResponseEntity.ok(new ApiErrorResponse(
                        true, "Form removed from your space", "SUCCESS_FORM_LEAVE"));
            }
            return ResponseEntity.ok(new ApiErrorResponse(
                    true, "Already in trash", "SUCCESS_FORM_TRASH"));
        }

        // Workspace ownership takes this path even when the actor also has FULL access; deleting
        // every role and shortcut hides the form from all other users.
        if (isOwner || isFormOwner) {
            formTrashService.softDelete(form);
            userFormRoleRepository.deleteAllByForm_Id(formId);
            userFormShortcutRepository.deleteAllByForm_Id(formId);
            return ResponseEntity.ok(new ApiErrorResponse(
                    true, "Form moved to owner's trash", "SUCCESS_FORM_TRASH"));
        }

        if (isFullOnForm && !isFormOwner) {
            Long oldOwnerId = form.getUserId();
            String activeWorkspace = me.getActiveWorkspaceId();

            // Checked first because UUID.fromString throws IllegalArgumentException on a blank or
            // malformed string.
            if (activeWorkspace == null || activeWorkspace.isBlank()) {
                return ResponseEntity.status(400).body(
                        new ApiErrorResponse(false, "User has no active workspace", "ERR_NO_WS")
                );
            }

            // A non-owner with full access takes the form into their own active workspace before trashing it
            UUID newWorkspaceId = UUID.fromString(activeWorkspace);
            // The form is reassigned before trashing so it lands in the actor's trash. For
            // example, a form owned by user 7 in workspace A, trashed by actor 12 whose active
            // workspace is B, ends up in B owned by 12.
            form.setWorkspaceId(newWorkspaceId);
            form.setUserId(actorId);
            formTrashService.softDelete(form);

            // The previous owner loses their role and shortcut; this is skipped when there was no
            // owner id.
            if (oldOwnerId != null && !oldOwnerId.equals(actorId)) {
                userFormRoleRepository.deleteByUser_IdAndForm_Id(oldOwnerId, formId);
                userFormShortcutRepository.deleteByUser_IdAndForm_Id(oldOwnerId, formId);
            }

            // Updates or creates the actor's role as FULL so that, as the new owner, they keep
            // access to the trashed form.
            userFormRoleRepository.findByUser_IdAndForm_Id(actorId, formId).ifPresentOrElse(
                    ufr -> {
                        ufr.setRole(FormAccess.FULL);
                        userFormRoleRepository.save(ufr);
                    },
                    () -> {
                        var ufr = new UserFormRole();
                        ufr.setUser(me);
                        ufr.setForm(form);
                        ufr.setRole(FormAccess.FULL);
                        userFormRoleRepository.save(ufr);
                    }
            );

            // Only the actor's shortcut is removed here; other users' roles and shortcuts stay.
            userFormShortcutRepository.deleteByUser_IdAndForm_Id(actorId, formId);

            // The separate code SUCCESS_FORM_SOFT_USER lets clients tell a take-over trash from an
            // owner trash.
            return ResponseEntity.ok(new ApiErrorResponse(
                    true, "Form moved to trash", "SUCCESS_FORM_SOFT_USER"));
        }

        return ResponseEntity.status(403).body(
                new ApiErrorResponse(false, "You can't move this form to trash", "ERR403")
        );
    }
}
