/*
 * Moves forms to the trash, deletes them permanently, or restores them, but only after checking
 * that the acting user owns the form or passes the workspace owner-or-admin check. delete and
 * restore each load the form, run the shared permission check, and then hand the actual state
 * change to FormTrashService. This class only decides which trash operation applies and reports it
 * through DeleteOutcome. Failures are thrown as FormLifecycleException, which carries an HTTP
 * status, a public message and a short error code.
 */
package io.taltelix.service;

import io.taltelix.exception.ApiOperationException;
import io.taltelix.model.entity.Form;
import io.taltelix.model.entity.User;
import io.taltelix.model.entity.Workspace;
import io.taltelix.repository.FormRepository;
import io.taltelix.repository.UserRepository;
import io.taltelix.repository.WorkspaceRepository;

import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FormLifecycleService {

    private final FormRepository formRepository;
    private final UserRepository userRepository;
    private final WorkspaceRepository workspaceRepository;
    private final WorkspaceRoleService workspaceRoleService;
    private final FormTrashService formTrashService;

    /**
     * A permanent delete runs whether or not the form is already in the trash. A soft delete of a
     * form that is already trashed changes nothing and reports ALREADY_IN_TRASH.
     */
    @Transactional
    public DeleteOutcome delete(final UUID formId, final boolean permanently, final Long actorId) {
        Form form = formRepository.findById(formId)
            .orElseThrow(() -> this.failure(HttpStatus.NOT_FOUND, "Form not found", "ERR404"));
        this.assertOwnerOrWorkspaceManager(form, actorId, "Only owner can delete form");

        if (permanently) {
            formTrashService.deletePermanently(form);
            return DeleteOutcome.PERMANENTLY_DELETED;
        }
        if (this.isDeleted(form)) {
            return DeleteOutcome.ALREADY_IN_TRASH;
        }

        formTrashService.softDelete(form);
        return DeleteOutcome.MOVED_TO_TRASH;
    }

    @Transactional
    public void restore(final UUID formId, final Long actorId) {
        Form form = formRepository.findById(formId)
            .orElseThrow(() -> this.failure(HttpStatus.NOT_FOUND, "Form not found", "ERR404"));
        this.assertOwnerOrWorkspaceManager(
            form,
            actorId,
            "You don't have permission to restore this form"
        );
        // Restore needs a form that isDeleted reports as trashed; any other form is rejected with
        // 400 and ERR_STATE before the trash service is called.
        if (!isDeleted(form)) {
            throw this.failure(HttpStatus.BAD_REQUEST, "Form is not deleted", "ERR_STATE");
        }

        formTrashService.restore(form);
    }

    /**
     * The check passes if actorId equals the form's userId. It also passes if both the actor and
     * the form's workspace can be loaded and the actor is owner or admin there. A missing actor, a
     * missing workspace or a null workspaceId does not fail the check by itself; it only closes
     * the second route, so the form owner still passes.
     */
    private void assertOwnerOrWorkspaceManager(
        final Form form,
        final Long actorId,
        final String message
    ) {
        User actor = userRepository.findById(actorId).orElse(null);
        Workspace workspace = this.findWorkspace(form.getWorkspaceId());
        boolean formOwner = form.getUserId() != null && form.getUserId().equals(actorId);
        boolean workspaceOwnerOrAdmin = workspace != null
            && actor != null
            && workspaceRoleService.isOwnerOrAdmin(actor, workspace);

        if (!formOwner && !workspaceOwnerOrAdmin) {
            throw this.failure(HttpStatus.FORBIDDEN, message, "ERR403");
        }
    }

    private Workspace findWorkspace(final UUID workspaceId) {
        return workspaceId == null ? null : workspaceRepository.findById(workspaceId).orElse(null);
    }

    /**
     * Either a set deletedAt or the deleted flag counts as trashed, so a form with only one of the
     * two set is still treated as deleted.
     */
    private boolean isDeleted(final Form form) {
        return form.getDeletedAt() != null || form.isDeleted();
    }

    /**
     * Returns the exception instead of throwing it, so the same helper works both in orElseThrow
     * suppliers and in plain throw statements.
     */
    private FormLifecycleException failure(
        final HttpStatus status,
        final String message,
        final String code
    ) {
        return new FormLifecycleException(status, message, code);
    }

    public FormLifecycleService(
        final FormRepository formRepository,
        final UserRepository userRepository,
        final WorkspaceRepository workspaceRepository,
        final WorkspaceRoleService workspaceRoleService,
        final FormTrashService formTrashService
    ) {
        this.formRepository = formRepository;
        this.userRepository = userRepository;
        this.workspaceRepository = workspaceRepository;
        this.workspaceRoleService = workspaceRoleService;
        this.formTrashService = formTrashService;
    }

    /**
     * Tells the caller which of delete's three paths ran.
     */
    public enum DeleteOutcome {
        PERMANENTLY_DELETED,
        ALREADY_IN_TRASH,
        MOVED_TO_TRASH
    }

    public static final class FormLifecycleException extends ApiOperationException {

        public FormLifecycleException(
            final HttpStatus status,
            final String publicMessage,
            final String errorCode
        ) {
            super(status, publicMessage, errorCode);
        }
    }
}
