/*
 * Works out a user's PageAccess level on a page and answers the view, edit, manage and
 * create-child checks. Live access tries, in this order, the workspace owner, a direct page role,
 * the nearest ancestor role and workspace participation. For archived pages, the view and
 * archived-manage checks use a per-user snapshot keyed by page, archive scope and user. allows
 * ranks FULL above EDIT above VIEW, and NONE or null denies. The class-level read-only transaction
 * covers every public method.
 */
package io.taltelix.service;

import io.taltelix.model.entity.Page;
import io.taltelix.model.entity.PageArchiveAccess;
import io.taltelix.model.entity.User;
import io.taltelix.model.entity.UserPageRole;
import io.taltelix.model.entity.Workspace;
import io.taltelix.model.enums.PageAccess;
import io.taltelix.repository.PageArchiveAccessRepository;
import io.taltelix.repository.PageRepository;
import io.taltelix.repository.UserPageRoleRepository;
import io.taltelix.repository.UserRepository;
import io.taltelix.util.PageHierarchyTraversal;

import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Transactional(readOnly = true)
public class PageAccessService {

    private final PageRepository pageRepository;
    private final UserRepository userRepository;
    private final UserPageRoleRepository userPageRoleRepository;
    private final PageArchiveAccessRepository pageArchiveAccessRepository;
    private final WorkspaceRoleService workspaceRoleService;

    public record InheritedAccess(PageAccess access, Page sourcePage) {
    }

    /**
     * Only canView switches to the archive snapshot; canEdit and canManage use live access even on
     * an archived page.
     */
    public boolean canView(UUID pageId, Long userId) {
        Page page = findPage(pageId);
        if (page == null) return false;
        if (page.getArchiveScopeId() != null) {
            return allows(archivedSnapshotAccess(page, userId), PageAccess.VIEW);
        }
        return allows(effectiveAccessLive(page, userId), PageAccess.VIEW);
    }

    public boolean canEdit(UUID pageId, Long userId) {
        return allows(effectiveAccess(pageId, userId), PageAccess.EDIT);
    }

    public boolean canManage(UUID pageId, Long userId) {
        return allows(effectiveAccess(pageId, userId), PageAccess.FULL);
    }

    /**
     * Manage check for archived pages: uses the user's archive snapshot, not live access.
     */
    public boolean canManageArchived(UUID pageId, Long userId) {
        Page page = findPage(pageId);
        if (page == null || page.getArchiveScopeId() == null) {
            return false;
        }
        return allows(archivedSnapshotAccess(page, userId), PageAccess.FULL);
    }

    /**
     * Snapshot access for archived pages only; null if the page is not archived or the user has no snapshot.
     */
    public PageAccess effectiveAccessArchived(UUID pageId, Long userId) {
        Page page = findPage(pageId);
        if (page == null || page.getArchiveScopeId() == null) {
            return null;
        }
        return archivedSnapshotAccess(page, userId);
    }

    public PageAccess effectiveAccess(UUID pageId, Long userId) {
        return effectiveAccessLive(pageId, userId);
    }

    public PageAccess effectiveAccessLive(UUID pageId, Long userId) {
        return effectiveAccessLive(findPage(pageId), userId);
    }

    /**
     * Live access: workspace owner, then direct role, then nearest ancestor role, then workspace participant.
     */
    public PageAccess effectiveAccessLive(Page page, Long userId) {
        if (page == null) return null;
        Workspace workspace = page.getWorkspace();
        User user = findUser(userId);

        // The owner check comes before any role lookup, so an owner gets FULL even if a role row
        // stores VIEW or NONE.
        if (user != null && workspace != null && workspaceRoleService.isOwner(user, workspace)) {
            return PageAccess.FULL;
        }

        // A direct role is returned as stored, NONE included, and this ends the search, so a NONE
        // row denies access even when an ancestor grants more.
        Optional<UserPageRole> directRole = userPageRoleRepository.findByUser_IdAndPage_Id(userId, page.getId());
        if (directRole.isPresent()) {
            return directRole.get().getRole();
        }

        // The search starts at the parent and returns the first role found along the lineage.
        for (Page current : PageHierarchyTraversal.lineageFrom(page.getParentPage())) {
            Optional<UserPageRole> ancestorRole = userPageRoleRepository.findByUser_IdAndPage_Id(userId, current.getId());
            if (ancestorRole.isPresent()) {
                return ancestorRole.get().getRole();
            }
        }

        // Participants get EDIT only when no role row exists on the page or any ancestor.
        if (user != null && workspace != null && workspaceRoleService.isParticipant(user, workspace)) {
            return PageAccess.EDIT;
        }

        return null;
    }


    public PageAccess inheritedOnly(UUID pageId, Long userId) {
        // Ignores any role on the page itself and reports only what comes from ancestors, the
        // workspace or public visibility.
        InheritedAccess inherited = inheritedAccess(findPage(pageId), userId);
        return inherited == null ? null : inherited.access();
    }

    /**
     * Takes an already-loaded {@link Page} to avoid loading it again.
     */
    public InheritedAccess inheritedAccess(Page page, Long userId) {
        if (page == null) return null;

        // Unlike live access, ancestor roles are checked before ownership, so an owner who has an
        // ancestor role row gets that row's role here.
        for (Page current : PageHierarchyTraversal.lineageFrom(page.getParentPage())) {
            Optional<UserPageRole> role = userPageRoleRepository.findByUser_IdAndPage_Id(userId, current.getId());
            if (role.isPresent()) {
                UserPageRole ancestorRole = role.get();
                // The role's recorded inheritance source wins; without one, the ancestor where the
                // role was found is reported as the source.
                Page canonicalSource = ancestorRole.getInheritanceSourcePage() != null
                        ? ancestorRole.getInheritanceSourcePage()
                        : current;
                return new InheritedAccess(ancestorRole.getRole(), canonicalSource);
            }
        }

        User user = findUser(userId);
        Workspace workspace = page.getWorkspace();
        if (user != null && workspace != null) {
            if (workspaceRoleService.isOwner(user, workspace)) {
                // Workspace-derived and public grants have no source page, so the source is null.
                return new InheritedAccess(PageAccess.FULL, null);
            }
            if (workspaceRoleService.isParticipant(user, workspace)) {
                return new InheritedAccess(PageAccess.EDIT, null);
            }
        }

        // Public visibility grants VIEW only in this inherited computation; effectiveAccessLive
        // never checks isPublic.
        if (page.isPublic()) {
            return new InheritedAccess(PageAccess.VIEW, null);
        }
        return null;
    }

    public boolean hasInheritedAllow(UUID pageId, Long userId) {
        PageAccess inherited = inheritedOnly(pageId, userId);
        // An inherited NONE counts as no allow, as does no inherited access at all.
        return inherited != null && inherited != PageAccess.NONE;
    }

    public boolean canCreateChild(UUID parentPageId, Long userId) {
        PageAccess access = effectiveAccess(parentPageId, userId);
        // Creating a child requires EDIT or FULL on the parent; VIEW, NONE and null all refuse.
        return access == PageAccess.EDIT || access == PageAccess.FULL;
    }

    private Page findPage(UUID pageId) {
        return pageRepository.findById(pageId).orElse(null);
    }

    private User findUser(Long userId) {
        return userRepository.findById(userId).orElse(null);
    }

    private PageAccess archivedSnapshotAccess(Page page, Long userId) {
        // The lookup uses the page's current archive scope, so a user with no snapshot row gets
        // null, which allows treats as denied.
        PageArchiveAccess snapshot = pageArchiveAccessRepository
                .findByPage_IdAndArchiveScopeIdAndUser_Id(page.getId(), page.getArchiveScopeId(), userId)
                .orElse(null);
        return snapshot != null ? snapshot.getAccessLevel() : null;
    }

    private boolean allows(PageAccess actual, PageAccess required) {
        // Examples: allows(EDIT, FULL) is false, allows(EDIT, VIEW) is true, and allows(VIEW,
        // EDIT) is false.
        if (actual == null || actual == PageAccess.NONE) {
            return false;
        }
        return switch (actual) {
            case FULL -> true;
            case EDIT -> required == PageAccess.EDIT || required == PageAccess.VIEW;
            case VIEW -> required == PageAccess.VIEW;
            case NONE -> false;
        };
    }
}
