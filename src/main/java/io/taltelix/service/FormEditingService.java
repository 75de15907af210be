/*
 * Applies edits to a stored form on behalf of an actor. Each public method loads the form, checks
 * edit rights through the ACL, rejects deleted forms, then changes fields and saves, all in one
 * transaction. updateEditorConfig replaces only the editor configuration, while updateForm merges
 * a partial request. Every rejection is a FormEditingException carrying an HTTP status, a public
 * message and an error code.
 */
package io.taltelix.service;

import io.taltelix.exception.ApiOperationException;
import io.taltelix.model.entity.Form;
import io.taltelix.payload.forms.UpdateFormRequest;
import io.taltelix.repository.FormRepository;
import io.taltelix.security.FormAcl;

import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FormEditingService {

    private final FormRepository formRepository;
    private final FormAcl formAcl;

    /**
     * Loads the form before checking permission, so an unknown id answers 404 with ERR103 whatever
     * the actor's rights; a deleted form also answers 404, with ERR404.
     */
    @Transactional
    public void updateEditorConfig(final UUID formId, final String editorConfig, final Long actorId) {
        Form form = formRepository.findById(formId)
            .orElseThrow(() -> this.failure(HttpStatus.NOT_FOUND, "Form not found", "ERR103"));

        if (!formAcl.canEdit(formId, actorId)) {
            throw this.failure(HttpStatus.FORBIDDEN, "Youn don't have permission to edit this form", "ERR403");
        }
        if (this.isDeleted(form)) {
            throw this.failure(HttpStatus.NOT_FOUND, "Form not found", "ERR404");
        }

        form.setEditorConfig(editorConfig);
        formRepository.save(form);
    }

    /**
     * Checks permission before loading, so an actor without edit rights gets 403 even for an
     * unknown id; a deleted form answers 400 instead of 404.
     */
    @Transactional
    public void updateForm(final UUID formId, final UpdateFormRequest request, final Long actorId) {
        if (!formAcl.canEdit(formId, actorId)) {
            throw this.failure(HttpStatus.FORBIDDEN, "You don't have permission to edit this form", "ERR403");
        }

        Form form = formRepository.findById(formId)
            .orElseThrow(() -> this.failure(HttpStatus.NOT_FOUND, "Form not found", "ERR105"));
        if (this.isDeleted(form)) {
            throw this.failure(HttpStatus.BAD_REQUEST, "Form is deleted", "ERR_STATE");
        }

        this.applyUpdate(form, request);
        formRepository.save(form);
    }

    /**
     * A null request field means leave that field as is, so a request carrying only a name changes
     * nothing else.
     */
    private void applyUpdate(final Form form, final UpdateFormRequest request) {
        if (request.getName() != null) {
            form.setName(request.getName());
        }
        if (request.getEditorConfig() != null) {
            form.setEditorConfig(request.getEditorConfig());
        }
        if (request.getUiConfig() != null) {
            form.setUiConfig(request.getUiConfig());
        }
        // Uses a presence flag instead of a null check, so a request can explicitly set the icon
        // to null.
        if (request.isIconPresent()) {
            form.setIcon(request.getIcon());
        }
        if (request.getTimeLimitEnabled() != null) {
            form.setTimeLimitEnabled(request.getTimeLimitEnabled());
        }
        if (request.getTimeLimitSeconds() != null) {
            form.setTimeLimitSeconds(request.getTimeLimitSeconds());
        }
        // Validates the merged state, not just the request: with no stored seconds, sending only
        // timeLimitEnabled=true fails, and sending timeLimitSeconds=0 while the stored flag is
        // true also fails; requests touching neither field skip the check.
        if ((request.getTimeLimitEnabled() != null || request.getTimeLimitSeconds() != null) && form.isTimeLimitEnabled()
                && (form.getTimeLimitSeconds() == null || form.getTimeLimitSeconds() < 1)) {
            throw this.failure(HttpStatus.BAD_REQUEST,
                "timeLimitSeconds must be greater than 0 when timeLimitEnabled is true", "ERR_TIME_LIMIT");
        }
        if (request.getAuthRequired() != null) {
            form.setAuthRequired(request.getAuthRequired());
        }
        if (request.getSingleSubmissionOnly() != null) {
            form.setSingleSubmissionOnly(request.getSingleSubmissionOnly());
        }
    }

    /**
     * Either a deletion timestamp or the deleted flag counts as deleted.
     */
    private boolean isDeleted(final Form form) {
        return form.getDeletedAt() != null || form.isDeleted();
    }

    /**
     * Builds but does not throw, so it serves both throw statements and orElseThrow suppliers.
     */
    private FormEditingException failure(final HttpStatus status, final String message, final String code) {
        return new FormEditingException(status, message, code);
    }

    public FormEditingService(
        final FormRepository formRepository,
        final FormAcl formAcl
    ) {
        this.formRepository = formRepository;
        this.formAcl = formAcl;
    }

    public static final class FormEditingException extends ApiOperationException {

        public FormEditingException(
            final HttpStatus status,
            final String publicMessage,
            final String errorCode
        ) {
            super(status, publicMessage, errorCode);
        }
    }
}
