package io.taltelix.controller;

import io.taltelix.model.entity.Invitation;
import io.taltelix.model.entity.Page;
import io.taltelix.model.entity.User;
import io.taltelix.model.entity.UserWorkspaceRole;
import io.taltelix.model.entity.Workspace;
import io.taltelix.model.enums.WorkspaceRoleName;
import io.taltelix.payload.WorkspaceMemberResponse;
import io.taltelix.repository.InvitationRepository;
import io.taltelix.repository.PageRepository;
import io.taltelix.repository.UserRepository;
import io.taltelix.repository.UserWorkspaceRoleRepository;
import io.taltelix.repository.WorkspaceRepository;
import io.taltelix.security.CurrentUser;
import io.taltelix.security.UserPrincipal;
import io.taltelix.service.PageArchiveService;
import io.taltelix.service.PageTrashQueryService;
import io.taltelix.service.UserActivityTracker;
import io.taltelix.service.UserPageActivityTracker;
import io.taltelix.service.WorkspaceRoleService;
import io.taltelix.payload.ApiErrorResponse;
import io.taltelix.service.RateLimiter;
import io.sentry.Sentry;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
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
 * REST endpoints for workspaces, their members and their page trees. Each handler follows the same
 * order: rate limit, then workspace and caller lookup, then role check, then work. Unexpected
 * exceptions map to 500 with a handler-specific code.
 */
@RestController
@RequiredArgsConstructor
@RequestMapping("/v1/workspaces")
public class WorkspaceController {

    final private UserRepository userRepository;
    final private PageRepository pageRepository;
    final private WorkspaceRepository workspaceRepository;
    final private UserWorkspaceRoleRepository userWorkspaceRoleRepository;
    final private WorkspaceRoleService workspaceRoleService;
    final private InvitationRepository invitationRepository;
    final private RateLimiter rateLimiter;
    final private PageArchiveService pageArchiveService;
    final private PageTrashQueryService pageTrashQueryService;

    // get users informations
    @PostMapping("/{workspaceId}/users/get")
    @PreAuthorize("hasAnyRole('USER','ADMIN')")
    public ResponseEntity<?> getUsersByIds(@PathVariable UUID workspaceId, @RequestBody Map<String, List<Long>> payload, @CurrentUser UserPrincipal currentUser) {
        try {
            Long id = currentUser.getId();
            // The rate limit is keyed by user id and runs before any lookup, so refused and
            // failing requests count toward it too. All endpoints here share the same key.
            if (rateLimiter.isRateLimited(id.toString())) {
                return ResponseEntity.status(429)
                        .body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
            }

            UserActivityTracker.updateLastActivity(currentUser.getId());
            Optional<Workspace> workspaceOpt = workspaceRepository.findById(workspaceId);
            if (workspaceOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "Workspace not found", "ERR40"));
            }

            Workspace workspace = workspaceOpt.get();
            // A missing caller record throws, and the surrounding catch turns it into a 500 with
            // this handler's code.
            User currentUserEntity = userRepository.findById(currentUser.getId())
                    .orElseThrow(() -> new RuntimeException("User not found"));

            if (!hasWorkspaceAccess(currentUserEntity, workspace)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "Access Denied", "ERR81"));
            }

            // A missing "ids" key or an empty list answers 400 ERR101. This check runs only after
            // the workspace and access checks pass.
            List<Long> userIds = payload.get("ids");
            if (userIds == null || userIds.isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ApiErrorResponse(false, "User IDs are required", "ERR101"));
            }

            // Ids with no matching user are dropped silently, and the response follows the
            // repository's order, not the request's order.
            List<User> users = userRepository.findAllById(userIds);

            // The role comes from the invitation when one exists, then from the role row, and
            // otherwise defaults to ROLE_GUEST. The invitation is looked up twice per user, once
            // in the filter and once here.
            List<WorkspaceMemberResponse> response = users.stream()
                    // Only members and invitees of this workspace are described
                    .filter(user -> hasWorkspaceAccess(user, workspace)
                            || invitationRepository.findByEmailAndWorkspaceId(user.getEmail(), workspace.getId()).isPresent())
                    .map(user -> {
                        Optional<Invitation> invitationOpt = invitationRepository.findByEmailAndWorkspaceId(user.getEmail(), workspace.getId());
                        // No tracked activity yields 0, which becomes the epoch date. A missing
                        // last page yields an empty string rather than null.
                        Long lastActivityTimestamp = Optional.ofNullable(UserActivityTracker.getLastActivity(user.getId())).orElse(0L);
                        Date lastActivity = new Date(lastActivityTimestamp);
                        String lastActivityPageId = Optional.ofNullable(UserPageActivityTracker.getLastActivityPageId(user.getId())).map(UUID::toString).orElse("");
                        return new WorkspaceMemberResponse(user.getId().toString(), invitationOpt.map(Invitation::getId).orElse(null), user.getEmail(),
                                invitationOpt.map(invitation -> invitation.getRole().name()).orElseGet(() -> userWorkspaceRoleRepository.findByUserAndWorkspace(user, workspace).map(r -> r.getRole().name()).orElse("ROLE_GUEST")),
                                user.getName(), lastActivity, invitationOpt.map(Invitation::getToken).orElse(null),
                                user.getProfilePictureUrl(), lastActivityPageId);
                    })
                    .collect(Collectors.toList());

            return ResponseEntity.ok(response);
        } catch (Exception e) {
            Sentry.captureException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR102"));
        }
    }

    @PatchMapping("/{workspaceId}/public")
    @PreAuthorize("hasAnyRole('USER','ADMIN')")
    public ResponseEntity<?> setWorkspacePublic(
            @PathVariable UUID workspaceId,
            @RequestParam boolean isPublic,
            @CurrentUser UserPrincipal currentUser) {
        try {
            Long id = currentUser.getId();
            if (rateLimiter.isRateLimited(id.toString())) {
                return ResponseEntity.status(429)
                        .body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
            }
            UserActivityTracker.updateLastActivity(currentUser.getId());
            Optional<Workspace> workspaceOpt = workspaceRepository.findById(workspaceId);
            if (workspaceOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "Workspace not found", "ERR40"));
            }

            Workspace workspace = workspaceOpt.get();
            User currentUserEntity = userRepository.findById(currentUser.getId())
                    .orElseThrow(() -> new RuntimeException("User not found"));

            // Vérifier les permissions : OWNER ou ADMIN
            if (!workspaceRoleService.isOwnerOrAdmin(currentUserEntity, workspace)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "Access Denied", "ERR90"));
            }

            workspace.setPublic(isPublic);
            workspaceRepository.save(workspace);

            return ResponseEntity.ok().body(new ApiErrorResponse(true, "Workspace visibility updated", "16"));
        } catch (Exception e) {
            Sentry.captureException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR92"));
        }
    }

    @GetMapping("/{workspaceId}/publishing")
    @PreAuthorize("hasAnyRole('USER', 'ADMIN')")
    public ResponseEntity<?> getPublishingSettings(@PathVariable UUID workspaceId, @CurrentUser UserPrincipal currentUser) {
        try {
            Long id = currentUser.getId();
            if (rateLimiter.isRateLimited(id.toString())) {
                return ResponseEntity.status(429)
                        .body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
            }
            Optional<Workspace> workspaceOpt = workspaceRepository.findById(workspaceId);
            if (workspaceOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "Workspace not found", "ERR70"));
            }

            Workspace workspace = workspaceOpt.get();

            User currentUserEntity = userRepository.findById(currentUser.getId())
                    .orElseThrow(() -> new RuntimeException("User not found"));

            if (!hasWorkspaceAccess(currentUserEntity, workspace)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "Access Denied", "ERR81"));
            }

            // Returned exactly as stored, which may be null if no settings were ever saved.
            Map<String, Object> customization = workspace.getCustomization();

            return ResponseEntity.ok(customization);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR71"));
        }
    }
    @PostMapping("/{workspaceId}/publishing")
    @PreAuthorize("hasAnyRole('USER', 'ADMIN')")
    public ResponseEntity<?> updatePublishingSettings(
            @PathVariable UUID workspaceId,
            @RequestBody Map<String, Object> customization,
            @CurrentUser UserPrincipal currentUser) {
        try {
            Long id = currentUser.getId();
            if (rateLimiter.isRateLimited(id.toString())) {
                return ResponseEntity.status(429)
                        .body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
            }
            Optional<Workspace> workspaceOpt = workspaceRepository.findById(workspaceId);
            if (workspaceOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "Workspace not found", "ERR72"));
            }

            Workspace workspace = workspaceOpt.get();

            User currentUserEntity = userRepository.findById(currentUser.getId())
                    .orElseThrow(() -> new RuntimeException("User not found"));

            // Any member may read these settings, but only an owner or admin may replace them.
            if (!workspaceRoleService.isOwnerOrAdmin(currentUserEntity, workspace)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "Access Denied", "ERR90"));
            }

            // The stored map is replaced as a whole, not merged. Keys left out of the body are
            // dropped.
            workspace.setCustomization(customization);
            workspaceRepository.save(workspace);

            return ResponseEntity.ok(new ApiErrorResponse(true, "Customization settings updated successfully", "4"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR73"));
        }
    }


    @DeleteMapping("/{workspaceId}/members/{userId}")
    @PreAuthorize("hasAnyRole('USER','ADMIN')")
    @Transactional
    public ResponseEntity<?> removeUserFromWorkspace(@PathVariable UUID workspaceId, @PathVariable Long userId, @CurrentUser UserPrincipal currentUser) {
        try {
            Long id = currentUser.getId();
            if (rateLimiter.isRateLimited(id.toString())) {
                return ResponseEntity.status(429)
                        .body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
            }
            UserActivityTracker.updateLastActivity(currentUser.getId());
            Optional<Workspace> workspaceOpt = workspaceRepository.findById(workspaceId);
            if (workspaceOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "Workspace not found", "ERR109"));
            }

            Optional<User> userOpt = userRepository.findById(userId);
            if (userOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "User not found", "ERR110"));
            }

            Workspace workspace = workspaceOpt.get();
            User user = userOpt.get();

            Optional<UserWorkspaceRole> currentUserRoleOpt = userWorkspaceRoleRepository.findByUserAndWorkspace(
                    userRepository.findById(currentUser.getId()).orElseThrow(() -> new RuntimeException("Current user not found")),
                    workspace
            );
            // The caller needs an ADMIN or OWNER role row. A caller with no row or another role is
            // refused with ERR111 before the target is examined.
            if (currentUserRoleOpt.isEmpty() || (!currentUserRoleOpt.get().getRole().equals(WorkspaceRoleName.ROLE_ADMIN) &&
                    !currentUserRoleOpt.get().getRole().equals(WorkspaceRoleName.ROLE_OWNER))) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "You do not have permission to perform this action", "ERR111"));
            }
            // Membership is judged only by the role row. A user who is merely invited gets ERR112.
            Optional<UserWorkspaceRole> userWorkspaceRoleOpt = userWorkspaceRoleRepository.findByUserAndWorkspace(user, workspace);

            if (userWorkspaceRoleOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ApiErrorResponse(false, "User is not a member of the workspace", "ERR112"));
            }

            // Only an owner may remove an owner
            if (userWorkspaceRoleOpt.get().getRole() == WorkspaceRoleName.ROLE_OWNER
                    && !currentUserRoleOpt.get().getRole().equals(WorkspaceRoleName.ROLE_OWNER)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "You do not have permission to perform this action", "ERR111"));
            }

            // Both links are removed: the role row, and the workspace entry in the user's
            // workspace collection. Removing only the role row would revoke access while the user
            // still lists the workspace.
            userWorkspaceRoleRepository.delete(userWorkspaceRoleOpt.get());
            user.getWorkspaces().remove(workspace);
            userRepository.save(user);

            return ResponseEntity.ok().body(new ApiErrorResponse(true, "User removed from the workspace successfully", "2"));
        } catch (Exception e) {
            Sentry.captureException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR113"));
        }
    }

    //get all members of a workspace
    @GetMapping("/{workspaceId}/members")
    @PreAuthorize("hasAnyRole('USER','ADMIN')")
    public ResponseEntity<?> getWorkspaceMembers(@PathVariable UUID workspaceId, @CurrentUser UserPrincipal currentUser) {
        try {
            Long id = currentUser.getId();
            if (rateLimiter.isRateLimited(id.toString())) {
                return ResponseEntity.status(429)
                        .body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
            }
            UserActivityTracker.updateLastActivity(currentUser.getId());
            Optional<Workspace> workspaceOpt = workspaceRepository.findById(workspaceId);
            if (workspaceOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "Workspace not found", "ERR40"));
            }

            Workspace workspace = workspaceOpt.get();
            User currentUserEntity = userRepository.findById(currentUser.getId())
                    .orElseThrow(() -> new RuntimeException("User not found"));

            if (!hasWorkspaceAccess(currentUserEntity, workspace)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "Access Denied", "ERR81"));
            }

            List<WorkspaceMemberResponse> members = new ArrayList<>();

            // Ajouter les invitations
            List<WorkspaceMemberResponse> invitedMembers = invitationRepository.findByWorkspace(workspace).stream()
                    .map(invitation -> {
                        Optional<User> existingUserOpt = userRepository.findByEmail(invitation.getEmail());
                        String avatarUrl = null;
                        String name = null;
                        String lastActivityPageId = ""; // Valeur par défaut
                        if (existingUserOpt.isPresent()) {
                            User existingUser = existingUserOpt.get();
                            avatarUrl = existingUser.getProfilePictureUrl();
                            name = existingUser.getName();
                            lastActivityPageId = Optional.ofNullable(UserPageActivityTracker.getLastActivityPageId(existingUser.getId()))
                                    .map(UUID::toString)
                                    .orElse("");
                        }
                        return new WorkspaceMemberResponse(
                                existingUserOpt.map(User::getId).map(Object::toString).orElse(null),
                                invitation.getId(),
                                invitation.getEmail(),
                                invitation.getRole().name(),
                                name,
                                null,
                                invitation.getToken(),
                                avatarUrl,
                                lastActivityPageId
                        );
                    })
                    .collect(Collectors.toList());

            members.addAll(invitedMembers);

            // Ajouter les membres existants
            List<WorkspaceMemberResponse> existingMembers = userWorkspaceRoleRepository.findByWorkspace(workspace).stream()
                    .map(userWorkspaceRole -> {
                        User user = userWorkspaceRole.getUser();
                        String lastActivityPageId = Optional.ofNullable(UserPageActivityTracker.getLastActivityPageId(user.getId()))
                                .map(UUID::toString)
                                .orElse(""); // Valeur par défaut
                        return new WorkspaceMemberResponse(
                                user.getId().toString(),
                                null,
                                user.getEmail(),
                                userWorkspaceRole.getRole().name(),
                                user.getName(),
                                new Date(Optional.ofNullable(UserActivityTracker.getLastActivity(user.getId())).orElse(0L)),
                                null,
                                user.getProfilePictureUrl(),
                                lastActivityPageId
                        );
                    })
                    .collect(Collectors.toList());

            members.addAll(existingMembers);

            return ResponseEntity.ok(members);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR41"));
        }
    }

    @GetMapping("/{workspaceId}/pages/{parentReference}/childrens")
    @PreAuthorize("hasAnyRole('USER','ADMIN')")
    public ResponseEntity<?> getChildrenPages(
            @PathVariable UUID workspaceId,
            @PathVariable String parentReference,
            @CurrentUser UserPrincipal currentUser
    ) {
        try {
            Long id = currentUser.getId();
            if (rateLimiter.isRateLimited(id.toString())) {
                return ResponseEntity.status(429)
                        .body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
            }
            UserActivityTracker.updateLastActivity(currentUser.getId());
            Optional<Workspace> workspaceOpt = workspaceRepository.findById(workspaceId);
            if (workspaceOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "Workspace not found", "ERR80"));
            }
            Workspace workspace = workspaceOpt.get();

            User currentUserEntity = userRepository.findById(currentUser.getId())
                    .orElseThrow(() -> new RuntimeException("User not found"));

            if (!hasWorkspaceAccess(currentUserEntity, workspace)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "Access Denied", "ERR81"));
            }

            // The reference is resolved within this workspace only, so a reference that exists in
            // another workspace answers 404 ERR82.
            Page parentPage = pageRepository.findByReferenceAndWorkspace_Id(parentReference, workspaceId);
            if (parentPage == null) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "Parent page not found", "ERR82"));
            }

            // Every child row is returned, without the deleted and archived filters that
            // getWorkspacePages applies.
            List<Page> childPages = pageRepository.findByParentPage_Id(parentPage.getId());
            List<WorkspaceResponse.PageResponse> response = childPages.stream()
                    .map(page -> {
                        UUID parentPageId = page.getParentPage() != null ? page.getParentPage().getId() : null;

                        return new WorkspaceResponse.PageResponse(
                                page.getId().toString(),
                                page.getReference(),
                                page.getPath(),
                                page.getIcon(),
                                page.getTitle(),
                                page.getCreatedAt(),
                                page.getFavorite(),
                                page.getUpdatedAt(),
                                page.getOrder(),
                                parentPageId,
                                page.isPublic(),
                                page.isHasChildren()
                        );
                    })
                    .collect(Collectors.toList());

            return ResponseEntity.ok(response);
        }catch (Exception e) {
            Sentry.captureException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR83"));
        }
    }



    @PatchMapping("/{workspaceId}")
    @PreAuthorize("hasAnyRole('USER', 'ADMIN')")
    @Transactional
    public ResponseEntity<?> updateWorkspace(
            @PathVariable UUID workspaceId,
            @RequestBody Map<String, Object> updates,
            @CurrentUser UserPrincipal currentUser) {
        try {
            Long id = currentUser.getId();
            if (rateLimiter.isRateLimited(id.toString())) {
                return ResponseEntity.status(429)
                        .body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
            }
            UserActivityTracker.updateLastActivity(currentUser.getId());
            Optional<Workspace> workspaceOpt = workspaceRepository.findById(workspaceId);
            if (workspaceOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "Workspace not found", "ERR84"));
            }

            Workspace workspace = workspaceOpt.get();

            User currentUserEntity = userRepository.findById(currentUser.getId())
                    .orElseThrow(() -> new RuntimeException("User not found"));

            // Only the owner may rename or restyle the workspace and its pages. Admins are refused
            // with ERR85.
            if (!workspaceRoleService.isOwner(currentUserEntity, workspace)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "Access Denied", "ERR85"));
            }

            // containsKey lets the client clear a field by sending an explicit null. A value that
            // is not a string throws ClassCastException and ends as ERR87 with rollback.
            if (updates.containsKey("icon")) {
                workspace.setIcon((String) updates.get("icon"));
            }

            if (updates.containsKey("avatarUrl")) {
                workspace.setAvatarUrl((String) updates.get("avatarUrl"));
            }

            if (updates.containsKey("name")) {
                workspace.setName((String) updates.get("name"));
            }

            if (updates.containsKey("pages")) {
                // Each entry needs an "id" string in UUID form. A missing or malformed id throws
                // and ends as ERR87 with rollback. A "pages" value that is not a list of maps also
                // throws here.
                List<Map<String, Object>> pagesUpdates = (List<Map<String, Object>>) updates.get("pages");
                for (Map<String, Object> pageUpdate : pagesUpdates) {
                    UUID pageId = UUID.fromString((String) pageUpdate.get("id"));

                    Optional<Page> pageOpt = pageRepository.findById(pageId);
                    // Only pages belonging to this workspace may be updated
                    if (pageOpt.isPresent() && pageOpt.get().getWorkspace() != null
                            && workspaceId.equals(pageOpt.get().getWorkspace().getId())) {
                        Page page = pageOpt.get();

                        if (pageUpdate.containsKey("reference")) {
                            page.setReference((String) pageUpdate.get("reference"));
                        }
                        if (pageUpdate.containsKey("path")) {
                            page.setPath((String) pageUpdate.get("path"));
                        }
                        if (pageUpdate.containsKey("icon")) {
                            page.setIcon((String) pageUpdate.get("icon"));
                        }
                        if (pageUpdate.containsKey("title")) {
                            page.setTitle((String) pageUpdate.get("title"));
                        }
                        // A null createdAt is ignored rather than clearing the date. Any other
                        // value must be a string that Instant.parse accepts, or the request ends
                        // as ERR87.
                        if (pageUpdate.containsKey("createdAt") && pageUpdate.get("createdAt") != null) {
                            page.setCreatedAt(Date.from(Instant.parse((String) pageUpdate.get("createdAt"))));
                        }

                        // Pages are saved one at a time inside the transaction. If a later entry
                        // fails, the rollback also discards pages already saved earlier in the
                        // same request.
                        pageRepository.save(page);

                    } else {
                        // Nothing of this update is kept when one of its pages is unknown
                        TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
                        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                                .body(new ApiErrorResponse(false, "Page with ID " + pageId + " not found", "ERR86"));
                    }
                }
            }

            // Workspace fields are persisted only after every page entry has been applied.
            workspaceRepository.save(workspace);

            return ResponseEntity.noContent().build();
        } catch (Exception e) {
            Sentry.captureException(e);
            // The exception is caught here, so without marking rollback-only the surrounding
            // transaction would still commit the page and workspace changes made before the
            // failure.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR87"));
        }
    }




    @PostMapping
    @PreAuthorize("hasAnyRole('USER','ADMIN')")
    @Transactional
    public ResponseEntity<?> createWorkspace(@RequestBody Workspace workspace, @CurrentUser UserPrincipal currentUser) {
        try {
            Long id = currentUser.getId();
            if (rateLimiter.isRateLimited(id.toString())) {
                return ResponseEntity.status(429)
                        .body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
            }
            UserActivityTracker.updateLastActivity(currentUser.getId());
            Optional<User> userOpt = userRepository.findById(currentUser.getId());
            if (userOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "User not found", "ERR88"));
            }

            User user = userOpt.get();
            workspace.setCreatedAt(Date.from(Instant.now()));
            // The user set on the workspace and the workspace set on the user are filled in
            // separately, so both sides of the link hold the new workspace.
            workspace.setUsers(new HashSet<>(Arrays.asList(user)));
            workspace.setPublic(false);

            // The workspace is saved first so that the page, the role row and the user link refer
            // to a persisted id.
            Workspace savedWorkspace = workspaceRepository.save(workspace);

            user.getWorkspaces().add(savedWorkspace);
            userRepository.save(user);

            Page basePage = new Page();
            basePage.setTitle("Welcome");
            basePage.setIcon("");
            basePage.setCoverPictureUrl("");
            // The welcome content is a root node holding one paragraph with one text node. Map.of
            // gives immutable maps and rejects duplicate keys, so the structure is fixed at
            // creation.
            basePage.setContent(Map.of(
                    "root", Map.of(
                            "type", "root",
                            "format", "",
                            "indent", 0,
                            "version", 1,
                            "children", List.of(
                                    Map.of(
                                            "type", "paragraph",
                                            "format", "",
                                            "indent", 0,
                                            "version", 1,
                                            "children", List.of(
                                                    Map.of(
                                                            "mode", "normal",
                                                            "text", "Welcome to taltelix",
                                                            "type", "text",
                                                            "style", "",
                                                            "detail", 0,
                                                            "format", 0,
                                                            "version", 1
                                                    )
                                            ),
                                            "direction", "ltr",
                                            "textFormat", 0
                                    )
                            ),
                            "direction", "ltr"
                    )
            ));
            basePage.setFavorite(new ArrayList<>());
            basePage.setFont("san-serif");
            basePage.setSmallText(false);
            basePage.setFullWidth(true);
            basePage.setLock(false);
            basePage.setPath("");
            basePage.setWorkspace(savedWorkspace);
            basePage.setCreatedAt(new Date());
            // The random UUID suffix keeps the welcome page's reference distinct from every other
            // page's.
            basePage.setReference("welcome-page-" + UUID.randomUUID().toString());
            basePage.setUpdatedAt(new Date());
            basePage.setPublic(false);
            basePage.setHasChildren(false);
            Page savedPage = pageRepository.save(basePage);

            UserWorkspaceRole userWorkspaceRole = new UserWorkspaceRole();
            userWorkspaceRole.setUser(user);
            userWorkspaceRole.setWorkspace(savedWorkspace);
            // The creator's ROLE_OWNER row is what grants access. Without it, hasWorkspaceAccess
            // would refuse the creator on every other endpoint, and getWorkspace would find no
            // owner.
            userWorkspaceRole.setRole(WorkspaceRoleName.ROLE_OWNER);
            userWorkspaceRoleRepository.save(userWorkspaceRole);

            List<WorkspaceResponse.PageResponse> pageResponses = List.of(
                    new WorkspaceResponse.PageResponse(
                            savedPage.getId().toString(),
                            savedPage.getReference(),
                            savedPage.getPath(),
                            savedPage.getIcon(),
                            savedPage.getTitle(),
                            savedPage.getCreatedAt(),
                            new ArrayList<>(),
                            savedPage.getUpdatedAt(),
                            savedPage.getOrder(),
                            savedPage.getParentPage() != null ? savedPage.getParentPage().getId() : null,
                            savedPage.isPublic(),
                            savedPage.isHasChildren()
                    )
            );

            WorkspaceResponse response = new WorkspaceResponse(
                    savedWorkspace.getId().toString(),
                    savedWorkspace.getName(),
                    savedWorkspace.getIcon(),
                    Collections.singletonList(
                            new WorkspaceResponse.MemberResponse(
                                    user.getId().toString(),
                                    "ROLE_OWNER"
                            )
                    ),
                    pageResponses,
                    savedWorkspace.getCreatedAt(),
                    new ArrayList<>(),
                    savedWorkspace.getAvatarUrl(),
                    user.getPlan(),
                    savedWorkspace.isPublic()
            );

            return ResponseEntity.ok(response);
        } catch (Exception e) {
            Sentry.captureException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while creating the workspace.", "ERR89"));
        }
    }




    @GetMapping("/{id}")
    @PreAuthorize("hasAnyRole('USER', 'ADMIN')")
    public ResponseEntity<?> getWorkspace(@CurrentUser UserPrincipal currentUser, @PathVariable UUID id) {
        try {
            Long currentUserId = currentUser.getId();
            if (rateLimiter.isRateLimited(currentUserId.toString())) {
                return ResponseEntity.status(429)
                        .body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
            }
            UserActivityTracker.updateLastActivity(currentUser.getId());
            Optional<Workspace> workspaceOpt = workspaceRepository.findById(id);
            if (workspaceOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "Workspace not found", "ERR90"));
            }

            Workspace workspace = workspaceOpt.get();

            User currentUserEntity = userRepository.findById(currentUser.getId())
                    .orElseThrow(() -> new RuntimeException("User not found"));

            if (!hasWorkspaceAccess(currentUserEntity, workspace)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "Access Denied", "ERR81"));
            }

            List<Page> pages = pageRepository.findByWorkspace_Id(workspace.getId());
            List<WorkspaceResponse.PageResponse> pageResponses = pages.stream()
                    .map(page -> new WorkspaceResponse.PageResponse(
                            page.getId().toString(),
                            page.getReference(),
                            page.getPath(),
                            page.getIcon(),
                            page.getTitle(),
                            page.getCreatedAt(),
                            page.getFavorite(),
                            page.getUpdatedAt(),
                            page.getOrder(),
                            page.getParentPage() != null ? page.getParentPage().getId() : null,
                            page.isPublic(),
                            page.isHasChildren()
                    ))
                    .collect(Collectors.toList());

            // Every user in workspace.getUsers() must also have a role row. One missing row throws
            // and fails the whole request with ERR91.
            List<WorkspaceResponse.MemberResponse> memberResponses = workspace.getUsers().stream()
                    .map(user -> {
                        UserWorkspaceRole userWorkspaceRole = userWorkspaceRoleRepository.findByUserAndWorkspace(user, workspace)
                                .orElseThrow(() -> new RuntimeException("Role not found for user in workspace"));
                        return new WorkspaceResponse.MemberResponse(user.getId().toString(), userWorkspaceRole.getRole().name());
                    })
                    .collect(Collectors.toList());

            // Requires at least one member holding ROLE_OWNER. Without one, the request ends as
            // ERR91. With several owners, the one chosen depends on the set's iteration order.
            User owner = workspace.getUsers().stream()
                    .filter(user -> {
                        UserWorkspaceRole role = userWorkspaceRoleRepository.findByUserAndWorkspace(user, workspace)
                                .orElseThrow(() -> new RuntimeException("Role not found for user in workspace"));
                        return role.getRole() == WorkspaceRoleName.ROLE_OWNER;
                    })
                    .findFirst()
                    .orElseThrow(() -> new RuntimeException("Owner not found for workspace"));

            // The plan in the response is the owner's plan, not the caller's.
            String plan = owner.getPlan();

            WorkspaceResponse response = new WorkspaceResponse(
                    workspace.getId().toString(),
                    workspace.getName(),
                    workspace.getIcon(),
                    memberResponses,
                    pageResponses,
                    workspace.getCreatedAt(),
                    workspace.getFavorites(),
                    workspace.getAvatarUrl(),
                    plan,
                    workspace.isPublic()
            );

            return ResponseEntity.ok(response);
        } catch (Exception e) {
            Sentry.captureException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR91"));
        }
    }




    @PostMapping("/{workspaceId}/assign-role")
    @PreAuthorize("hasAnyRole('USER', 'ADMIN')")
    public ResponseEntity<?> assignRole(@PathVariable UUID workspaceId,@RequestBody WorkspaceRoleAssignmentRequest request,@CurrentUser UserPrincipal currentUser) {
        try {
            Long id = currentUser.getId();
            if (rateLimiter.isRateLimited(id.toString())) {
                return ResponseEntity.status(429)
                        .body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
            }
            UserActivityTracker.updateLastActivity(currentUser.getId());
            // The target user is looked up before the workspace. An unknown user answers ERR92
            // even when the workspace id is also unknown.
            Optional<User> userOpt = userRepository.findById(request.getUserId());
            if (userOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "User not found", "ERR92"));
            }

            Optional<Workspace> workspaceOpt = workspaceRepository.findById(workspaceId);
            if (workspaceOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "Workspace not found", "ERR93"));
            }

            Workspace workspace = workspaceOpt.get();
            User currentUserEntity = userRepository.findById(currentUser.getId())
                    .orElseThrow(() -> new RuntimeException("User not found"));

            // The caller must hold a role row in this workspace with ROLE_OWNER or ROLE_ADMIN. No
            // row at all counts as false.
            boolean isOwnerOrAdmin = userWorkspaceRoleRepository.findByUserAndWorkspace(currentUserEntity, workspace)
                    .map(role -> role.getRole() == WorkspaceRoleName.ROLE_OWNER || role.getRole() == WorkspaceRoleName.ROLE_ADMIN)
                    .orElse(false);

            if (!isOwnerOrAdmin) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "Access Denied", "ERR94"));
            }

            User user = userOpt.get();
            // Only an owner may grant the owner role or change an owner's role
            if ((request.getRole() == WorkspaceRoleName.ROLE_OWNER || workspaceRoleService.isOwner(user, workspace))
                    && !workspaceRoleService.isOwner(currentUserEntity, workspace)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "Access Denied", "ERR94"));
            }
            // This is an upsert: an existing role row is overwritten, otherwise a new row is
            // created. A user with no prior role therefore becomes a member here, since membership
            // checks only look for a role row.
            UserWorkspaceRole userWorkspaceRole = userWorkspaceRoleRepository.findByUserAndWorkspace(user, workspace)
                    .orElse(new UserWorkspaceRole());

            userWorkspaceRole.setUser(user);
            userWorkspaceRole.setWorkspace(workspace);
            userWorkspaceRole.setRole(request.getRole());
            userWorkspaceRoleRepository.save(userWorkspaceRole);

            return ResponseEntity.ok(new ApiErrorResponse(true, "Role assigned successfully", "3"));
        }catch (Exception e) {
            Sentry.captureException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR96"));
        }
    }

    @GetMapping("/get/{workspaceId}/pages")
    @PreAuthorize("hasAnyRole('USER','ADMIN')")
    public ResponseEntity<?> getWorkspacePages(
            @CurrentUser UserPrincipal currentUser,
            @PathVariable UUID workspaceId,
            @RequestParam(defaultValue = "0") int offset,
            @RequestParam(defaultValue = "10") int limit,
            @RequestParam(defaultValue = "order") String sortBy,
            @RequestParam(defaultValue = "asc") String order,
            @RequestParam(defaultValue = "false") boolean includeArchived) {
        try {
            Long id = currentUser.getId();
            if (rateLimiter.isRateLimited(id.toString())) {
                return ResponseEntity.status(429)
                        .body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
            }
            UserActivityTracker.updateLastActivity(currentUser.getId());
            Optional<Workspace> workspaceOpt = workspaceRepository.findById(workspaceId);
            if (workspaceOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "Workspace not found", "ERR40"));
            }

            Workspace workspace = workspaceOpt.get();

            User currentUserEntity = userRepository.findById(currentUser.getId())
                    .orElseThrow(() -> new RuntimeException("User not found"));

            if (!hasWorkspaceAccess(currentUserEntity, workspace)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "Access Denied", "ERR81"));
            }

            // Sorting and paging run in the database, but offset is applied in memory: the first
            // offset + limit root pages are fetched as a single slice and the first offset of them
            // are skipped. For example, offset 20 and limit 10 fetch 30 rows ordered by sortBy and
            // keep rows 21 to 30. Sort.Direction.fromString accepts only "asc" or "desc" in any
            // case and throws otherwise, and PageRequest.of throws when offset + limit is below
            // one; both end as ERR99.
            Pageable pageable = PageRequest.of(0, offset + limit, Sort.Direction.fromString(order), sortBy);
            org.springframework.data.domain.Page<Page> pages = pageRepository.findByWorkspace_IdAndParentPageIsNullAndDeletedAtIsNull(workspaceId, pageable);

            Map<String, Object> response = new HashMap<>();
            response.put("pagination", Map.of("limit", limit, "offset", offset));

            // The skip happens before the visibility filter, so archived or deleted rows still
            // count toward the offset, and a slice can return fewer than limit pages even when
            // more visible pages exist. A negative offset makes skip throw.
            response.put("pages", pages.getContent().stream()
                    .skip(offset)
                    .filter(p -> isVisibleInWorkspacePages(p, includeArchived))
                    .map(p -> toPageDto(p, includeArchived))
                    .collect(Collectors.toList()));
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            Sentry.captureException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR99"));
        }
    }

    /**
     * Access means having any role row in the workspace. Pending invitations and the workspace's
     * user set are not consulted.
     */
    private boolean hasWorkspaceAccess(User user, Workspace workspace) {
        return userWorkspaceRoleRepository.findByUserAndWorkspace(user, workspace).isPresent();
    }

    /**
     * Builds the nested page tree recursively. Each page costs one child query, so a response's
     * query count grows with the number of pages shown. Children pass the same visibility filter
     * as roots, so a hidden page hides its whole subtree from this view.
     */
    private Map<String, Object> toPageDto(Page page, boolean includeArchived) {
        boolean archived = pageArchiveService.isArchivedEffective(page);
        boolean archivedExplicit = pageArchiveService.isArchivedExplicit(page);
        // A page is inherited-archived when it is effectively archived without its own explicit
        // flag. The three flags are always consistent: archivedInherited and archivedExplicit are
        // never both true, and either one implies archived.
        boolean archivedInherited = archived && !archivedExplicit;

        Map<String, Object> dto = new HashMap<>();
        dto.put("id", page.getId().toString());
        dto.put("title", page.getTitle());
        dto.put("icon", page.getIcon());
        dto.put("order", page.getOrder());
        dto.put("updatedAt", page.getUpdatedAt());
        dto.put("createdAt", page.getCreatedAt());
        dto.put("public", page.isPublic());
        dto.put("archived", archived);
        dto.put("archivedExplicit", archivedExplicit);
        dto.put("archivedInherited", archivedInherited);
        dto.put("archivedAt", page.getArchivedAt());
        dto.put("children", pageRepository
                .findByParentPage_IdAndDeletedAtIsNullOrderByOrderAsc(page.getId()).stream()
                .filter(child -> isVisibleInWorkspacePages(child, includeArchived))
                .map(child -> toPageDto(child, includeArchived))
                .collect(Collectors.toList()));
        return dto;
    }

    /**
     * Null or soft-deleted pages are never shown, whether deletedAt is set or the deleted flag is
     * set. Archived pages are shown only when includeArchived is true.
     */
    private boolean isVisibleInWorkspacePages(Page page, boolean includeArchived) {
        if (page == null || page.getDeletedAt() != null || page.isDeleted()) {
            return false;
        }
        return includeArchived || !pageArchiveService.isArchivedEffective(page);
    }

    @GetMapping("/{workspaceId}/trash")
    @PreAuthorize("hasAnyRole('USER','ADMIN')")
    public ResponseEntity<?> getTrashPages(
            @CurrentUser UserPrincipal currentUser,
            @PathVariable UUID workspaceId,
            @RequestParam(defaultValue = "0") int offset,
            @RequestParam(defaultValue = "10") int limit,
            @RequestParam(defaultValue = "") String query) {
        try {
            Long id = currentUser.getId();
            if (rateLimiter.isRateLimited(id.toString())) {
                return ResponseEntity.status(429)
                        .body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
            }

            UserActivityTracker.updateLastActivity(currentUser.getId());
            // Access checks, bounds and query matching all happen inside the service. Its failures
            // carry their own HTTP status and code, which are passed through unchanged.
            PageTrashQueryService.TrashSlice result = pageTrashQueryService.listWorkspaceTrash(
                    workspaceId,
                    currentUser.getId(),
                    offset,
                    limit,
                    query
            );

            List<Map<String, Object>> responsePages = result.pages().stream().map(page -> {
                Map<String, Object> pageData = new HashMap<>();
                pageData.put("id", page.id().toString());
                pageData.put("title", page.title());
                pageData.put("icon", page.icon());
                pageData.put("deletedAt", page.deletedAt());
                pageData.put("parentId", page.parentId());
                return pageData;
            }).collect(Collectors.toList());

            Map<String, Object> response = new HashMap<>();
            // The pagination block echoes the requested values, not the number of pages returned.
            response.put("pagination", Map.of("limit", limit, "offset", offset));
            response.put("pages", responsePages);
            return ResponseEntity.ok(response);
        } catch (PageTrashQueryService.PageTrashQueryException exception) {
            return ResponseEntity.status(exception.getStatus())
                    .body(new ApiErrorResponse(false, exception.getMessage(), exception.getCode()));
        } catch (Exception e) {
            Sentry.captureException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR100"));
        }
    }
}
