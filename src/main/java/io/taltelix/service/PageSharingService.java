/*
 * Manages who can use a page: searching users to share with, granting, changing and revoking
 * per-user roles, listing effective members, and letting a user leave a shared page. Role-changing
 * operations first check that the actor can manage the page, then load it, refuse archived pages
 * and refuse to target the workspace owner before writing roles through PagePermissionService.
 * When access also comes from inheritance, revoking or leaving stores a NONE row for that user and
 * page, so the local row overrides the inherited grant. Each public method is transactional, and
 * failures surface as PageSharingException with an HTTP status and error code,
 * NoSuchElementException or ArchivedPageOperationException.
 */
package io.taltelix.service;

import io.taltelix.exception.ApiOperationException;
import io.taltelix.exception.ArchivedPageOperationException;
import io.taltelix.model.entity.Page;
import io.taltelix.model.entity.User;
import io.taltelix.model.entity.UserPageRole;
import io.taltelix.model.enums.PageAccess;
import io.taltelix.payload.GrantRoleRequest;
import io.taltelix.payload.ShareSearchUserDto;
import io.taltelix.payload.UpdateRoleRequest;
import io.taltelix.payload.page.PageMemberDto;
import io.taltelix.repository.PageRepository;
import io.taltelix.repository.UserPageRoleRepository;
import io.taltelix.repository.UserPageShortcutRepository;
import io.taltelix.repository.UserRepository;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stateless context: all methods take actorId explicitly.
 */
@Service
@RequiredArgsConstructor
public class PageSharingService {

    private final PageRepository pageRepository;
    private final UserRepository userRepository;
    private final UserPageRoleRepository userPageRoleRepository;
    private final UserPageShortcutRepository userPageShortcutRepository;
    private final PageAccessService pageAccessService;
    private final PageOwnerService pageOwnerService;
    private final PageMembersService pageMembersService;
    private final PagePermissionService pagePermissionService;
    private final PageArchiveService pageArchiveService;

    /**
     * Upper bound on search results per request; a requested limit of 500 is cut to 50, and a
     * limit of 0 or less becomes 1.
     */
    private static final int MAX_SEARCH_PAGE_SIZE = 50;

    @Transactional(readOnly = true)
    public List<ShareSearchUserDto> searchUsers(UUID pageId, String query, int offset, int limit, Long actorId) {
        // The permission check runs before the blank-query shortcut, so an actor who cannot manage
        // the page gets 403 even for an empty query.
        assertCanManage(pageId, actorId);
        String q = query == null ? "" : query.trim();
        if (q.isEmpty()) return Collections.emptyList();

        // PageRequest.of takes a page index, not a row offset, so offset 2 with limit 20 returns
        // rows 40 to 59 of the sorted result.
        int safeOffset = Math.max(0, offset);
        int size = Math.min(MAX_SEARCH_PAGE_SIZE, Math.max(1, limit));
        PageRequest pageNameAsc = PageRequest.of(safeOffset, size, Sort.by("name").ascending());
        PageRequest pageEmailAsc = PageRequest.of(safeOffset, size, Sort.by("email").ascending());

        // Relies on at most one role row per user and page; Collectors.toMap throws
        // IllegalStateException if two rows share a user id.
        Map<Long,String> directRoleByUser = userPageRoleRepository.findAllByPage_Id(pageId).stream()
                .collect(Collectors.toMap(r -> r.getUser().getId(), r -> r.getRole().name()));

        // The workspace owner's label is forced to OWNER, replacing any direct role recorded for
        // that user.
        pageRepository.findById(pageId)
                .flatMap(p -> pageOwnerService.resolveOwner(p.getWorkspace()))
                .ifPresent(owner -> directRoleByUser.put(owner.getId(), "OWNER"));

        var users = findUsers(q, pageNameAsc, pageEmailAsc);
        // The actor never appears in their own search results; users without a row are labelled
        // NONE, as are users with an explicit NONE deny row.
        return users.stream()
                .filter(u -> !u.getId().equals(actorId))
                .map(u -> new ShareSearchUserDto(
                        u.getId(),
                        u.getName(),
                        u.getEmail(),
                        u.getProfilePictureUrl(),
                        directRoleByUser.getOrDefault(u.getId(), "NONE")
                ))
                .toList();
    }

    @Transactional
    public String grantRole(UUID pageId, GrantRoleRequest body, Long actorId) {
        assertCanManage(pageId, actorId);
        // Body validation happens only after the manage check, so an unauthorized actor gets 403
        // rather than 400.
        if (body == null || body.getUserId() == null || body.getRole() == null) {
            throw failure(HttpStatus.BAD_REQUEST, "Missing userId/role", "ERR_BODY");
        }
        // Role text is trimmed and upper-cased before matching, so " none " resolves to NONE.
        PageAccess requestedAccess = parseRole(body.getRole());

        Page page = pageRepository.findById(pageId)
                .orElseThrow(() -> failure(HttpStatus.NOT_FOUND, "Page not found", "ERR_PAGE"));
        assertNotArchived(page);

        // The owner check runs before the user lookup, so targeting the owner fails with ERR_OWNER
        // even though the owner exists.
        assertNotOwner(page, body.getUserId(), "Owner cannot be granted a role");

        var user = userRepository.findById(body.getUserId())
                .orElseThrow(() -> failure(HttpStatus.NOT_FOUND, "User not found", "ERR_USER"));

        // A constraint violation raised while writing the role is reported as 400 ERR_DB instead
        // of propagating.
        try {
            pagePermissionService.setRole(page, user, requestedAccess);
        } catch (DataIntegrityViolationException dive) {
            throw failure(HttpStatus.BAD_REQUEST, "Data integrity violation", "ERR_DB");
        }
        return "Granted " + requestedAccess;
    }

    @Transactional
    public String updateRole(UUID pageId, Long targetUserId, UpdateRoleRequest body, Long actorId) {
        assertCanManage(pageId, actorId);
        if (body == null || body.getRole() == null) {
            throw failure(HttpStatus.BAD_REQUEST, "Missing role", "ERR_BODY");
        }
        PageAccess nextAccess = parseRole(body.getRole());

        // Unlike grantRole, a missing page or user here raises NoSuchElementException rather than
        // a PageSharingException.
        var page = pageRepository.findById(pageId).orElseThrow(() -> new NoSuchElementException("Page not found"));
        assertNotArchived(page);

        var user = userRepository.findById(targetUserId).orElseThrow(() -> new NoSuchElementException("User not found"));

        assertNotOwner(page, targetUserId, "Cannot change role of owner");

        // RoleChange tells whether a new row was created; otherwise oldRole holds the role that
        // was replaced.
        PagePermissionService.RoleChange roleChange = pagePermissionService.setRole(page, user, nextAccess);
        if (roleChange.created()) {
            return "Role set: " + nextAccess + " (created direct rule)";
        } else {
            return "Role changed: " + roleChange.oldRole() + " -> " + nextAccess;
        }
    }

    @Transactional
    public String revokeRole(UUID pageId, Long targetUserId, Long actorId) {
        assertCanManage(pageId, actorId);
        var page = pageRepository.findById(pageId).orElseThrow(() -> new NoSuchElementException("Page not found"));
        assertNotArchived(page);

        var user = userRepository.findById(targetUserId).orElseThrow(() -> new NoSuchElementException("User not found"));

        assertNotOwner(page, targetUserId, "Cannot revoke owner");

        // With a direct row, revokeDirectRole decides between deleting it and turning it into
        // NONE. Without one, any remaining access must come from inheritance.
        Optional<UserPageRole> direct = userPageRoleRepository.findByUser_IdAndPage_Id(targetUserId, pageId);
        if (direct.isPresent()) {
            return revokeDirectRole(page, targetUserId);
        } else {
            PageAccess eff = pageAccessService.effectiveAccess(pageId, targetUserId);
            // A null or NONE effective access means the user has nothing to lose, reported as 404
            // ERR_NO_ACCESS.
            if (eff == null || eff == PageAccess.NONE) {
                throw failure(HttpStatus.NOT_FOUND, "No access to revoke", "ERR_NO_ACCESS");
            }
            // The bulk update returns how many rows matched; 0 means no row exists yet, so a NONE
            // row is inserted to block the inherited access.
            int updated = userPageRoleRepository.setRole(targetUserId, pageId, PageAccess.NONE);
            if (updated == 0) {
                UserPageRole denyRow = new UserPageRole();
                denyRow.setUser(user);
                denyRow.setPage(page);
                denyRow.setRole(PageAccess.NONE);
                userPageRoleRepository.save(denyRow);
            }
            // Dependent inheritance is restored before the user's shortcut to the page is removed,
            // as in revokeDirectRole.
            pagePermissionService.restoreDependentInheritance(pageId, targetUserId);
            userPageShortcutRepository.deleteByUser_IdAndPage_Id(targetUserId, pageId);
            return "Revoked inherited access via NONE";
        }
    }

    @Transactional(readOnly = true)
    public List<PageMemberDto> listMembers(UUID pageId, Long actorId) {
        // Listing members needs only view access, not manage access.
        if (!pageAccessService.canView(pageId, actorId)) {
            throw failure(HttpStatus.FORBIDDEN, "Access denied", "ERR403");
        }
        return pageMembersService.listEffectiveMembers(pageId);
    }

    @Transactional
    public void leaveSharedPage(UUID pageId, Long actorId) {
        // No manage check: the actor only removes their own rows, but archived pages are still
        // refused.
        var page = pageRepository.findById(pageId).orElseThrow(() -> new NoSuchElementException("Page not found"));
        assertNotArchived(page);

        // The direct role and the shortcut are removed first; if inheritance would still grant
        // access afterwards, a NONE row is written so the user actually loses the page.
        userPageRoleRepository.deleteByUser_IdAndPage_Id(actorId, pageId);

        userPageShortcutRepository.deleteByUser_IdAndPage_Id(actorId, pageId);

        boolean hasInherited = pageAccessService.hasInheritedAllow(pageId, actorId);
        if (hasInherited) {
            int updated = userPageRoleRepository.setRole(actorId, pageId, PageAccess.NONE);
            if (updated == 0) {
                // orElseThrow with no supplier throws NoSuchElementException if the actor no
                // longer exists.
                var user = userRepository.findById(actorId).orElseThrow();
                var denyRow = new UserPageRole();
                denyRow.setUser(user);
                denyRow.setPage(page);
                denyRow.setRole(PageAccess.NONE);
                // saveAndFlush sends the insert to the database immediately instead of waiting for
                // commit.
                userPageRoleRepository.saveAndFlush(denyRow);
            }
        }
    }

    // Helpers
    private List<User> findUsers(String q, PageRequest pageNameAsc, PageRequest pageEmailAsc) {
        // A query containing "@" is treated as an email: an exact case-insensitive match returns
        // that single user and ignores paging; otherwise a substring search sorted by email is
        // used. Other queries go to searchOrgUsers sorted by name.
        if (q.contains("@")) {
            var exact = userRepository.findByEmailIgnoreCase(q);
            if (exact.isPresent()) return List.of(exact.get());
            return userRepository.findByEmailContainingIgnoreCase(q, pageEmailAsc);
        } else {
            return userRepository.searchOrgUsers(q, pageNameAsc);
        }
    }

    private String revokeDirectRole(Page page, Long targetUserId) {
        // Only inherited access decides the outcome, because the caller has already found a direct
        // row for this user and page.
        PageAccess inherited = pageAccessService.inheritedOnly(page.getId(), targetUserId);
        if (inherited != null && inherited != PageAccess.NONE) {
            // Inheritance would still grant access, so the direct row is overwritten with NONE;
            // deleting it would let the inherited role come back.
            userPageRoleRepository.setRole(targetUserId, page.getId(), PageAccess.NONE);
            pagePermissionService.restoreDependentInheritance(page.getId(), targetUserId);
            userPageShortcutRepository.deleteByUser_IdAndPage_Id(targetUserId, page.getId());
            return "Revoked by local NONE (overrides inheritance)";
        } else {
            // With nothing inherited, deleting the row leaves the user without access.
            userPageRoleRepository.deleteByUser_IdAndPage_Id(targetUserId, page.getId());
            pagePermissionService.restoreDependentInheritance(page.getId(), targetUserId);
            userPageShortcutRepository.deleteByUser_IdAndPage_Id(targetUserId, page.getId());
            return "Revoked direct role";
        }
    }

    private void assertCanManage(UUID pageId, Long actorId) {
        if (!pageAccessService.canManage(pageId, actorId)) {
            throw failure(HttpStatus.FORBIDDEN, "Access denied", "ERR403");
        }
    }

    /**
     * When no owner can be resolved, the Optional is empty and this check never throws.
     */
    private void assertNotOwner(Page page, Long userId, String message) {
        Optional<User> owner = pageOwnerService.resolveOwner(page.getWorkspace());
        if (owner.map(User::getId).filter(userId::equals).isPresent()) {
            throw failure(HttpStatus.BAD_REQUEST, message, "ERR_OWNER");
        }
    }

    private void assertNotArchived(Page page) {
        if (pageArchiveService.isArchivedEffective(page)) {
            throw new ArchivedPageOperationException();
        }
    }

    private PageAccess parseRole(String role) {
        try {
            // Blank text becomes an empty string, which valueOf rejects, so it also yields 400
            // ERR_ROLE; callers have already rejected null.
            return PageAccess.valueOf(role.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            throw failure(HttpStatus.BAD_REQUEST, "Invalid role", "ERR_ROLE");
        }
    }

    /**
     * Only builds the exception; every caller throws it itself.
     */
    private PageSharingException failure(HttpStatus status, String message, String code) {
        return new PageSharingException(status, message, code);
    }

    /**
     * Carries the HTTP status, message and error code through ApiOperationException.
     */
    public static class PageSharingException extends ApiOperationException {
        public PageSharingException(HttpStatus status, String message, String code) {
            super(status, message, code);
        }
    }
}
