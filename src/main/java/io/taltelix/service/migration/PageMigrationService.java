/*
 * Accepts one uploaded document for import into a workspace and turns it into a queued import job
 * instead of importing it inline. importOne runs its checks in a fixed order (rate limit, caller
 * identity, non-empty file, target location, create permission, file type, content validation) and
 * only then hands the bytes to ImportJobService. The two helpers report failure by throwing, and
 * importOne maps each exception type to an HTTP status and error body, so every outcome comes back
 * as a ResponseEntity.
 */
package io.taltelix.service.migration;

import io.taltelix.model.entity.ImportJob;
import io.taltelix.model.entity.Page;
import io.taltelix.model.entity.User;
import io.taltelix.model.entity.Workspace;
import io.taltelix.model.enums.ImportType;
import io.taltelix.payload.ApiErrorResponse;
import io.taltelix.repository.PageRepository;
import io.taltelix.repository.UserRepository;
import io.taltelix.repository.WorkspaceRepository;
import io.taltelix.security.UserPrincipal;
import io.taltelix.service.PageAccessService;
import io.taltelix.service.RateLimiter;
import io.taltelix.service.UserActivityTracker;
import io.taltelix.service.WorkspaceRoleService;
import io.sentry.Sentry;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
@RequiredArgsConstructor
public class PageMigrationService {

  private final RateLimiter rateLimiter;
  /**
   * Used only to get the client IP, so the rate limit is keyed by IP, not by user.
   */
  private final HttpServletRequest request;

  private final UserRepository userRepository;
  private final WorkspaceRepository workspaceRepository;
  private final WorkspaceRoleService workspaceRoleService;
  private final PageRepository pageRepository;
  private final PageAccessService pageAccessService;

  private final ImportJobService importJobService;

  private final ImportValidationService importValidationService;

  /**
   * Returns 202 with a single jobId entry on success. The rate limit is checked before
   * authentication, so anonymous callers are throttled too.
   */
  @Transactional
  public ResponseEntity<Object> importOne(
      ImportType type,
      UUID workspaceId,
      UUID parentId,
      String title,
      MultipartFile file,
      UserPrincipal currentUser) {

    // A null principal gives a null uid, which is turned into a 401 after the rate-limit check.
    Long uid = currentUser != null ? currentUser.getId() : null;

    try {
      // rate limit
      String ip = rateLimiter.getClientIp(request);
      if (rateLimiter.isRateLimited(ip)) {
        return ResponseEntity.status(429)
            .body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
      }

      if (uid == null) {
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
            .body(new ApiErrorResponse(false, "Unauthorized", "ERR401"));
      }
      UserActivityTracker.updateLastActivity(uid);

      if (file == null || file.isEmpty()) {
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
            .body(new ApiErrorResponse(false, "File is empty", "ERR36"));
      }

      // Throws NoSuchElementException (404), IllegalArgumentException (400) or, for a deleted
      // parent, IllegalStateException (409), all turned into responses by the catch blocks below.
      WorkspaceAndParent ctx = resolveWorkspaceAndParentOrThrow(workspaceId, parentId);

      ensureCanCreateOrThrow(ctx.workspace, ctx.parentPage, uid);

      // An explicit type wins. Otherwise ImportFileTypeResolver infers one from the upload, and
      // null there means unsupported.
      ImportType resolvedType = type != null ? type : ImportFileTypeResolver.resolveOrNull(file);
      if (resolvedType == null) {
        return ResponseEntity.badRequest()
            .body(new ApiErrorResponse(false, "Unsupported file type. Allowed: html, pdf, docx", "ERR_IMPORT_TYPE"));
      }

      // The whole upload is read into memory once, and the same array is both validated and stored
      // in the job. An IOException here reaches the generic handler as a 500.
      byte[] bytes = file.getBytes();

      // Предварительная валидация документа (чтобы не создавать job по заведомо битому файлу)
      importValidationService.validateOrThrow(resolvedType, bytes, file.getOriginalFilename());

      ImportJob job = importJobService.createSingleJob(
          resolvedType,
          ctx.workspace.getId(),
          ctx.parentPage != null ? ctx.parentPage.getId() : null,
          title,
          bytes,
          file.getOriginalFilename(),
          file.getContentType(),
          uid);

      return ResponseEntity.accepted().body(Map.of("jobId", job.getId().toString()));
    } catch (IllegalArgumentException ex) {
      return ResponseEntity.badRequest().body(new ApiErrorResponse(false, ex.getMessage(), "ERR_BAD_REQUEST"));
    } catch (NoSuchElementException ex) {
      return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ApiErrorResponse(false, ex.getMessage(), "ERR_NOT_FOUND"));
    } catch (SecurityException ex) {
      return ResponseEntity.status(HttpStatus.FORBIDDEN).body(new ApiErrorResponse(false, ex.getMessage(), "ERR403"));
    } catch (ImportValidationException ex) {
      // The validation failure supplies its own error code, which is passed through unchanged.
      return ResponseEntity.badRequest().body(new ApiErrorResponse(false, ex.getMessage(), ex.getCode()));
    } catch (IllegalStateException ex) {
      return ResponseEntity.status(HttpStatus.CONFLICT).body(new ApiErrorResponse(false, ex.getMessage(), "ERR_STATE"));
    } catch (Exception e) {
      Sentry.captureException(e);
      return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
          .body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR58"));
    }
  }

  /**
   * parentPage is null for a top-level import.
   */
  private static class WorkspaceAndParent {
    final Workspace workspace;
    final Page parentPage;

    WorkspaceAndParent(Workspace w, Page p) {
      this.workspace = w;
      this.parentPage = p;
    }
  }

  /**
   * A given parent decides the workspace, and workspaceId is then ignored. Without a parent,
   * workspaceId is mandatory: parentId=null with workspaceId=null throws IllegalArgumentException,
   * which becomes a 400.
   */
  private WorkspaceAndParent resolveWorkspaceAndParentOrThrow(UUID workspaceId, UUID parentId) {
    Page parentPage = null;
    if (parentId != null) {
      parentPage = pageRepository.findById(parentId)
          .orElseThrow(() -> new NoSuchElementException("Parent page not found"));

      // A page counts as deleted if either its deletedAt timestamp is set or its deleted flag is
      // true.
      if (parentPage.getDeletedAt() != null || parentPage.isDeleted()) {
        throw new IllegalStateException("Cannot create under deleted parent");
      }
    }

    Workspace workspace = null;
    if (parentPage != null) {
      workspace = parentPage.getWorkspace();
      if (workspace == null) {
        throw new IllegalArgumentException("Workspace is missing");
      }
    } else {
      if (workspaceId == null) {
        throw new IllegalArgumentException("workspaceId is required when parentId is null");
      }
      workspace = workspaceRepository.findById(workspaceId)
          .orElseThrow(() -> new NoSuchElementException("Workspace not found"));
    }

    if (parentPage != null
        && parentPage.getWorkspace() != null
        && !parentPage.getWorkspace().getId().equals(workspace.getId())) {
      throw new IllegalArgumentException("Parent and child must be in the same workspace");
    }

    return new WorkspaceAndParent(workspace, parentPage);
  }

  /**
   * Under a parent, page-level create-child access decides. At the top level, the user must be the
   * workspace owner or a participant. uid is non-null here because importOne rejects null first.
   */
  private void ensureCanCreateOrThrow(Workspace workspace, Page parentPage, Long uid) {
    if (parentPage != null) {
      if (!pageAccessService.canCreateChild(parentPage.getId(), uid)) {
        throw new SecurityException("EDIT (or FULL) access to parent is required to create children");
      }
      return;
    }

    // A uid with no user row is treated as a permission failure (403), not as not-found.
    User user = userRepository.findById(uid).orElseThrow(() -> new SecurityException("User not found"));
    boolean isOwner = workspaceRoleService.isOwner(user, workspace);
    boolean isParticipant = workspaceRoleService.isParticipant(user, workspace);

    if (!(isOwner || isParticipant)) {
      throw new SecurityException("You do not have permission to modify this page");
    }
  }
}
