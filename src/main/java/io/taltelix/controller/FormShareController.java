package io.taltelix.controller;

import io.taltelix.exception.UnexpectedApiError;
import io.taltelix.payload.ApiErrorResponse;
import io.taltelix.payload.ApiResponse;
import io.taltelix.payload.GrantRoleRequest;
import io.taltelix.payload.UpdateRoleRequest;
import io.taltelix.security.CurrentUser;
import io.taltelix.security.UserPrincipal;
import io.taltelix.service.FormSharingService;
import io.taltelix.service.FormSoftDeleteService;
import io.taltelix.service.RateLimiter;
import io.taltelix.service.UserActivityTracker;

import java.util.NoSuchElementException;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST controller for sharing forms and managing access at the FORM level.
 * 
 * <p>Every endpoint requires the USER or ADMIN role, is rate limited per user
 * (429 when exceeded) and records the user's last activity.</p>
 * 
 * <p><b>API Endpoints:</b></p>
 * <ul>
 *   <li>{@code GET /v1/forms/{formId}/share/users} - Search users to add as form members</li>
 *   <li>{@code GET /v1/forms/{formId}/share/members} - List form members</li>
 *   <li>{@code POST /v1/forms/{formId}/share/grant} - Grant a form-level role to a user</li>
 *   <li>{@code PATCH /v1/forms/{formId}/share/users/{userId}} - Update a form member's role</li>
 *   <li>{@code DELETE /v1/forms/{formId}/share/users/{userId}} - Revoke form access</li>
 *   <li>{@code GET /v1/forms/root} - List forms shared with the current user</li>
 *   <li>{@code DELETE /v1/forms/me/shared/{formId}} - Leave a shared form</li>
 *   <li>{@code DELETE /v1/forms/{formId}/soft} - Soft delete a form</li>
 * </ul>
 * 
 * @see FormSharingService
 */
@RestController
@RequestMapping("/v1/forms")
@RequiredArgsConstructor
public class FormShareController {

    private final FormSharingService formSharingService;
    private final RateLimiter rateLimiter;
    private final FormSoftDeleteService formSoftDeleteService;

    /**
     * Searches for users that can be added as members of a specific form.
     * 
     * <p><b>Access Control:</b> Required roles: USER or ADMIN</p>
     * 
     * @param formId Form UUID to search users for
     * @param q Search query
     * @param offset Pagination offset (default: 0)
     * @param limit Maximum records per page (default: 20)
     * @param currentUser Authenticated user performing the search
     * @return 200 OK with matching users, or 429 if rate limited
     */
    @GetMapping("/{formId}/share/users")
    @PreAuthorize("hasAnyRole('USER', 'ADMIN')")
    @UnexpectedApiError(message = "Failed to search users", code = "ERR_SEARCH")
    public ResponseEntity<?> searchUsersForShare(
            @PathVariable UUID formId, // Form UUID in path
            @RequestParam(defaultValue = "") String q,
            @RequestParam(defaultValue = "0") int offset,
            @RequestParam(defaultValue = "20") int limit,
            @CurrentUser UserPrincipal currentUser) {

        Long actorId = beginRequest(currentUser);
        if (actorId == null) return rateLimitExceeded();
        return ResponseEntity.ok(formSharingService.searchUsers(formId, q, offset, limit, actorId));
    }

    /**
     * Lists all members of a specific form with their roles.
     * 
     * <p><b>Access Control:</b> Required roles: USER or ADMIN</p>
     * 
     * @param formId Form UUID
     * @param currentUser Authenticated user viewing the members list
     * @return 200 OK with the list of members, or 429 if rate limited
     */
    @GetMapping("/{formId}/share/members")
    @PreAuthorize("hasAnyRole('USER', 'ADMIN')")
    @UnexpectedApiError(message = "Failed to load list of form members", code = "ERR_LOAD")
    public ResponseEntity<?> listFormMembers(
            @PathVariable UUID formId, // Form UUID in path
            @CurrentUser UserPrincipal currentUser) {
        Long actorId = beginRequest(currentUser);
        if (actorId == null) return rateLimitExceeded();
        return ResponseEntity.ok(formSharingService.listMembers(formId, actorId));
    }

    /**
     * Grants a form-level role to a user for a specific form.
     * 
     * <p><b>Access Control:</b> Required roles: USER or ADMIN</p>
     * 
     * @param formId Form UUID to grant access to
     * @param body Contains the user to grant access to and the role
     * @param currentUser Authenticated user granting access
     * @return 200 OK with success message, or 429 if rate limited
     */
    @PostMapping("/{formId}/share/grant")
    @PreAuthorize("hasAnyRole('USER', 'ADMIN')")
    @UnexpectedApiError(message = "Failed to grant role", code = "ERR_GRANT")
    public ResponseEntity<?> grantRoleOnForm(
            @PathVariable UUID formId,
            @RequestBody(required = false) GrantRoleRequest body,
            @CurrentUser UserPrincipal currentUser) {

        Long actorId = beginRequest(currentUser);
        if (actorId == null) return rateLimitExceeded();
        String result = formSharingService.grantRole(formId, body, actorId);
        return ResponseEntity.ok(new ApiResponse(true, result));
    }

    /**
     * Updates an existing member's role for a form.
     * 
     * <p><b>Access Control:</b> Required roles: USER or ADMIN</p>
     * 
     * @param formId Form UUID
     * @param userId ID of the user whose role to update
     * @param body Request containing the new role
     * @param currentUser Authenticated user performing the update
     * @return 200 OK with confirmation message, or 429 if rate limited
     */
    @PatchMapping("/{formId}/share/users/{userId}")
    @PreAuthorize("hasAnyRole('USER', 'ADMIN')")
    @UnexpectedApiError(message = "Failed to update role", code = "ERR_PATCH")
    public ResponseEntity<?> updateUserRoleOnForm(
            @PathVariable UUID formId,
            @PathVariable Long userId,
            @RequestBody(required = false) UpdateRoleRequest body,
            @CurrentUser UserPrincipal currentUser) {
        
        Long actorId = beginRequest(currentUser);
        if (actorId == null) return rateLimitExceeded();
        String result = formSharingService.updateRole(formId, userId, body, actorId);
        return ResponseEntity.ok(new ApiResponse(true, result));
    }

    /**
     * Revokes a user's form-level access.
     * 
     * <p><b>Access Control:</b> Required roles: USER or ADMIN</p>
     * 
     * @param formId Form UUID
     * @param userId ID of the user whose access to revoke
     * @param currentUser Authenticated user performing the revocation
     * @return 200 OK with confirmation message, or 429 if rate limited
     */
    @DeleteMapping("/{formId}/share/users/{userId}")
    @PreAuthorize("hasAnyRole('USER', 'ADMIN')")
    @UnexpectedApiError(message = "Failed to revoke role", code = "ERR_REVOKE")
    public ResponseEntity<?> revokeRoleOnForm(
            @PathVariable UUID formId,
            @PathVariable Long userId,
            @CurrentUser UserPrincipal currentUser) {
        
        Long actorId = beginRequest(currentUser);
        if (actorId == null) return rateLimitExceeded();
        String result = formSharingService.revokeRole(formId, userId, actorId);
        return ResponseEntity.ok(new ApiResponse(true, result));
    }

    /**
     * Lists all forms shared with the current user.
     * 
     * <p><b>Access Control:</b> Required roles: USER or ADMIN</p>
     * 
     * @param offset Pagination offset (default: 0)
     * @param limit Maximum records per page (default: 50)
     * @param currentUser Authenticated user
     * @return 200 OK with the list of shared forms, or 429 if rate limited
     */
    @GetMapping("/root")
    @PreAuthorize("hasAnyRole('USER', 'ADMIN')")
    @UnexpectedApiError(message = "Failed to load shared forms", code = "ERR_FORMS_ROOT")
    public ResponseEntity<?> listOfSharedForms(
            @RequestParam(defaultValue = "0") int offset,
            @RequestParam(defaultValue = "50") int limit,
            @CurrentUser UserPrincipal currentUser) {

        Long actorId = beginRequest(currentUser);
        if (actorId == null) return rateLimitExceeded();
        return ResponseEntity.ok(formSharingService.listSharedForms(offset, limit, actorId));
    }

    /**
     * Removes the current user from a shared form.
     */
    @DeleteMapping("/me/shared/{formId}")
    @PreAuthorize("hasAnyRole('USER', 'ADMIN')")
    @UnexpectedApiError(message = "Failed to remove", code = "ERR_LEAVE")
    public ResponseEntity<?> leaveSharedForm(
            @PathVariable UUID formId,
            @CurrentUser UserPrincipal currentUser) {

        Long actorId = beginRequest(currentUser);
        if (actorId == null) return rateLimitExceeded();
        formSharingService.leaveSharedForm(formId, actorId);
        return ResponseEntity.ok(new ApiResponse(true, "Removed from your space"));
    }

    /**
     * Soft deletes a form.
     *
     * <p><b>Access Control:</b> Required roles: USER or ADMIN</p>
     *
     * @param formId Form UUID to soft delete
     * @param currentUser Authenticated user performing the soft delete
     * @return the soft delete service's response, 404 if form not found, 429 if rate limited, 500 on other errors
     */
    @DeleteMapping("/{formId}/soft")
    @PreAuthorize("hasAnyRole('USER', 'ADMIN')")
    public ResponseEntity<?> softDelete(
            @PathVariable UUID formId,
            @CurrentUser UserPrincipal currentUser) {
        try {
            Long actorId = beginRequest(currentUser);
            if (actorId == null) return rateLimitExceeded();
            return formSoftDeleteService.softDelete(formId, actorId);
        } catch (NoSuchElementException e) {
            return ResponseEntity.status(404).body(new ApiErrorResponse(false, "Form not found", "ERR_FORM"));
        } catch (Exception e) {
            return ResponseEntity.status(500).body(new ApiErrorResponse(false, "Failed to soft-delete", "ERR_SOFT_DELETE"));
        }
    }

    // --- Helper Methods ---

    // Returns the actor's ID, or null if the actor is rate limited
    private Long beginRequest(UserPrincipal currentUser) {
        Long actorId = currentUser.getId();
        if (rateLimiter.isRateLimited(actorId.toString())) return null;
        UserActivityTracker.updateLastActivity(actorId);
        return actorId;
    }

    private ResponseEntity<ApiErrorResponse> rateLimitExceeded() {
        return ResponseEntity.status(429).body(new ApiErrorResponse(
                false, "Rate limit exceeded", "ERR888"
        ));
    }
}
