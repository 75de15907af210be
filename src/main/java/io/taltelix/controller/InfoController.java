package io.taltelix.controller;

import io.taltelix.model.entity.Invitation;
import io.taltelix.model.entity.Workspace;
import io.taltelix.repository.InvitationRepository;
import io.taltelix.payload.ApiErrorResponse;
import io.sentry.Sentry;

import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoint to get workspace information by invitation token
 * 
 * This endpoint has no @PreAuthorize. It returns the workspace
 * information associated with the invitation.
 */
@RestController
@RequestMapping("/v1/info")
@AllArgsConstructor
public class InfoController {
    
    private final InvitationRepository invitationRepository;
    
    /**
     * Get workspace information by invitation token
     * 
     * This endpoint has no @PreAuthorize.
     * 
     * @param token Invitation token
     * @return ResponseEntity with workspace information, 404 if the token is unknown or expired
     */
    @GetMapping("{token}")
    public ResponseEntity<?> getInvitationInfo(@PathVariable String token) {
        try {
            // Find invitation by token
            Optional<Invitation> invitationOpt = invitationRepository.findByToken(token);
            
            if (!invitationOpt.isPresent()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(
                        false,
                        "Invalid or expired token",
                        "ERR42"
                    ));
            }
            
            Invitation invitation = invitationOpt.get();
            
            // Check if invitation is expired
            if (invitation.getExpiresAt().before(new Date())) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(
                        false,
                        "Invalid or expired token",
                        "ERR43"
                    ));
            }
            
            // Get workspace from invitation
            Workspace workspace = invitation.getWorkspace();
            
            // Build response with only the required fields
            InvitationInfoResponse response = new InvitationInfoResponse(
                workspace.getId(),
                workspace.getName(),
                workspace.getAvatarUrl(),
                workspace.getIcon(),
                invitation.getEmail()
            );
            
            return ResponseEntity.ok(response);
            
        } catch (Exception e) {
            // Report error to Sentry
            Sentry.captureException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ApiErrorResponse(
                    false,
                    "An error occurred while processing the request.",
                    "ERR99"
                ));
        }
    }
    
    /**
     * Response class for workspace invitation information
     * Returns only: id, name, avatarUrl, icon, invitedEmail
     */
    @Getter
    @Setter
    public static class InvitationInfoResponse {
        private UUID id;
        private String name;
        private String avatarUrl;
        private String icon;
        private String invitedEmail;
        
        public InvitationInfoResponse(UUID id, String name, String avatarUrl, String icon, String invitedEmail) {
            this.id = id;
            this.name = name;
            this.avatarUrl = avatarUrl;
            this.icon = icon;
            this.invitedEmail = invitedEmail;
        }
        
    }
}
