/*
 * Returns a form, or its editor or UI configuration, after permission checks that differ for
 * soft-deleted forms. A form counts as deleted when deletedAt is set or the deleted flag is true.
 * getForm lets only the form's owner or an owner or admin of its workspace see a deleted form; for
 * anyone else the answer is the same 404 as for a missing id. Deleted forms skip the FormAcl view
 * check entirely, and active forms require canView or produce 403. The two config getters share
 * getEditableForm, which refuses deleted forms outright and requires canEdit.
 */
package io.taltelix.service;

import io.taltelix.exception.ApiOperationException;
import io.taltelix.model.entity.Form;
import io.taltelix.model.entity.User;
import io.taltelix.model.entity.Workspace;
import io.taltelix.repository.FormRepository;
import io.taltelix.repository.UserRepository;
import io.taltelix.repository.WorkspaceRepository;
import io.taltelix.security.FormAcl;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
@Service
public class FormReadService {
  private final FormRepository formRepository;
  private final UserRepository userRepository;
  private final WorkspaceRepository workspaceRepository;
  private final WorkspaceRoleService workspaceRoleService;
  private final FormAcl formAcl;

  @Transactional(readOnly = true)
  public Form getForm(UUID id, Long actorId) {
    Form form = formRepository.findById(id).orElseThrow(() -> failure(HttpStatus.NOT_FOUND, "Form not found", "ERR404"));
    if (isDeleted(form)) {
      // The actor is refused with 404 rather than 403, so a deleted form looks the same as one
      // that never existed.
      if (!canReadDeletedForm(form, actorId)) {
        throw failure(HttpStatus.NOT_FOUND, "Form not found", "ERR404");
      }
      return form;
    }
    if (!formAcl.canView(id, actorId)) {
      throw failure(HttpStatus.FORBIDDEN, "You don't have permission to view this form", "ERR403");
    }
    return form;
  }

  @Transactional(readOnly = true)
  public String getEditorConfig(UUID id, Long actorId) {
    return getEditableForm(id, actorId).getEditorConfig();
  }

  @Transactional(readOnly = true)
  public String getUiConfig(UUID id, Long actorId) {
    return getEditableForm(id, actorId).getUiConfig();
  }

  private Form getEditableForm(UUID id, Long actorId) {
    // A missing form reports code ERR101, while a deleted one below reports ERR404; both use
    // status 404.
    Form form = formRepository.findById(id).orElseThrow(() -> failure(HttpStatus.NOT_FOUND, "Form not found", "ERR101"));
    if (isDeleted(form)) {
      throw failure(HttpStatus.NOT_FOUND, "Form not found", "ERR404");
    }
    if (!formAcl.canEdit(id, actorId)) {
      throw failure(HttpStatus.FORBIDDEN, "You don't have permission to edit this form", "ERR403");
    }
    return form;
  }

  private boolean canReadDeletedForm(Form form, Long actorId) {
    // An unknown actor or workspace simply removes the admin route; ownership by userId can still
    // grant access.
    User actor = userRepository.findById(actorId).orElse(null);
    Workspace ws = null;
    if (form.getWorkspaceId() != null) {
      ws = workspaceRepository.findById(form.getWorkspaceId()).orElse(null);
    }
    // isOwnerOrAdmin is consulted only when both the actor and the workspace were found.
    boolean isWorkspaceAdmin = ws != null && actor != null && workspaceRoleService.isOwnerOrAdmin(actor, ws);
    // Ownership compares the stored userId with actorId by value, so a form without a userId has
    // no owner route.
    boolean isOwner = form.getUserId() != null && form.getUserId().equals(actorId);
    return isWorkspaceAdmin || isOwner;
  }

  private boolean isDeleted(Form form) {
    return form.getDeletedAt() != null || form.isDeleted();
  }

  private FormReadException failure(HttpStatus status, String message, String errorCode) {
    return new FormReadException(status, message, errorCode);
  }

  public static final class FormReadException extends ApiOperationException {
    public FormReadException(HttpStatus status, String message, String errorCode) {
      super(status, message, errorCode);
    }
  }
}
