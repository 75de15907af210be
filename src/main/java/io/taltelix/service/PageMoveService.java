/*
 * Moves pages within one workspace's hierarchy and soft-deletes a page subtree into the acting
 * user's workspace. movePage locks the workspace, checks the page and the target parent, renumbers
 * the destination siblings, then either resets the moved root to inherited permissions or detaches
 * the subtree's inherited adjustments. softDeleteAsFullUser moves the subtree into the actor's
 * workspace, removes other users' roles, shortcuts and favorites, marks the pages deleted and
 * ensures the actor has a root shortcut. Both public methods are transactional and rely on
 * collectSubtreeIds, a breadth-first walk that runs one child query per visited page.
 */
package io.taltelix.service;

import io.taltelix.exception.ArchivedPageOperationException;
import io.taltelix.model.entity.Page;
import io.taltelix.model.entity.User;
import io.taltelix.model.entity.UserPageRole;
import io.taltelix.model.entity.UserPageShortcut;
import io.taltelix.model.entity.UserWorkspaceRole;
import io.taltelix.model.entity.Workspace;
import io.taltelix.model.enums.PagePermissionHandling;
import io.taltelix.model.enums.WorkspaceRoleName;
import io.taltelix.repository.PageRepository;
import io.taltelix.repository.UserPageRoleRepository;
import io.taltelix.repository.UserPageShortcutRepository;
import io.taltelix.repository.UserRepository;
import io.taltelix.repository.UserWorkspaceRoleRepository;
import io.taltelix.repository.WorkspaceRepository;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import lombok.RequiredArgsConstructor;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

@Service
@RequiredArgsConstructor
public class PageMoveService {

    private final PageRepository pageRepository;
    private final WorkspaceRepository workspaceRepository;
    private final UserRepository userRepository;
    private final UserWorkspaceRoleRepository userWorkspaceRoleRepository;
    private final WorkspaceRoleService workspaceRoleService;
    private final UserPageRoleRepository userPageRoleRepository;
    private final UserPageShortcutRepository userPageShortcutRepository;
    /**
     * Supplies every permission decision used here: canEdit, canManage, canCreateChild and
     * canView.
     */
    private final PageAccessService pageAccessService;
    private final PageArchiveService pageArchiveService;
    private final PageHierarchyLockService pageHierarchyLockService;

    @Transactional
    public void movePage(UUID pageId, UUID targetParentId, int requestedOrder,
                         PagePermissionHandling permissionHandling, Long actorUserId) {
        // Only the workspace id is read first, so the workspace lock is held before the page
        // itself is loaded and checked.
        UUID workspaceId = pageRepository.findWorkspaceId(pageId)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Page not found"));
        pageHierarchyLockService.lockWorkspace(workspaceId);

        Page page = pageRepository.findById(pageId)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Page not found"));
        assertActive(page);
        if (!pageAccessService.canEdit(pageId, actorUserId)) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "You do not have permission to modify this page");
        }

        // Null means the page becomes a top-level page of its workspace; otherwise the target is
        // fully validated and may throw.
        Page targetParent = resolveTargetParent(page, targetParentId, actorUserId);
        UUID currentParentId = page.getParentPage() == null ? null : page.getParentPage().getId();
        // Compares ids only, so reordering under the same parent leaves permissions untouched.
        boolean parentChanged = !Objects.equals(currentParentId, targetParentId);
        PagePermissionHandling effectiveHandling = permissionHandling == null
                ? PagePermissionHandling.INHERIT_PARENT
                : permissionHandling;
        // Inheriting deletes the page's direct roles, so it needs manage rights on top of edit
        // rights. A move to top level (null parent) never enters this check, even when
        // INHERIT_PARENT was requested.
        if (parentChanged
                && targetParent != null
                && effectiveHandling == PagePermissionHandling.INHERIT_PARENT
                && !pageAccessService.canManage(pageId, actorUserId)) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN,
                    "Full access is required to replace direct permissions with inherited permissions");
        }

        // Must come before reorderDestination, which picks the sibling list from the page's
        // current parent.
        page.setParentPage(targetParent);
        reorderDestination(page, requestedOrder);

        // A null permissionHandling counts as INHERIT_PARENT here. A move to top level, or any
        // other handling, takes the detach branch instead.
        if (parentChanged && targetParent != null && effectiveHandling == PagePermissionHandling.INHERIT_PARENT) {
            resetMovedRootToInheritance(page);
        } else if (parentChanged) {
            detachMovedSubtreeFromOldInheritance(page);
        }

        pageRepository.save(page);
    }

    private Page resolveTargetParent(Page page, UUID targetParentId, Long actorUserId) {
        if (targetParentId == null) {
            return null;
        }
        // The subtree check below would also reject this, because the subtree includes the root;
        // this gives a clearer message without loading the target.
        if (page.getId().equals(targetParentId)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "A page cannot be its own parent");
        }

        Page targetParent = pageRepository.findById(targetParentId)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Parent page not found"));
        assertActive(targetParent);

        // Objects.equals treats two null workspaces as equal, so pages that both lack a workspace
        // pass this check.
        UUID sourceWorkspaceId = page.getWorkspace() == null ? null : page.getWorkspace().getId();
        UUID targetWorkspaceId = targetParent.getWorkspace() == null ? null : targetParent.getWorkspace().getId();
        if (!Objects.equals(sourceWorkspaceId, targetWorkspaceId)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "Moving pages between workspaces requires an explicit workspace transfer");
        }

        // Prevents cycles: moving A under its grandchild C fails because C appears in A's subtree.
        if (collectSubtreeIds(page.getId()).contains(targetParentId)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "A page cannot be moved inside its own subtree");
        }

        if (!pageAccessService.canCreateChild(targetParentId, actorUserId)) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN,
                    "You do not have permission to add children to the target page");
        }
        return targetParent;
    }

    private void assertActive(Page page) {
        // Both the timestamp and the flag are checked, so a page with only one of them set still
        // counts as deleted.
        if (page.getDeletedAt() != null || page.isDeleted()) {
            throw new ResponseStatusException(HttpStatus.CONFLICT, "Page is deleted");
        }
        // Archived pages raise a dedicated exception type rather than a status exception.
        if (pageArchiveService.isArchivedEffective(page)) {
            throw new ArchivedPageOperationException();
        }
    }

    /**
     * Only the destination list is renumbered. Example: siblings B0, C1, D2 with requestedOrder 10
     * gives an index clamped to 3, so the result is B0 C1 D2 X3. If X was already at 0 and
     * requestedOrder is 2, the result is B0 C1 X2 D3.
     */
    private void reorderDestination(Page page, int requestedOrder) {
        if (requestedOrder < 0) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Order must not be negative");
        }
        // Top-level siblings are found by workspace, so a page without a parent needs a non-null
        // workspace here.
        List<Page> siblings = page.getParentPage() != null
                ? pageRepository.findByParentPage_Id(page.getParentPage().getId())
                : pageRepository.findByWorkspace_IdAndParentPageIsNull(page.getWorkspace().getId());
        // The page is filtered out first so it is not counted twice when it already sits under
        // this parent. The sort is stable, so equal order values keep repository order.
        List<Page> orderedSiblings = siblings.stream()
                .filter(sibling -> !sibling.getId().equals(page.getId()))
                .sorted(Comparator.comparingInt(Page::getOrder))
                .collect(Collectors.toCollection(ArrayList::new));

        int targetOrder = Math.min(requestedOrder, orderedSiblings.size());
        orderedSiblings.add(targetOrder, page);
        for (int index = 0; index < orderedSiblings.size(); index++) {
            orderedSiblings.get(index).setOrder(index);
        }
        // The moved page is in this list, so its new order is saved here as well as in movePage.
        pageRepository.saveAll(orderedSiblings);
    }

    /**
     * Removes the moved root's direct roles and the subtree's inherited adjustments. It then
     * removes the root shortcut of any affected user who can no longer view the root.
     */
    private void resetMovedRootToInheritance(Page page) {
        Set<UUID> subtreeIds = collectSubtreeIds(page.getId());
        // The affected rules are collected before the bulk deletes, because afterwards their users
        // can no longer be found.
        List<UserPageRole> removedRules = new ArrayList<>(userPageRoleRepository.findAllByPage_Id(page.getId()));
        userPageRoleRepository.findAllByPage_IdIn(subtreeIds).stream()
                .filter(role -> !role.getPage().getId().equals(page.getId()))
                .filter(role -> role.getInheritanceSourcePage() != null)
                .forEach(removedRules::add);

        userPageRoleRepository.deleteAllByPage_IdIn(Collections.singleton(page.getId()));
        userPageRoleRepository.deleteInheritedAdjustmentsByPageIds(subtreeIds);
        // Flushing writes the pending deletes before canView re-evaluates access, so the checks
        // see the state after deletion.
        userPageRoleRepository.flush();

        // A user with several removed rules is checked more than once. Only the shortcut to the
        // moved root is removed; shortcuts to descendants stay.
        for (UserPageRole removedRule : removedRules) {
            Long userId = removedRule.getUser().getId();
            if (!pageAccessService.canView(page.getId(), userId)) {
                userPageShortcutRepository.deleteByUser_IdAndPage_Id(userId, page.getId());
            }
        }
    }

    /**
     * Unlike the inherit path, no roles are deleted directly and no shortcuts are checked.
     */
    private void detachMovedSubtreeFromOldInheritance(Page page) {
        userPageRoleRepository.detachInheritedAdjustmentsByPageIds(collectSubtreeIds(page.getId()));
    }

    /**
     * The visited set stops a repeated id from being expanded twice, so a parent-link cycle cannot
     * loop forever. The result always contains rootId, even when no page has that id.
     */
    private Set<UUID> collectSubtreeIds(UUID rootId) {
        Set<UUID> visited = new HashSet<>();
        Deque<UUID> queue = new ArrayDeque<>();
        queue.add(rootId);
        while (!queue.isEmpty()) {
            UUID id = queue.pollFirst();
            if (!visited.add(id)) continue;
            for (Page child : pageRepository.findByParentPage_Id(id)) {
                queue.addLast(child.getId());
            }
        }
        return visited;
    }

    /**
     * Checked in order: the stored active workspace id (UUID.fromString throws on a malformed
     * string), then the single workspace if the user has exactly one, then the workspace of the
     * owner role with the highest id.
     */
    private Workspace resolveUsersWorkspace(User owner) {
        String raw = owner.getActiveWorkspaceId();
        if (raw != null && !raw.isBlank()) {
            UUID wsId = UUID.fromString(raw);
            return workspaceRepository.findById(wsId)
                    .orElseThrow(() -> new IllegalArgumentException("Workspace with id " + wsId + " not found"));
        }
        if (owner.getWorkspaces() != null && owner.getWorkspaces().size() == 1) {
            return owner.getWorkspaces().iterator().next();
        }
        return userWorkspaceRoleRepository
                .findTopByUser_IdAndRoleOrderByIdDesc(owner.getId(), WorkspaceRoleName.ROLE_OWNER)
                .map(UserWorkspaceRole::getWorkspace)
                .orElseThrow(() -> new IllegalStateException("User has no workspace bound"));
    }

    private List<Page> loadPagesByIds(Set<UUID> ids) {
        // Spring Data's findAllById returns nothing for ids that have no row, so the list can be
        // shorter than the set. The returned list is unmodifiable.
        Iterable<Page> pages = pageRepository.findAllById(ids);
        return StreamSupport.stream(pages.spliterator(), false).toList();
    }

    /**
     * Every page in the subtree gets the target workspace and is made non-public. hasChildren is
     * cleared and then rebuilt from parent links inside the subtree. Example: for R, then A under
     * R, then B under A, R and A end up true and B ends up false.
     */
    private void transferSubtreeToWorkspace(UUID rootId, Workspace targetWs) {
        Set<UUID> ids = collectSubtreeIds(rootId);
        Map<UUID, Page> byId = loadPagesByIds(ids).stream()
                .collect(Collectors.toMap(Page::getId, p -> p));
        Page root = byId.get(rootId);

        for (Page p : byId.values()) {
            p.setWorkspace(targetWs);
            p.setPublic(false);
            p.setHasChildren(false);
        }

        // Cutting the root loose makes it top-level in the target workspace, and the loop below
        // then skips it.
        root.setParentPage(null);

        for (Page p : byId.values()) {
            Page par = p.getParentPage();
            // A parent outside the collected set is cut, so no page points across workspaces.
            if (par != null && !ids.contains(par.getId())) {
                p.setParentPage(null);
            } else if (par != null) {
                byId.get(par.getId()).setHasChildren(true);
            }
        }

        pageRepository.saveAll(byId.values());
    }

    /**
     * An existing deletedAt is kept, so descendants deleted earlier keep their own time; all other
     * pages share the given mark.
     */
    private void markSubtreeDeleted(UUID rootId, Date mark) {
        Set<UUID> ids = collectSubtreeIds(rootId);
        List<Page> all = loadPagesByIds(ids);

        for (Page p : all) {
            if (p.getDeletedAt() == null) {
                p.setDeletedAt(mark);
            }
            p.setDeleted(true);
            p.setPublic(false);
        }

        pageRepository.saveAll(all);
    }

    /**
     * Runs three independent passes over the same subtree ids.
     */
    private void clearSharingForSubtreeExcept(UUID rootId, Long keepUserId) {
        Set<UUID> ids = collectSubtreeIds(rootId);

        clearPageRoles(ids, keepUserId);
        clearPageShortcuts(ids, keepUserId);
        clearPageFavorites(ids, keepUserId);
    }

    /**
     * Each role is loaded and deleted one at a time, page by page. A null keepUserId matches only
     * roles whose user id is null.
     */
    private void clearPageRoles(Set<UUID> ids, Long keepUserId) {
        for (UUID pid : ids) {
            for (UserPageRole role : userPageRoleRepository.findAllByPage_Id(pid)) {
                if (!Objects.equals(role.getUser().getId(), keepUserId)) {
                    userPageRoleRepository.delete(role);
                }
            }
        }
    }

    private void clearPageShortcuts(Set<UUID> ids, Long keepUserId) {
        for (UUID pid : ids) {
            for (UserPageShortcut shortcut : userPageShortcutRepository.findAllByPage_Id(pid)) {
                if (!Objects.equals(shortcut.getUser().getId(), keepUserId)) {
                    userPageShortcutRepository.delete(shortcut);
                }
            }
        }
    }

    /**
     * A user who favorited several pages in the subtree is saved once per page.
     */
    private void clearPageFavorites(Set<UUID> ids, Long keepUserId) {
        for (UUID pid : ids) {
            for (User user : userRepository.findUsersWithFavoritePage(pid)) {
                if (!Objects.equals(user.getId(), keepUserId)) {
                    user.getFavorites().removeIf(page -> page.getId().equals(pid));
                    userRepository.save(user);
                }
            }
        }
    }

    /**
     * Creates the shortcut only if none exists for this user, page and workspace, so repeated
     * calls are idempotent. The shortcut is top-level at order 0, and orElseThrow raises
     * NoSuchElementException if any referenced row is missing.
     */
    private void ensureRootShortcut(Long userId, UUID pageId, UUID workspaceId) {
        if (userPageShortcutRepository.findByUser_IdAndPage_IdAndWorkspace_Id(userId, pageId, workspaceId).isEmpty()) {
            UserPageShortcut shortcut = new UserPageShortcut();
            shortcut.setUser(userRepository.findById(userId).orElseThrow());
            shortcut.setPage(pageRepository.findById(pageId).orElseThrow());
            shortcut.setWorkspace(workspaceRepository.findById(workspaceId).orElseThrow());
            shortcut.setParentPage(null);
            shortcut.setOrder(0);
            userPageShortcutRepository.save(shortcut);
        }
    }

    /**
     * Reports a missing page with NoSuchElementException, not a status exception like movePage.
     */
    @Transactional
    public void softDeleteAsFullUser(UUID rootPageId, Long actorUserId) {
        Page root = pageRepository.findById(rootPageId)
                .orElseThrow(() -> new NoSuchElementException("Page not found"));
        // The live page is moved first, then sharing is cleared and the pages are marked deleted.
        if (root.getDeletedAt() == null && !root.isDeleted()) {
            User actor = userRepository.findById(actorUserId).orElseThrow();
            Workspace targetWs = resolveUsersWorkspace(actor);

            transferSubtreeToWorkspace(rootPageId, targetWs);

            clearSharingForSubtreeExcept(rootPageId, actorUserId);

            // Ids are collected again after the transfer and used to remove the actor's own roles
            // on the subtree through deleteAllForUserOnPages.
            Set<UUID> ids = collectSubtreeIds(rootPageId);
            userPageRoleRepository.deleteAllForUserOnPages(actorUserId, ids);
            Date mark = new Date();

            markSubtreeDeleted(rootPageId, mark);

            ensureRootShortcut(actorUserId, rootPageId, targetWs.getId());
            return;
        }

        // Already deleted: only make sure it sits in the actor's workspace with a root shortcut
        User actor = userRepository.findById(actorUserId).orElseThrow();
        // For an already-deleted page, sharing and deletion marks are left as they are; the
        // subtree is only moved if its workspace differs from the actor's.
        Workspace targetWs = resolveUsersWorkspace(actor);

        if (root.getWorkspace() == null || !targetWs.getId().equals(root.getWorkspace().getId())) {
            transferSubtreeToWorkspace(rootPageId, targetWs);
        }
        ensureRootShortcut(actorUserId, rootPageId, targetWs.getId());
    }
}
