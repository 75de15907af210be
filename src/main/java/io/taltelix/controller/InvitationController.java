package io.taltelix.controller;

import io.taltelix.exception.TokenExpiredException;
import io.taltelix.model.entity.Invitation;
import io.taltelix.model.entity.User;
import io.taltelix.model.entity.UserWorkspaceRole;
import io.taltelix.model.entity.Workspace;
import io.taltelix.payload.ApiResponse;
import io.taltelix.payload.InvitationRequest;
import io.taltelix.payload.TokenResponse;
import io.taltelix.repository.InvitationRepository;
import io.taltelix.repository.UserRepository;
import io.taltelix.repository.UserWorkspaceRoleRepository;
import io.taltelix.repository.WorkspaceRepository;
import io.taltelix.security.CurrentUser;
import io.taltelix.security.UserPrincipal;
import io.taltelix.service.ExternalHttpCallExecutor;
import io.taltelix.service.UserActivityTracker;
import io.taltelix.service.WorkspaceRoleService;
import io.taltelix.payload.ApiErrorResponse;
import io.taltelix.service.RateLimiter;
import io.sentry.Sentry;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping("/v1/invitations")
public class InvitationController {

    private final UserRepository userRepository;
    private final WorkspaceRepository workspaceRepository;
    private final InvitationRepository invitationRepository;
    private final WorkspaceRoleService workspaceRoleService;
    private final UserWorkspaceRoleRepository userWorkspaceRoleRepository;
    private final RateLimiter rateLimiter;
    private final RestTemplate restTemplate;
    private final ExternalHttpCallExecutor externalHttpCallExecutor;

    @Value("${app.invitation.tokenExpirationHours}")
    private int tokenExpirationHours;

    /**
     * Falls back to "localhost" when the property is absent.
     */
    @Value("${app.invitation:localhost}")
    private String appInvitation;

    /**
     * Falls back to "localhost" when the property is absent; "/token" is appended to it for
     * refresh requests.
     */
    @Value("${app.validateToken:localhost}")
    private String authServerUrl;

    /**
     * 24 random bytes encode to exactly 32 URL-safe Base64 characters (24 * 4 / 3 = 32, so no
     * padding), which keeps the token usable as the {token} path segment in acceptInvitation.
     */
    private String generateToken() {
        SecureRandom secureRandom = new SecureRandom();
        byte[] token = new byte[24];
        secureRandom.nextBytes(token);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(token);
    }

    @DeleteMapping("/{invitationId}")
    @PreAuthorize("hasAnyRole('USER','ADMIN')")
    public ResponseEntity<?> deleteInvitation(@CurrentUser UserPrincipal currentUser, @PathVariable UUID invitationId) {
        try {
            Long id = currentUser.getId();
            // Rate limiting is keyed by the user id string and runs before any repository access.
            if (rateLimiter.isRateLimited(id.toString())) {
                return ResponseEntity.status(429).body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
            }
            UserActivityTracker.updateLastActivity(currentUser.getId());

            Optional<Invitation> invitationOpt = invitationRepository.findById(invitationId);
            if (!invitationOpt.isPresent()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ApiErrorResponse(false, "Invitation not found", "ERR50"));
            }

            // A missing user entity throws here and is turned into 500 with ERR51 by the catch
            // below.
            User currentUserEntity = userRepository.findById(currentUser.getId()).orElseThrow(() -> new RuntimeException("User not found"));
            // Permission is checked against the workspace of the invitation being deleted, not a
            // workspace from the request.
            if (!workspaceRoleService.isOwnerOrAdmin(currentUserEntity, invitationOpt.get().getWorkspace())) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN).body(new ApiErrorResponse(false, "Access Denied", "ERR41"));
            }

            invitationRepository.deleteById(invitationId);
            return ResponseEntity.ok(new ApiResponse(true, "Invitation deleted successfully"));

        } catch (Exception e) {
            Sentry.captureException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR51"));
        }
    }

    @PostMapping("/{workspaceId}/invite")
    @PreAuthorize("hasAnyRole('USER','ADMIN')")
    public ResponseEntity<?> inviteUser(@PathVariable UUID workspaceId, @RequestBody InvitationRequest invitationRequest, @CurrentUser UserPrincipal currentUser) {
        try {
            Long id = currentUser.getId();
            if (rateLimiter.isRateLimited(id.toString())) { return ResponseEntity.status(429).body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888")); }
            UserActivityTracker.updateLastActivity(currentUser.getId());

            Optional<Workspace> workspaceOpt = workspaceRepository.findById(workspaceId);
            if (!workspaceOpt.isPresent()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ApiErrorResponse(false, "Workspace not found", "ERR40"));
            }

            Workspace workspace = workspaceOpt.get();
            // A missing user entity throws here and is turned into 500 with ERR99 by the catch
            // below.
            User currentUserEntity = userRepository.findById(currentUser.getId()).orElseThrow(() -> new RuntimeException("User not found"));

            boolean isOwnerOrAdmin = workspaceRoleService.isOwnerOrAdmin(currentUserEntity, workspace);
            if (!isOwnerOrAdmin) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN).body(new ApiErrorResponse(false, "Access Denied", "ERR41"));
            }

            // Exact, case-sensitive comparison; an address differing only in case is not caught as
            // a self invitation.
            if (currentUserEntity.getEmail().equals(invitationRequest.getEmail())) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN).body(new ApiErrorResponse(false, "Self Invitation Denied", "ERR123"));
            }

            Optional<Invitation> inv =  invitationRepository.findByEmailAndWorkspaceId(invitationRequest.getEmail(), workspaceId);
            // An invitation that has not yet expired blocks a new one for the same email and
            // workspace with ERR122.
            if (inv.isPresent() && inv.get().getExpiresAt().before(new Date())) {
                // An expired invitation can no longer be accepted: it makes way for the new one
                invitationRepository.delete(inv.get());
                inv = Optional.empty();
            }
            if(inv.isPresent()) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN).body(new ApiErrorResponse(false, "Invitation exists", "ERR122"));
            }

            String userToken = currentUserEntity.getAccessToken();
            String refreshToken = currentUserEntity.getRefreshToken();

            Map<String, Object> userData;
            // Only one retry is made: a TokenExpiredException from the second lookup is not caught
            // here and reaches the outer catch, giving 500 with ERR99.
            try {
                userData = searchUserInExternalService(invitationRequest.getEmail(), userToken);

            } catch (TokenExpiredException ex) {
                // Access token expired: refresh it, store the new pair and retry the lookup once
                Object refreshResult = refreshAccessToken(refreshToken);

                if (refreshResult instanceof TokenResponse tokenResponse) {

                    userToken = tokenResponse.getAccessToken();
                    refreshToken = tokenResponse.getRefreshToken();


                    currentUserEntity.setAccessToken(userToken);
                    currentUserEntity.setRefreshToken(refreshToken);
                    // The refreshed pair is stored before the retry, so it stays saved even if the
                    // retried lookup then fails.
                    userRepository.save(currentUserEntity);

                    userData = searchUserInExternalService(invitationRequest.getEmail(), userToken);

                } else {
                    return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(new ApiErrorResponse(false, "Failed to refresh access token", "ERR_TOKEN_REFRESH"));
                }
            }

            // A null body and an empty map are both treated as an unknown user.
            if (userData == null || userData.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ApiErrorResponse(false, "User not found in external service", "ERR100"));
            }

            // The values are cast to String, so a non-string value throws ClassCastException and
            // ends as 500 with ERR99.
            String firstName = (String) userData.getOrDefault("FirstName", null);
            String surname = (String) userData.getOrDefault("Surname", null);

            String token = generateToken();
            Date now = new Date();
            // toMillis returns a long, so the int hours value cannot overflow here; for 72 hours
            // it adds 259,200,000 ms.
            Date expiryDate = new Date(now.getTime() + TimeUnit.HOURS.toMillis(tokenExpirationHours));

            Invitation invitation = new Invitation();
            invitation.setEmail(invitationRequest.getEmail());
            invitation.setRole(invitationRequest.getRole());
            invitation.setWorkspace(workspace);
            invitation.setToken(token);
            invitation.setCreatedAt(now);
            invitation.setExpiresAt(expiryDate);

            // Null or empty names are left unset on the invitation.
            if (firstName != null && !firstName.isEmpty()) {
                invitation.setFirstName(firstName);
            }
            if (surname != null && !surname.isEmpty()) {
                invitation.setSurname(surname);
            }

            invitationRepository.save(invitation);

            // The invitation token itself is returned as the response message.
            return ResponseEntity.ok(new ApiResponse(true, token));

        } catch (Exception e) {
            Sentry.captureException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR99"));
        }
    }


    /**
     * Returns a TokenResponse on success and an ApiErrorResponse otherwise, never throwing for an
     * Exception; callers must tell the two apart with instanceof.
     */
    public Object refreshAccessToken(String refreshToken) {
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

            MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
            params.add("grant_type", "refresh_token");
            params.add("refresh_token", refreshToken);

            HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(params, headers);

            // The label names this call for ExternalHttpCallExecutor; the actual POST runs inside
            // the supplied lambda.
            ResponseEntity<Map> response = externalHttpCallExecutor
                .execute(
                    "invitation.refresh-token",
                    () -> restTemplate.postForEntity(authServerUrl + "/token", request, Map.class));

            // Any exception from the call, including one thrown for an error status, is caught
            // below and returned as ERR_REQUEST_FAILED.
            if (response.getStatusCode().is2xxSuccessful()) {
                if (response.getBody() != null && response.getBody().containsKey("access_token")) {
                    String newAccessToken = (String) response.getBody().get("access_token");
                    // When the token endpoint sends no new refresh_token, the one passed in is
                    // kept and stored again by the caller.
                    String newRefreshToken = response.getBody().containsKey("refresh_token")
                            ? (String) response.getBody().get("refresh_token")
                            : refreshToken;

                    return new TokenResponse(newAccessToken, newRefreshToken);
                } else {
                    String message = "Ответ не содержит access_token: " + response.getBody();
                    return new ApiErrorResponse(false, message, "ERR_NO_ACCESS_TOKEN");
                }
            } else {
                int statusCode = response.getStatusCodeValue();
                // The error field is cast to String, and a ClassCastException here is caught below
                // like any other failure.
                String error = response.getBody() != null ? (String) response.getBody().get("error") : null;
                String errorDescription = (response.getBody() != null && response.getBody().containsKey("error_description"))
                        ? (String) response.getBody().get("error_description")
                        : "Описание ошибки отсутствует";

                String message = "Не удалось обновить access token. HTTP Status: " + statusCode +
                        ", Ошибка: " + error +
                        ", Причина: " + errorDescription;

                return new ApiErrorResponse(false, message, "ERR_INVALID_GRANT");
            }

        } catch (Exception e) {
            String message = "Ошибка при выполнении запроса к refresh token endpoint: " + e.getMessage();
            return new ApiErrorResponse(false, message, "ERR_REQUEST_FAILED");
        }
    }

    private Map<String, Object> searchUserInExternalService(String email, String userToken) {
        // The email is appended right after "=", so app.invitation is expected to end with a query
        // parameter name.
        String url = appInvitation + "=" + email;
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setBearerAuth(userToken);
        HttpEntity<Void> request = new HttpEntity<>(headers);

        // Only HttpClientErrorException is caught here; any other exception from the call
        // propagates to the caller's outer catch.
        try {
            ResponseEntity<Map<String, Object>> response = externalHttpCallExecutor
                .execute(
                    "invitation.search-user",
                    () -> restTemplate.exchange(
                        url,
                        HttpMethod.GET,
                        request,
                        new ParameterizedTypeReference<Map<String, Object>>() {}
                    ));

            return response.getBody();

        } catch (HttpClientErrorException e) {
            // Only 401 is turned into TokenExpiredException to trigger the refresh; other client
            // errors give an empty map, which the caller reports as 404 with ERR100.
            if (e.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                Sentry.captureMessage("Token expired or unauthorized for email: " + email);
                throw new TokenExpiredException("Access token expired");
            } else {
                Sentry.captureMessage("Error occurred while searching user in external service: " + e.getMessage());
                return Collections.emptyMap();
            }
        }
    }

    @PostMapping("/accept/{token}")
    @PreAuthorize("hasAnyRole('USER','ADMIN')")
    public ResponseEntity<?> acceptInvitation(@PathVariable String token, @CurrentUser UserPrincipal currentUser) {
        try {
            Long id = currentUser.getId();
            if (rateLimiter.isRateLimited(id.toString())) {
                return ResponseEntity.status(429).body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
            }
            UserActivityTracker.updateLastActivity(currentUser.getId());

            Optional<Invitation> invitationOpt = invitationRepository.findByToken(token);
            if (!invitationOpt.isPresent()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ApiErrorResponse(false, "Invalid or expired token", "ERR42"));
            }

            Invitation invitation = invitationOpt.get();
            // An expired invitation is rejected but not removed here; inviteUser removes it when
            // the same email is invited again.
            if (invitation.getExpiresAt().before(new Date())) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ApiErrorResponse(false, "Invalid or expired token", "ERR43"));
            }

            User user = userRepository.findById(currentUser.getId()).orElseThrow(() -> new RuntimeException("User not found"));

            // Exact, case-sensitive match: the accepting user must be the invited email.
            if (!user.getEmail().equals(invitation.getEmail())) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN).body(new ApiErrorResponse(false, "Email mismatch", "ERR44"));
            }

            // The workspace is loaded again by id; a missing one throws and ends as 500 with
            // ERR99.
            Workspace workspace = workspaceRepository.findById(invitation.getWorkspace().getId())
                    .orElseThrow(() -> new RuntimeException("Workspace not found"));

            UserWorkspaceRole userWorkspaceRole = new UserWorkspaceRole();
            userWorkspaceRole.setUser(user);
            userWorkspaceRole.setWorkspace(workspace);
            userWorkspaceRole.setRole(invitation.getRole());
            userWorkspaceRoleRepository.save(userWorkspaceRole);

            user.getWorkspaces().add(workspace);
            userRepository.save(user);

            // The invitation is deleted last, so if an earlier save throws, the token is still
            // present.
            invitationRepository.delete(invitation);

            return ResponseEntity.ok(new ApiResponse(true, "Invitation accepted"));

        } catch (Exception e) {
            Sentry.captureException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR99"));
        }
    }

    public InvitationController(final UserRepository userRepository,
                                final WorkspaceRepository workspaceRepository,
                                final InvitationRepository invitationRepository,
                                final WorkspaceRoleService workspaceRoleService,
                                final UserWorkspaceRoleRepository userWorkspaceRoleRepository,
                                final RateLimiter rateLimiter,
                                final RestTemplate restTemplate,
                                final ExternalHttpCallExecutor externalHttpCallExecutor) {
        this.userRepository = userRepository;
        this.workspaceRepository = workspaceRepository;
        this.invitationRepository = invitationRepository;
        this.workspaceRoleService = workspaceRoleService;
        this.userWorkspaceRoleRepository = userWorkspaceRoleRepository;
        this.rateLimiter = rateLimiter;
        this.restTemplate = restTemplate;
        this.externalHttpCallExecutor = externalHttpCallExecutor;
    }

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

        public void setId(UUID id) { this.id = id; }
        public void setName(String name) { this.name = name; }
        public void setAvatarUrl(String avatarUrl) { this.avatarUrl = avatarUrl; }
        public void setIcon(String icon) { this.icon = icon; }
        public void setInvitedEmail(String invitedEmail) { this.invitedEmail = invitedEmail; }
        public UUID getId() { return id; }
        public String getName() { return name; }
        public String getAvatarUrl() { return avatarUrl; }
        public String getIcon() { return icon; }
        public String getInvitedEmail() { return invitedEmail; }
    }
}
