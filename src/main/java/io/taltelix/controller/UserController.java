/*
 * REST endpoints under /v1/ for the signed-in user's own profile, their workspace links, workspace
 * favorites, and the deletion of workspaces and accounts. Nearly every handler runs the same steps
 * in order: it checks the rate limiter keyed by the caller's id, records activity, parses and
 * validates path or body input, then checks that the caller is the target user or holds a suitable
 * workspace role before it reads or changes entities through the injected repositories. The read
 * handlers build WorkspaceResponse trees with separate page and role queries for each workspace
 * and each member. Unexpected exceptions are sent to Sentry and turned into a 500, either ERR61 or
 * an empty array for list-typed endpoints. The two delete handlers remove dependent rows before
 * the rows they point to.
 */
package io.taltelix.controller;

import io.taltelix.model.entity.Page;
import io.taltelix.model.entity.User;
import io.taltelix.model.entity.UserWorkspaceRole;
import io.taltelix.model.entity.Workspace;
import io.taltelix.model.enums.WorkspaceRoleName;
import io.taltelix.payload.ApiResponse;
import io.taltelix.repository.InvitationRepository;
import io.taltelix.repository.PageRepository;
import io.taltelix.repository.UserRepository;
import io.taltelix.repository.UserWorkspaceRoleRepository;
import io.taltelix.repository.WorkspaceRepository;
import io.taltelix.security.CurrentUser;
import io.taltelix.security.UserPrincipal;
import io.taltelix.service.UserActivityTracker;
import io.taltelix.payload.ApiErrorResponse;
import io.taltelix.service.RateLimiter;
import io.sentry.Sentry;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Holds only the six final collaborators set by the constructor at the end of the class. Handlers
 * keep no request data in fields, so all per-request state lives in local variables and the
 * repositories.
 */
@RestController
@RequestMapping("/v1/")
public class UserController {

    /**
     * Изменить язык пользователя
     */
    @PatchMapping("users/lang")
    @PreAuthorize("hasAnyRole('USER','ADMIN')")
    public ResponseEntity<?> updateUserLanguage(@CurrentUser UserPrincipal currentUser,
                                               @RequestBody Map<String, String> request) {
        // Any exception thrown below, including from the repository, ends in the catch block. That
        // block reports it and answers 500 ERR61.
        try {
            // Checked before anything else, so a throttled call neither records activity nor
            // touches the database. The key is the caller's numeric id as text, the same key every
            // handler in this class uses.
            if (rateLimiter.isRateLimited(currentUser.getId().toString())) {
                return ResponseEntity
                    .status(429)
                    .body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
            }

            // Обновляем timestamp последней активности пользователя
            UserActivityTracker.updateLastActivity(currentUser.getId());

            // A missing key and an empty string both give 400 ERR100. No length or format check is
            // made here, so a whitespace-only value such as " " is stored. updateUser, by
            // contrast, only applies values of 2 to 5 characters.
            String newLanguage = request.get("lang");
            if (newLanguage == null || newLanguage.isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ApiErrorResponse(false, "Language is required", "ERR100"));
            }

            // The id comes from the principal, not from the request, so a caller can only change
            // their own language.
            Optional<User> userOpt = userRepository.findById(currentUser.getId());
            if (!userOpt.isPresent()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "User not found", "ERR101"));
            }

            User user = userOpt.get();
            user.setLang(newLanguage);
            userRepository.save(user);

            return ResponseEntity.ok().body(new ApiResponse(true, "Language updated successfully"));
        } catch (Exception e) {
            Sentry.captureException(e); // Отправка ошибки в Sentry
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR61"));
        }
    }


    /**
     * Mapped directly under /v1/ without a users/ segment, so a request to /v1/42/general reaches
     * this method. It returns the flat profile without workspaces, and only when the path id is
     * the caller's own id.
     */
    @GetMapping("/{userId}/general")
    @PreAuthorize("hasAnyRole('USER','ADMIN')")
    public ResponseEntity<?> getUserGeneralData(@CurrentUser UserPrincipal currentUser, @PathVariable String userId) {
        try {
            if (rateLimiter.isRateLimited(currentUser.getId().toString())) {
                return ResponseEntity
                    .status(429)
                    .body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
            }
            
            // Обновляем timestamp последней активности пользователя
            UserActivityTracker.updateLastActivity(currentUser.getId());

            // Parsed by hand rather than bound as Long, so input such as "abc" or "4.2" produces
            // this class's 400 ERR06 body instead of a framework binding error.
            Long queryUserId;
            try {
                queryUserId = Long.parseLong(userId);
            } catch (NumberFormatException e) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ApiErrorResponse(false, "Invalid user ID format", "ERR06"));
            }

            // Compares Long values, so a principal id of 42 matches the path "42". Any other id,
            // even one that exists, gets 403 ERR403.
            if (!currentUser.getId().equals(queryUserId)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "Access Denied", "ERR403"));
            }

            // After the check above, queryUserId equals the caller's id, so this loads the
            // caller's own row.
            Optional<User> userOptional = userRepository.findById(queryUserId);
            if (!userOptional.isPresent()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "User not found", "ERR07"));
            }

            User user = userOptional.get();
            // getCreatedAt().toString() throws NullPointerException if createdAt is unset, which
            // ends in 500 ERR61. A null plan is sent as "FREE" and a null language as "ru". The
            // numeric id is sent as text, while getUserId() is passed as stored.
            UserGeneralResponse userResponse = new UserGeneralResponse(
                    user.getName(),
                    user.getEmail(),
                    user.getProfilePictureUrl(),
                    user.getCreatedAt().toString(),
                    user.getId().toString(),
                    user.getActiveWorkspaceId(),
                    user.isDarkMode(),
                    user.getPlan() != null ? user.getPlan() : "FREE",
                    user.getLang() != null ? user.getLang() : "ru",
                    user.getUserId()
            );

            return ResponseEntity.ok(userResponse);
        } catch (Exception e) {
            Sentry.captureException(e); // Отправка ошибки в Sentry
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR61"));
        }
    }


    /**
     * All six collaborators are supplied once through the constructor and never reassigned.
     */
    private final UserRepository userRepository;
    private final PageRepository pageRepository;
    private final WorkspaceRepository workspaceRepository;
    private final UserWorkspaceRoleRepository userWorkspaceRoleRepository;
    private final InvitationRepository invitationRepository;
    /**
     * Each public handler calls this first, apart from getCurrentUser, which reaches it through
     * getUser, and getUser itself, which checks for a missing principal before calling it.
     */
    private final RateLimiter rateLimiter;

    @DeleteMapping("/workspaces/{workspaceId}")
    @PreAuthorize("hasAnyRole('USER','ADMIN')")
    @Transactional
    public ResponseEntity<?> deleteWorkspace(
            @PathVariable String workspaceId,
            @CurrentUser UserPrincipal currentUser) {
        try {
            if (rateLimiter.isRateLimited(currentUser.getId().toString())) {
                return ResponseEntity
                    .status(429)
                    .body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
            }

            UserActivityTracker.updateLastActivity(currentUser.getId());

            // UUID.fromString rejects malformed text with IllegalArgumentException. That case is
            // caught here and mapped to 400 ERR08 instead of the generic 500.
            UUID workspaceUUID;
            try {
                workspaceUUID = UUID.fromString(workspaceId);
            } catch (IllegalArgumentException e) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ApiErrorResponse(false, "Invalid workspace ID format", "ERR08"));
            }

            Optional<Workspace> workspaceOptional = workspaceRepository.findById(workspaceUUID);
            if (!workspaceOptional.isPresent()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "Workspace not found", "ERR09"));
            }

            Workspace workspace = workspaceOptional.get();

            // The principal is expected to have a row. If it does not, the RuntimeException falls
            // to the outer catch and the answer is 500 ERR61, not 404.
            User currentUserEntity = userRepository.findById(currentUser.getId())
                    .orElseThrow(() -> new RuntimeException("User not found"));

            // Reads the single role row for this user and workspace. No row, or any role other
            // than ROLE_OWNER or ROLE_ADMIN, yields false and a 403 ERR94 below.
            boolean isOwnerOrAdmin = userWorkspaceRoleRepository.findByUserAndWorkspace(currentUserEntity, workspace)
                    .map(role -> role.getRole() == WorkspaceRoleName.ROLE_OWNER ||
                            role.getRole() == WorkspaceRoleName.ROLE_ADMIN)
                    .orElse(false);

            if (!isOwnerOrAdmin) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "Access Denied", "ERR94"));
            }

            // Step 1: Delete all invitations related to this workspace
            invitationRepository.deleteByWorkspace(workspace);

            // Step 2: Detach users from the workspace
            for (User user : workspace.getUsers()) {
                // Each member drops the workspace from their own workspace set and is saved. This
                // way no user still lists the workspace when step 5 deletes it.
                user.getWorkspaces().remove(workspace); // Remove the workspace from user's list
                userRepository.save(user); // Save each user after updating
            }

            // Step 3: Delete roles related to the workspace users
            userWorkspaceRoleRepository.deleteByWorkspace(workspace);

            // Step 4: Remove each page from the favorites of the users who favorited it, then delete the page
            List<Page> pages = pageRepository.findByWorkspace_Id(workspace.getId());
            // Pages are fetched by workspace id. Each page is taken out of every favoriting user's
            // favorites and saved before the page itself is deleted, so no user favorite still
            // points at a removed page.
            for (Page page : pages) {
                Set<User> favoritedByUsers = page.getFavoritedBy();
                for (User user : favoritedByUsers) {
                    user.getFavorites().remove(page);
                    userRepository.save(user);  // Save to apply changes
                }
                pageRepository.delete(page);
            }

            // Step 5: Delete the workspace
            workspaceRepository.delete(workspace);

            // 204 No Content, with an empty body.
            return ResponseEntity.noContent().build();
        } catch (Exception e) {
            Sentry.captureException(e); // Отправка ошибки в Sentry
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR61"));
        }
    }


    /**
     * Partial update: only the keys present in the body are applied, then the user is saved once.
     * The recognised keys are isDarkMode, name, profilePicture.url, activeWorkspaceId and lang,
     * and any other key is ignored. An invalid activeWorkspaceId returns early, before the single
     * save call.
     */
    @PatchMapping("users/{userId}")
    @PreAuthorize("hasAnyRole('USER','ADMIN')")
    public ResponseEntity<?> updateUser(@CurrentUser UserPrincipal currentUser,
                                        @PathVariable Long userId,
                                        @RequestBody Map<String, Object> updates) {
        try {
            if (rateLimiter.isRateLimited(currentUser.getId().toString())) {
                return ResponseEntity
                    .status(429)
                    .body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
            }

            // Обновляем timestamp последней активности пользователя
            UserActivityTracker.updateLastActivity(currentUser.getId());

            // Проверяем, что текущий пользователь пытается обновить свой собственный аккаунт
            if (!currentUser.getId().equals(userId)) {
                // userId is bound as Long, so a non-numeric path is rejected during binding before
                // this method runs. A numeric id other than the caller's gets 403 ERR403.
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "Access Denied", "ERR403"));
            }

            // Находим пользователя по ID
            Optional<User> userOptional = userRepository.findById(currentUser.getId());
            if (!userOptional.isPresent()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "User not found", "ERR10"));
            }

            User user = userOptional.get();

            // Обрабатываем различные поля в теле запроса
            if (updates.containsKey("isDarkMode")) {
                // The cast expects a JSON boolean. A string such as "true" throws
                // ClassCastException and ends in 500 ERR61.
                user.setDarkMode((Boolean) updates.get("isDarkMode"));
            }
            if (updates.containsKey("name")) {
                // Any string, or an explicit null, is passed through unchanged. A number or an
                // object here throws ClassCastException and ends in the 500 branch.
                user.setName((String) updates.get("name"));
            }
            // The instanceof test means a profilePicture that is not a JSON object, such as a bare
            // string, is skipped rather than rejected. Inside the object only the presence of
            // "url" matters, so {"url": null} passes null to setProfilePictureUrl.
            if (updates.containsKey("profilePicture") && updates.get("profilePicture") instanceof Map) {
                Map<String, String> profilePicture = (Map<String, String>) updates.get("profilePicture");
                if (profilePicture.containsKey("url")) {
                    user.setProfilePictureUrl(profilePicture.get("url"));
                }
            }
            if (updates.containsKey("activeWorkspaceId")) {
                Object activeWorkspaceIdValue = updates.get("activeWorkspaceId");
                // Rejects values that are not strings, including JSON null, and rejects empty or
                // whitespace-only strings, all with 400 ERR08. As a result the active workspace
                // cannot be cleared to null through this endpoint.
                if (!(activeWorkspaceIdValue instanceof String)
                        || ((String) activeWorkspaceIdValue).isBlank()) {
                    return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                            .body(new ApiErrorResponse(false, "Invalid workspace ID format", "ERR08"));
                }

                UUID requestedWorkspaceId;
                try {
                    // The value is trimmed first, so leading or trailing spaces around an
                    // otherwise valid UUID are accepted.
                    requestedWorkspaceId = UUID.fromString(((String) activeWorkspaceIdValue).trim());
                } catch (IllegalArgumentException e) {
                    return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                            .body(new ApiErrorResponse(false, "Invalid workspace ID format", "ERR08"));
                }

                // Access here means the workspace is in the user's loaded workspace set. Roles are
                // not consulted. The match compares UUID values, so letter case in the input does
                // not matter.
                boolean hasWorkspaceAccess = user.getWorkspaces().stream()
                        .anyMatch(workspace -> requestedWorkspaceId.equals(workspace.getId()));

                if (!hasWorkspaceAccess) {
                    return ResponseEntity.status(HttpStatus.FORBIDDEN)
                            .body(new ApiErrorResponse(false, "Access Denied", "ERR94"));
                }

                // Stored as UUID.toString(), which is the lowercase canonical form, so an
                // uppercase id from the request is normalised before saving.
                user.setActiveWorkspaceId(requestedWorkspaceId.toString());
            }
            if (updates.containsKey("lang")) {
                String lang = (String) updates.get("lang");
                // A length outside 2 to 5 is ignored rather than rejected. "en" (2) and "pt-BR"
                // (5) are stored, while "e" (1) or "en-US-x" (7) leave the language unchanged. A
                // null value throws NullPointerException at length() and becomes a 500.
                if (lang.length() >= 2 && lang.length() <= 5) {
                    user.setLang(lang);
                }
            }

            userRepository.save(user); // Сохраняем обновленные данные пользователя

            // Success is reported with ApiErrorResponse carrying true and code "1", not with
            // ApiResponse as in updateUserLanguage.
            return ResponseEntity.ok().body(
                    new ApiErrorResponse(true, "User data updated successfully", "1"));
        } catch (Exception e) {
            Sentry.captureException(e); // Отправка ошибки в Sentry
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR61"));
        }
    }

    @GetMapping("users/me")
    @PreAuthorize("hasAnyRole('USER','ADMIN')")
    public ResponseEntity<?> getCurrentUser(@CurrentUser UserPrincipal currentUser) {
        return getUser(currentUser, "me");
    }

    /**
     * Full path is /v1/users/{userId}. The response always describes the caller, whatever id is
     * given. It nests every workspace the caller belongs to, each with its pages, members with
     * roles, favorites and the owner's plan.
     */
    @GetMapping("users/{userId}")
    @PreAuthorize("hasAnyRole('USER','ADMIN')")
    public ResponseEntity<?> getUser(@CurrentUser UserPrincipal currentUser, @PathVariable String userId) {
        try {
            // The only handler here that checks for a missing principal, or a principal without an
            // id, before using it. It answers 401 ERR401.
            if (currentUser == null || currentUser.getId() == null) {
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .body(new ApiErrorResponse(false, "Unauthorized", "ERR401"));
            }

            if (rateLimiter.isRateLimited(currentUser.getId().toString())) {
                return ResponseEntity
                    .status(429)
                    .body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
            }

            // Обновляем timestamp последней активности пользователя
            UserActivityTracker.updateLastActivity(currentUser.getId());

            // Проверяем только формат ID; данные всегда берутся для текущего пользователя
            Long queryUserId;
            try {
                // "me" in any letter case, such as "ME", maps to the caller's id. Any other value
                // must pass Long.parseLong, so "42" is accepted while "abc" or "4.2" gives 400
                // ERR11.
                queryUserId = "me".equalsIgnoreCase(userId) ? currentUser.getId() : Long.parseLong(userId);
            } catch (NumberFormatException e) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ApiErrorResponse(false, "Invalid user ID format", "ERR11"));
            }

            Optional<User> userOptional = userRepository.findById(currentUser.getId());
            if (!userOptional.isPresent()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "User not found", "ERR12"));
            }

            User user = userOptional.get();

            // Создаем список рабочих пространств пользователя с информацией о страницах и участниках
            Set<WorkspaceResponse> workspaces = workspaceRepository.findByUserId(user.getId()).stream()
                    .sorted(Comparator.comparing(Workspace::getCreatedAt)) // Сортировка по дате создания
                    .map(workspace -> {
                        // Получаем все страницы, связанные с текущим рабочим пространством
                        List<Page> pages = pageRepository.findByWorkspace_Id(workspace.getId());

                        // Создаем список ответов на страницы
                        List<WorkspaceResponse.PageResponse> pageResponses = pages.stream()
                                .map(page -> {
                                    // Проверяем наличие parentPage и инициализируем parentPageId
                                    UUID parentPageId = page.getParentPage() != null ? page.getParentPage().getId() : null;

                                    // Arguments are positional and must follow the PageResponse
                                    // constructor order. parentPageId is null for top-level pages.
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
                                            parentPageId, // Передаем идентификатор родительской страницы, если он существует
                                            page.isPublic(),
                                            page.isHasChildren()
                                    );
                                })
                                .collect(Collectors.toList());

                        // Формируем список участников рабочего пространства
                        List<WorkspaceResponse.MemberResponse> members = workspace.getUsers().stream()
                                .map(member -> {
                                    // Fetches every role row this member has in the workspace,
                                    // with one query per member. A workspace with N members
                                    // therefore issues N queries here and up to N more in the
                                    // owner search below.
                                    List<UserWorkspaceRole> roles = userWorkspaceRoleRepository
                                            .findAllByUserAndWorkspace(member, workspace);
                                    // Several roles are joined with a comma, for example
                                    // "ROLE_OWNER, ROLE_ADMIN". A member with no role row gets an
                                    // empty string, while the two list endpoints below substitute
                                    // a default name instead.
                                    String roleName = roles.stream()
                                            .map(UserWorkspaceRole::getRole)
                                            .map(Enum::name)
                                            .collect(Collectors.joining(", ")); // собираем все роли

                                    // The member is identified only by numeric id as text,
                                    // together with the joined role string.
                                    return new WorkspaceResponse.MemberResponse(member.getId().toString(), roleName);
                                })
                                .collect(Collectors.toList());

                        // Собираем избранные страницы пользователя
                        List<String> favoritePageIds = user.getFavorites().stream()
                                .map(Page::getId)
                                .map(UUID::toString)
                                .collect(Collectors.toList());

                        // Takes the plan of the first member found holding ROLE_OWNER, in the
                        // iteration order of workspace.getUsers(). No owner gives "FREE". If the
                        // owner's plan is null, findFirst throws NullPointerException and the
                        // request ends in 500 ERR61.
                        String ownerPlan = workspace.getUsers().stream()
                                .filter(u -> userWorkspaceRoleRepository.findAllByUserAndWorkspace(u, workspace).stream()
                                        .anyMatch(role -> role.getRole() == WorkspaceRoleName.ROLE_OWNER))
                                .map(User::getPlan)
                                .findFirst()
                                .orElse("FREE");

                        // favoritePageIds comes from the caller's own favorites across all
                        // workspaces, so every WorkspaceResponse in this set carries the same
                        // list. The list endpoints below send workspace.getFavorites() instead.
                        // Results are gathered into a LinkedHashSet, which keeps the oldest-first
                        // order from the sort.
                        return new WorkspaceResponse(
                                workspace.getId().toString(),
                                workspace.getName(),
                                workspace.getIcon(),
                                members,
                                pageResponses,
                                workspace.getCreatedAt(),  // передаем время создания рабочего пространства
                                favoritePageIds,
                                workspace.getAvatarUrl(),
                                ownerPlan,
                                workspace.isPublic()
                        );
                    })
                    .collect(Collectors.toCollection(LinkedHashSet::new));

            // Kept apart from the outer try so that a date failure gets its own error code.
            String formattedDate;
            try {
                // The stored createdAt is placed in the server's default zone and then printed by
                // ISO_INSTANT as a UTC instant ending in Z.
                formattedDate = user.getCreatedAt()
                        .atZone(ZoneId.systemDefault())
                        .format(DateTimeFormatter.ISO_INSTANT);
            } catch (Exception e) {
                // Any failure here, including a null createdAt, returns 500 ERR13 instead of ERR61
                // and is not sent to Sentry.
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                        .body(new ApiErrorResponse(false, "Error formatting date", "ERR13"));
            }

            // Формируем ответ с данными пользователя
            UserResponse userResponse = new UserResponse(
                    user.getName(),
                    user.getEmail(),
                    user.isDarkMode(),
                    new ProfilePicture(user.getProfilePictureUrl()),
                    workspaces,  // включаем список рабочих пространств с членами, страницами и временем создания
                    formattedDate,
                    user.getId().toString(),
                    user.getActiveWorkspaceId(),
                    user.getPlan() != null ? user.getPlan() : "FREE", // дефолтное значение "FREE", если plan равен null
                    user.getLang() != null ? user.getLang() : "ru", // дефолтное значение "ru", если lang равен null
                    user.getUserId()
            );

            // Plan and language fall back to "FREE" and "ru" as in getUserGeneralData, but here
            // the date is ISO-formatted and the workspaces are nested.
            return ResponseEntity.ok(userResponse);
        } catch (Exception e) {
            Sentry.captureException(e); // Отправка ошибки в Sentry
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR61"));
        }
    }

    /**
     * Full path is /v1/users/workspaces-access. The return type is a list, so throttling and
     * errors both send an empty JSON array, with status 429 or 500, rather than an
     * ApiErrorResponse.
     */
    @GetMapping("users/workspaces-access")
    @PreAuthorize("hasAnyRole('USER', 'ADMIN')")
    public ResponseEntity<List<WorkspaceResponse>> getUserWorkspaces(@CurrentUser UserPrincipal currentUser) {
        // Unlike getUser, a null principal is not checked, so it would throw at getId() and land
        // in the 500 branch with an empty array.
        try {
            if (rateLimiter.isRateLimited(currentUser.getId().toString())) {
                return ResponseEntity
                    .status(429)
                    .body(Collections.emptyList());
            }

            // Обновляем timestamp последней активности пользователя
            UserActivityTracker.updateLastActivity(currentUser.getId());

            // Retrieve workspaces related to the current user
            Set<Workspace> workspacesSet = workspaceRepository.findByUserId(currentUser.getId());

            // Convert Set to List and sort by createdAt
            List<Workspace> workspacesList = new ArrayList<>(workspacesSet);
            // The repository returns a Set, so the list copy is sorted by createdAt to give
            // oldest-first order.
            workspacesList.sort(Comparator.comparing(Workspace::getCreatedAt));

            // Each workspace costs one page query plus two role queries per member: one for the
            // member list and one for the owner search.
            List<WorkspaceResponse> workspaceResponses = workspacesList.stream()
                    .map(workspace -> {
                        // Fetch all pages related to the current workspace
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

                        // Get the roles for users in the workspace
                        List<WorkspaceResponse.MemberResponse> members = workspace.getUsers().stream()
                                .map(member -> {
                                    // Uses the single-row role lookup. A member without a role row
                                    // is reported as "ROLE_PARTICIPANT".
                                    String role = userWorkspaceRoleRepository.findByUserAndWorkspace(member, workspace)
                                            .map(UserWorkspaceRole::getRole)
                                            .map(Enum::name)
                                            .orElse("ROLE_PARTICIPANT"); // Default role if not found

                                    return new WorkspaceResponse.MemberResponse(member.getId().toString(), role);
                                })
                                .collect(Collectors.toList());

                        // Plan of the first member whose role is ROLE_OWNER, or "FREE" when none
                        // is found.
                        String ownerPlan = workspace.getUsers().stream()
                                .filter(u -> userWorkspaceRoleRepository.findByUserAndWorkspace(u, workspace)
                                        .map(role -> role.getRole() == WorkspaceRoleName.ROLE_OWNER)
                                        .orElse(false))
                                .map(User::getPlan)
                                .findFirst()
                                .orElse("FREE");

                        // Favorites here are the page id strings stored on the workspace itself,
                        // the same list that the favorites endpoints read and extend.
                        return new WorkspaceResponse(
                                workspace.getId().toString(),
                                workspace.getName(),
                                workspace.getIcon(),
                                members,
                                pageResponses,
                                workspace.getCreatedAt(),
                                workspace.getFavorites(),
                                workspace.getAvatarUrl(),
                                ownerPlan,
                                workspace.isPublic()
                        );
                    })
                    .collect(Collectors.toList());

            return ResponseEntity.ok(workspaceResponses);
        } catch (Exception e) {
            Sentry.captureException(e); // Отправка ошибки в Sentry
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Collections.emptyList());
        }
    }

    /**
     * Overload at /v1/{userId}/workspaces. Its body shape matches the list above, but access is
     * limited to the caller's own id, the order is not sorted, and members without a role show
     * "UNKNOWN".
     */
    @GetMapping("/{userId}/workspaces")
    @PreAuthorize("hasAnyRole('USER', 'ADMIN')")
    public ResponseEntity<List<WorkspaceResponse>> getUserWorkspaces(
            @CurrentUser UserPrincipal currentUser,
            @PathVariable Long userId) {
        try {
            if (rateLimiter.isRateLimited(currentUser.getId().toString())) {
                return ResponseEntity
                    .status(429)
                    .body(Collections.emptyList());
            }

            // Обновляем timestamp последней активности пользователя
            UserActivityTracker.updateLastActivity(currentUser.getId());

            // 403 with an empty array when the path id is not the caller's. userId is bound as
            // Long, so a non-numeric path fails during binding before this point.
            if (!currentUser.getId().equals(userId)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(Collections.emptyList());
            }

            // userId equals the caller's id here, so this is the same lookup the
            // /users/workspaces-access handler makes.
            Set<Workspace> workspacesSet = workspaceRepository.findByUserId(userId);

            // No workspaces yields 404 with [] rather than 200 with []. The message goes to
            // standard output only, not to Sentry.
            if (workspacesSet == null || workspacesSet.isEmpty()) {
                System.out.println("No workspaces found for user with ID: " + userId);
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(Collections.emptyList());
            }

            // Output order follows the Set's iteration order, because there is no createdAt sort
            // here.
            List<WorkspaceResponse> responses = workspacesSet.stream()
                    .map(workspace -> {
                        // One page query per workspace, as in the other list builders.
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

                        // The variable is named user, but it is each member of the workspace and
                        // not necessarily the caller.
                        List<WorkspaceResponse.MemberResponse> members = workspace.getUsers().stream()
                                .map(user -> {
                                    // A member with no role row is reported with the literal
                                    // "UNKNOWN".
                                    Optional<UserWorkspaceRole> role = userWorkspaceRoleRepository.findByUserAndWorkspace(user, workspace);
                                    return new WorkspaceResponse.MemberResponse(
                                            user.getId().toString(),
                                            role.map(UserWorkspaceRole::getRole).map(Enum::name).orElse("UNKNOWN")
                                    );
                                })
                                .collect(Collectors.toList());

                        // Kept as an Optional and defaulted to "FREE" when the response is built.
                        // An owner with a null plan would make findFirst throw and lead to a 500.
                        Optional<String> ownerPlan = workspace.getUsers().stream()
                                .filter(user -> {
                                    Optional<UserWorkspaceRole> role = userWorkspaceRoleRepository.findByUserAndWorkspace(user, workspace);
                                    return role.map(r -> r.getRole() == WorkspaceRoleName.ROLE_OWNER).orElse(false);
                                })
                                .map(User::getPlan)
                                .findFirst();

                        return new WorkspaceResponse(
                                workspace.getId().toString(),
                                workspace.getName(),
                                workspace.getIcon(),
                                members,
                                pageResponses,
                                workspace.getCreatedAt(),
                                workspace.getFavorites(),
                                workspace.getAvatarUrl(),
                                ownerPlan.orElse("FREE"),
                                workspace.isPublic()
                        );
                    })
                    .collect(Collectors.toList());

            return ResponseEntity.ok(responses);
        } catch (Exception e) {
            Sentry.captureException(e); // Отправка ошибки в Sentry
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Collections.emptyList());
        }
    }

    /**
     * Full path is /v1/workspaces-access/{workspaceId}/favorites. It returns the workspace's
     * favorite page ids as a plain JSON array of strings, but only to a caller linked to that
     * workspace.
     */
    @GetMapping("/workspaces-access/{workspaceId}/favorites")
    @PreAuthorize("hasAnyRole('USER', 'ADMIN')")
    public ResponseEntity<?> getFavoritesByWorkspaceId(@CurrentUser UserPrincipal currentUser,
                                                       @PathVariable String workspaceId) {
        try {
            if (rateLimiter.isRateLimited(currentUser.getId().toString())) {
                return ResponseEntity
                    .status(429)
                    .body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
            }

            // Обновляем timestamp последней активности пользователя
            UserActivityTracker.updateLastActivity(currentUser.getId());

            // A malformed workspaceId makes UUID.fromString throw here, outside any local catch.
            // It therefore ends as 500 ERR61, not 400 as in deleteWorkspace. A non-member gets 403
            // ERR14.
            if (!workspaceRepository.existsByIdAndUserId(UUID.fromString(workspaceId), currentUser.getId())) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "Permission denied", "ERR14"));
            }
            // The id is parsed and queried a second time. If findById finds nothing, the body is
            // an empty array instead of an error.
            List<String> favorites = workspaceRepository.findById(UUID.fromString(workspaceId))
                    .map(Workspace::getFavorites)
                    .orElse(new ArrayList<>());
            return ResponseEntity.ok(favorites);
        } catch (Exception e) {
            Sentry.captureException(e); // Отправка ошибки в Sentry
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR61"));
        }
    }

    /**
     * Appends pageId as a raw string to the workspace's favorites list. Nothing checks that the
     * string is a UUID or names an existing page in this workspace.
     */
    @PostMapping("/workspaces-access/{workspaceId}/favorites/{pageId}")
    @PreAuthorize("hasAnyRole('USER', 'ADMIN')")
    public ResponseEntity<?> addPageToFavorites(@CurrentUser UserPrincipal currentUser,
                                                @PathVariable String workspaceId,
                                                @PathVariable String pageId) {
        try {
            if (rateLimiter.isRateLimited(currentUser.getId().toString())) {
                return ResponseEntity
                    .status(429)
                    .body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
            }

            // Обновляем timestamp последней активности пользователя
            UserActivityTracker.updateLastActivity(currentUser.getId());

            // findByIdAndUserId both loads the workspace and checks membership, so a missing
            // workspace and a non-member caller both get 404 ERR16. A malformed workspaceId throws
            // and becomes 500 ERR61.
            return workspaceRepository.findByIdAndUserId(UUID.fromString(workspaceId), currentUser.getId())
                    .map(workspace -> {
                        // Duplicates are detected by exact string match, so the same id in
                        // different letter case would be stored twice. A repeat of the identical
                        // string gets 400 ERR15.
                        if (!workspace.getFavorites().contains(pageId)) {
                            workspace.getFavorites().add(pageId);
                            workspaceRepository.save(workspace);
                            // 200 with an empty body once the list is saved.
                            return ResponseEntity.ok().build();
                        } else {
                            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                                    .body(new ApiErrorResponse(false, "Page already in favorites", "ERR15"));
                        }
                    })
                    .orElse(ResponseEntity.status(HttpStatus.NOT_FOUND)
                            .body(new ApiErrorResponse(false, "Workspace not found", "ERR16")));
        } catch (Exception e) {
            Sentry.captureException(e); // Отправка ошибки в Sentry
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR61"));
        }
    }

    /**
     * Full path is /v1/users/workspaces-access/{workspaceId}. It links an existing workspace into
     * the caller's workspace set, which other handlers use as the membership test.
     */
    @PostMapping("users/workspaces-access/{workspaceId}")
    @PreAuthorize("hasAnyRole('USER', 'ADMIN')")
    public ResponseEntity<?> addWorkspaceToUser(@CurrentUser UserPrincipal currentUser,
                                                @PathVariable String workspaceId) {
        try {
            if (rateLimiter.isRateLimited(currentUser.getId().toString())) {
                return ResponseEntity
                    .status(429)
                    .body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
            }

            // Обновляем timestamp последней активности пользователя
            UserActivityTracker.updateLastActivity(currentUser.getId());

            // A missing user, a missing workspace or a malformed id all throw here and end as 500
            // ERR61, not 404 or 400.
            User user = userRepository.findById(currentUser.getId())
                    .orElseThrow(() -> new RuntimeException("User not found"));
            Workspace workspace = workspaceRepository.findById(UUID.fromString(workspaceId))
                    .orElseThrow(() -> new RuntimeException("Workspace not found"));

            // Only a user holding a role in the workspace (invited or assigned) may add it
            if (userWorkspaceRoleRepository.findByUserAndWorkspace(user, workspace).isEmpty()) {
                // The role row must exist before the link. Having a link alone does not grant a
                // role.
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "Access Denied", "ERR94"));
            }

            // contains relies on Workspace equality. A workspace that is already linked gets 400
            // ERR17 and nothing is saved.
            if (!user.getWorkspaces().contains(workspace)) {
                user.getWorkspaces().add(workspace);
                userRepository.save(user);
                return ResponseEntity.ok().build();
            } else {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ApiErrorResponse(false, "Workspace already associated with the user", "ERR17"));
            }
        } catch (Exception e) {
            Sentry.captureException(e); // Отправка ошибки в Sentry
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR61"));
        }
    }

    @Transactional
    @DeleteMapping("users/{userId}")
    @PreAuthorize("hasAnyRole('USER','ADMIN')")
    public ResponseEntity<?> deleteUser(@PathVariable Long userId, @CurrentUser UserPrincipal currentUser) {
        try {
            if (rateLimiter.isRateLimited(currentUser.getId().toString())) {
                return ResponseEntity
                    .status(429)
                    .body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
            }

            // Обновляем timestamp последней активности пользователя
            UserActivityTracker.updateLastActivity(currentUser.getId());

            // Проверяем, что текущий пользователь пытается удалить свой собственный аккаунт
            if (!currentUser.getId().equals(userId)) {
                // Only the caller's own id is accepted. Any other numeric id gets 403 ERR18.
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "Access Denied", "ERR18"));
            }

            Optional<User> userOptional = userRepository.findById(userId);

            if (!userOptional.isPresent()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "User not found", "ERR19"));
            }

            User user = userOptional.get();

            // Рабочие пространства, которыми владеет пользователь (до удаления его ролей)
            Set<UUID> ownedWorkspaceIds = userWorkspaceRoleRepository.findByUser(user).stream()
                    .filter(role -> role.getRole() == WorkspaceRoleName.ROLE_OWNER)
                    .map(role -> role.getWorkspace().getId())
                    .collect(Collectors.toSet());

            // Удаляем записи в таблице user_workspace_roles, чтобы избежать нарушения внешнего ключа
            userWorkspaceRoleRepository.deleteByUserId(userId);

            // Удаляем рабочие пространства, которыми владеет пользователь, и связанные данные;
            // из чужих рабочих пространств пользователь лишь выходит
            for (Workspace workspace : new ArrayList<>(user.getWorkspaces())) {
                // Workspaces where this user holds no ROLE_OWNER row are skipped. The loop walks a
                // copy because the member loop below may remove entries from this same user's
                // workspace set.
                if (!ownedWorkspaceIds.contains(workspace.getId())) {
                    continue;
                }
                // Invitations go first, as in deleteWorkspace, before the workspace row they refer
                // to is removed.
                invitationRepository.deleteByWorkspace(workspace);

                // Отвязываем всех участников (и самого пользователя) и удаляем их роли в рабочем пространстве
                for (User member : workspace.getUsers()) {
                    member.getWorkspaces().remove(workspace);
                    userRepository.save(member);
                }
                // Clears the role rows of every member, not just the departing user's, whose rows
                // are already gone.
                userWorkspaceRoleRepository.deleteByWorkspace(workspace);

                // Удаляем все страницы, связанные с рабочим пространством, включая вложенные страницы
                List<Page> pages = pageRepository.findByWorkspace_Id(workspace.getId());
                for (Page page : pages) {
                    // Each page's subtree is deleted depth-first. A page that was already removed
                    // as the child of an earlier page is still in this list, and the existsById
                    // guard in deletePageWithChildren skips it.
                    deletePageWithChildren(page.getId());
                }

                // Удаляем само рабочее пространство
                workspaceRepository.delete(workspace);
            }

            // Удаляем пользователя
            userRepository.delete(user);

            // 204 No Content once every owned workspace and the user are deleted.
            return ResponseEntity.noContent().build();
        } catch (Exception e) {
            Sentry.captureException(e); // Отправка ошибки в Sentry
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR61"));
        }
    }

    /**
     * Post-order recursive delete: all descendants of pageId are removed before pageId itself, so
     * no child still references a deleted parent. For A with child B, which has child C, the
     * deletions run C, then B, then A. The recursion depth equals the depth of the page tree.
     */
    private void deletePageWithChildren(UUID pageId) {
        List<Page> childPages = pageRepository.findByParentPage_Id(pageId);
        for (Page childPage : childPages) {
            deletePageWithChildren(childPage.getId());
        }
        // The guard makes a repeated call harmless. An id already deleted as someone's child
        // simply skips deleteById.
        if (pageRepository.existsById(pageId)) {
            pageRepository.deleteById(pageId);
        }
    }

    /**
     * Constructor injection: Spring supplies all six beans, and this constructor stores them
     * without any null checks.
     */
    public UserController(final UserRepository userRepository, final PageRepository pageRepository, final WorkspaceRepository workspaceRepository, final UserWorkspaceRoleRepository userWorkspaceRoleRepository, final InvitationRepository invitationRepository, final RateLimiter rateLimiter) {
        this.userRepository = userRepository;
        this.pageRepository = pageRepository;
        this.workspaceRepository = workspaceRepository;
        this.userWorkspaceRoleRepository = userWorkspaceRoleRepository;
        this.invitationRepository = invitationRepository;
        this.rateLimiter = rateLimiter;
    }
}
