/*
 * Guards publication changes to a form behind existence and permission checks, then hands the real
 * work to FormPublicationService. Both public methods look the form up before checking FormAcl, so
 * an unknown id gives 404 rather than 403. An IllegalStateException from the delegate becomes a
 * 409 with code ERR_STATE. Every error leaves through failure as a
 * FormPublicationApplicationException carrying status, message and code.
 */
package io.taltelix.service;

import io.taltelix.exception.ApiOperationException;
import io.taltelix.model.entity.Form;
import io.taltelix.repository.FormRepository;
import io.taltelix.security.FormAcl;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
@Service
public class FormPublicationApplicationService {
  private final FormRepository formRepository;
  private final FormAcl formAcl;
  private final FormPublicationService formPublicationService;

  @Transactional
  public void setPublic(UUID id, boolean isPublic, Long actorId, HttpServletRequest req) {
    // The result is discarded here; the lookup only turns a missing form into 404 before the
    // permission check runs.
    requireExistingForm(id);
    if (!formAcl.canManage(id, actorId)) {
      throw failure(HttpStatus.FORBIDDEN, "You don't have permission to edit this form", "ERR403");
    }
    try {
      formPublicationService.setPublic(id, isPublic, req);
    } catch (IllegalStateException ex) {
      throw failure(HttpStatus.CONFLICT, ex.getMessage(), "ERR_STATE");
    }
  }

  @Transactional
  public PublicFormLink getPublicLink(UUID id, Long actorId) {
    Form form = requireExistingForm(id);
    // A form counts as deleted if either the timestamp or the flag is set, and is then reported as
    // missing.
    if (form.getDeletedAt() != null || form.isDeleted()) {
      throw failure(HttpStatus.NOT_FOUND, "Form not found", "ERR404");
    }
    if (!formAcl.canManage(id, actorId)) {
      throw failure(HttpStatus.FORBIDDEN, "You don't have permission to manage this form", "ERR403");
    }
    // Checked before asking for a token, because the delegate also refuses private forms and would
    // otherwise produce the generic ERR_STATE conflict.
    if (!form.isPublic()) {
      throw failure(HttpStatus.CONFLICT, "Form is not public", "ERR_FORM_NOT_PUBLIC");
    }

    try {
      String token = formPublicationService.getOrCreatePublicToken(id);
      // The URL is a relative path built from the token; for example, token "ab12" gives
      // "/f/ab12".
      return new PublicFormLink(token, "/f/" + token);
    } catch (IllegalStateException ex) {
      throw failure(HttpStatus.CONFLICT, ex.getMessage(), "ERR_STATE");
    }
  }

  private Form requireExistingForm(UUID id) {
    return formRepository.findById(id)
        .orElseThrow(() -> failure(HttpStatus.NOT_FOUND, "Form not found", "ERR404"));
  }

  private FormPublicationApplicationException failure(HttpStatus status, String message, String errorCode) {
    return new FormPublicationApplicationException(status, message, errorCode);
  }

  public record PublicFormLink(String publicToken, String publicUrl) {}

  public static final class FormPublicationApplicationException extends ApiOperationException {
    public FormPublicationApplicationException(HttpStatus status, String message, String errorCode) {
      super(status, message, errorCode);
    }
  }
}
