/*
 * Archives, restores and permanently deletes pages, keeping each page's place in the tree and who
 * can reach it consistent. Archiving a page whose parent is still live moves it to the workspace
 * root and remembers the old parent and order. Users who only reached it through that parent, and
 * who are neither workspace owner nor participant, get a direct role and a root shortcut.
 * Restoring clears the archive fields and reattaches the page if the remembered parent is live
 * again. Both operations rewrite the archive scope through PageArchiveAccessService and then
 * record one snapshot per descendant with a cascade action.
 */
package io.taltelix.service;

import io.taltelix.exception.ArchivedPageOperationException;
import io.taltelix.exception.BadRequestException;
import io.taltelix.exception.ResourceNotFoundException;
import io.taltelix.model.entity.Page;
import io.taltelix.model.entity.User;
import io.taltelix.model.entity.UserPageRole;
import io.taltelix.model.entity.UserPageShortcut;
import io.taltelix.model.entity.Workspace;
import io.taltelix.model.enums.PageAccess;
import io.taltelix.model.enums.PageVersionAction;
import io.taltelix.repository.PageArchiveQueryRepository;
import io.taltelix.repository.PageRepository;
import io.taltelix.repository.UserPageRoleRepository;
import io.taltelix.repository.UserPageShortcutRepository;
import io.taltelix.repository.UserRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

/**
 * Spring service whose dependencies arrive through the single constructor at the bottom. Every
 * public write method is transactional, so role, shortcut, parent and snapshot changes commit or
 * roll back together.
 */
@Service
public class PageArchiveService {

    private final PageRepository pageRepository;
    private final PageArchiveQueryRepository pageArchiveQueryRepository;
    private final PageHierarchyQueryService pageHierarchyQueryService;
    private final PageAccessService pageAccessService;
    private final PageWriteService pageWriteService;
    private final PageArchiveAccessService pageArchiveAccessService;
    private final PageTrashService pageTrashService;
    private final UserPageRoleRepository userPageRoleRepository;
    private final UserPageShortcutRepository userPageShortcutRepository;
    private final UserRepository userRepository;
    private final WorkspaceRoleService workspaceRoleService;

    @Transactional
    public void archive(UUID pageId, Long actorId) {
        Page page = getPage(pageId);
        assertNotDeleted(page);

        if (isArchivedEffective(page)) {
            assertCanManageArchived(pageId, actorId);
        } else {
            assertCanManage(pageId, actorId);
        }
        if (isArchivedExplicit(page)) {
            throw new ArchivedPageOperationException();
        }

        // Detaching happens only when a parent exists and is not itself effectively archived; a
        // page under an archived ancestor stays in place and keeps its order.
        boolean detachFromParent = shouldDetachFromParent(page);
        DetachedArchivePlan detachedArchivePlan = detachFromParent
                ? buildDetachedArchivePlan(page)
                : DetachedArchivePlan.empty();
        UUID detachedParentId = detachFromParent && page.getParentPage() != null
                ? page.getParentPage().getId()
                : null;
        // When detaching, the page goes after the last live root page, for example after orders 0
        // to 4 it gets 5; otherwise its order is kept.
        int detachedRootOrder = detachFromParent ? resolveNextRootOrder(page) : page.getOrder();
        // A fresh scope id per archive call, so pages archived by separate calls stay in distinct
        // scopes.
        UUID archiveScopeId = UUID.randomUUID();
        pageWriteService.mutateAndSnapshot(
                pageId,
                actorId,
                PageVersionAction.ARCHIVE,
                "Archive page",
                null, null,
                target -> {
                    target.setArchivedAt(new Date());
                    target.setArchivedBy(actorId);
                    target.setArchiveScopeId(archiveScopeId);
                    if (detachFromParent) {
                        Page currentParent = target.getParentPage();
                        // The previous parent and sibling order are stored on the page itself so
                        // restore can put it back.
                        target.setDetachedParentPageId(currentParent != null ? currentParent.getId() : null);
                        target.setDetachedParentOrder(target.getOrder());
                        target.setParentPage(null);
                        target.setOrder(detachedRootOrder);
                    }
                }
        );
        // Runs after the mutation so new roles and shortcuts point at the page as it now sits at
        // the root; the old parent's child flag is recomputed because it may have lost its last
        // live child.
        if (detachFromParent) {
            materializeDetachedAccess(pageId, page.getWorkspace(), actorId, detachedArchivePlan);
            updateParentHasChildren(detachedParentId);
        }
        pageArchiveAccessService.applyArchiveScope(pageId, archiveScopeId);

        snapshotCascadeForDescendants(
                pageId,
                actorId,
                PageVersionAction.ARCHIVE_CASCADE,
                "Cascade archive from parent page"
        );
    }

    @Transactional
    public void restore(UUID pageId, Long actorId) {
        Page page = getPage(pageId);
        assertNotDeleted(page);
        assertCanManageArchived(pageId, actorId);

        if (!isArchivedExplicit(page)) {
            throw new BadRequestException("Page is not archived explicitly");
        }

        boolean detachedArchivedChild = page.isDetachedArchivedChild();
        if (!detachedArchivedChild && hasArchivedAncestor(page)) {
            throw new ArchivedPageOperationException("Cannot restore page while parent page is archived");
        }

        UUID oldArchiveScopeId = page.getArchiveScopeId();
        // A detached page gets no scope back; a page left in place takes whatever scope it would
        // inherit from above.
        UUID replacementArchiveScopeId = detachedArchivedChild
                ? null
                : pageArchiveAccessService.resolveInheritedArchiveScope(page);
        // The remembered parent is used only if it still exists, is not trashed and is not
        // effectively archived; otherwise the restored page stays at the root.
        Page originalParent = detachedArchivedChild
                ? pageRepository.findById(page.getDetachedParentPageId())
                        .filter(parent -> parent.getDeletedAt() == null && !parent.isDeleted()
                                && !isArchivedEffective(parent))
                        .orElse(null)
                : null;

        pageWriteService.mutateAndSnapshot(
                pageId,
                actorId,
                PageVersionAction.UNARCHIVE,
                "Restore archived page",
                null, null,
                target -> {
                    target.setArchivedAt(null);
                    target.setArchivedBy(null);
                    target.setArchiveScopeId(replacementArchiveScopeId);
                    if (originalParent != null) {
                        target.setParentPage(originalParent);
                        // Falls back to the current root order when no earlier order was stored.
                        target.setOrder(Objects.requireNonNullElse(target.getDetachedParentOrder(), target.getOrder()));
                    }
                    // The detach fields are cleared even when reattachment is skipped, so a
                    // restored page never counts as a detached archived child again.
                    target.setDetachedParentPageId(null);
                    target.setDetachedParentOrder(null);
                }
        );
        if (originalParent != null) {
            updateParentHasChildren(originalParent.getId());
        }
        // Given both the old and the new scope so the access service can move descendants from one
        // to the other.
        pageArchiveAccessService.restoreArchiveScope(pageId, oldArchiveScopeId, replacementArchiveScopeId);

        snapshotCascadeForDescendants(
                pageId,
                actorId,
                PageVersionAction.UNARCHIVE_CASCADE,
                "Cascade restore from parent page"
        );
    }

    @Transactional
    public void deletePermanently(UUID pageId, Long actorId) {
        Page page = getPage(pageId);

        if (!isArchivedEffective(page)) {
            throw new BadRequestException("Page is not archived");
        }

        assertCanManageArchived(pageId, actorId);

        pageTrashService.deletePermanently(page);
    }

    public boolean isArchivedExplicit(UUID pageId) {
        return pageArchiveQueryRepository.isArchivedExplicit(pageId);
    }

    /**
     * Reads only the entity's own flag and returns false for null; inherited archiving is not
     * considered.
     */
    public boolean isArchivedExplicit(Page page) {
        return page != null && page.isArchived();
    }

    public boolean hasArchivedAncestor(UUID pageId) {
        return pageArchiveQueryRepository.hasArchivedAncestor(pageId);
    }

    /**
     * Null-safe wrapper around the repository query; a page with no id yet is treated as having no
     * archived ancestor.
     */
    public boolean hasArchivedAncestor(Page page) {
        return page != null && page.getId() != null && hasArchivedAncestor(page.getId());
    }

    public boolean isArchivedEffective(UUID pageId) {
        return pageArchiveQueryRepository.isArchivedEffective(pageId);
    }

    /**
     * True when the page or any ancestor is archived, as answered by the query repository; null or
     * unsaved pages count as not archived.
     */
    public boolean isArchivedEffective(Page page) {
        return page != null && page.getId() != null && isArchivedEffective(page.getId());
    }

    public boolean isDetachedArchivedChild(Page page) {
        return page != null && page.isDetachedArchivedChild();
    }

    private Page getPage(UUID pageId) {
        return pageRepository.findById(pageId)
                .orElseThrow(() -> new ResourceNotFoundException("Page", "id", pageId));
    }

    private void assertCanManage(UUID pageId, Long actorId) {
        if (!pageAccessService.canManage(pageId, actorId)) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "You do not have permission to archive this page");
        }
    }

    private void assertCanManageArchived(UUID pageId, Long actorId) {
        if (!pageAccessService.canManageArchived(pageId, actorId)) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "You do not have permission to manage this archived page");
        }
    }

    private void assertNotDeleted(Page page) {
        // Both the timestamp and the boolean flag are checked, so either marker alone puts the
        // page in the trash.
        if (page.getDeletedAt() != null || page.isDeleted()) {
            throw new BadRequestException("Page is in trash");
        }
    }

    /**
     * Records one version per descendant in subtree order, excluding the root, which
     * mutateAndSnapshot has already versioned. It is called after the scope change so each
     * snapshot reflects the new archive state.
     */
    private void snapshotCascadeForDescendants(UUID rootPageId,
                                               Long actorId,
                                               PageVersionAction actionType,
                                               String comment) {
        List<UUID> descendantIds = pageHierarchyQueryService.findOrderedSubtreeIds(rootPageId).stream()
                .filter(id -> !Objects.equals(id, rootPageId))
                .toList();

        for (UUID descendantId : descendantIds) {
            pageWriteService.snapshotPage(
                    descendantId,
                    actorId,
                    actionType,
                    comment,
                    null,
                    null
            );
        }
    }

    private boolean shouldDetachFromParent(Page page) {
        Page parent = page != null ? page.getParentPage() : null;
        return parent != null && !isArchivedEffective(parent);
    }

    /**
     * The highest live root order plus one, with an empty root level giving -1 + 1 = 0. Without a
     * saved workspace the page keeps its own order, or 0 if the page is null.
     */
    private int resolveNextRootOrder(Page page) {
        Workspace workspace = page != null ? page.getWorkspace() : null;
        if (workspace == null || workspace.getId() == null) {
            return page != null ? page.getOrder() : 0;
        }

        return pageRepository.findTopByWorkspace_IdAndParentPageIsNullAndDeletedAtIsNullOrderByOrderDesc(workspace.getId())
                .map(Page::getOrder)
                .orElse(-1) + 1;
    }

    /**
     * Recomputes hasChildren from live children and saves only when the flag actually changes; a
     * null id (page was at the root) is a no-op.
     */
    private void updateParentHasChildren(UUID parentId) {
        if (parentId == null) {
            return;
        }
        pageRepository.findById(parentId).ifPresent(parent -> {
            boolean hasChildren = !pageRepository.findByParentPage_IdAndDeletedAtIsNull(parentId).isEmpty();
            if (parent.isHasChildren() != hasChildren) {
                parent.setHasChildren(hasChildren);
                pageRepository.save(parent);
            }
        });
    }

    /**
     * Loads roles on the page and every ancestor in one query and resolves the nearest role per
     * user. Each of the guards yields an empty plan, which makes materializeDetachedAccess do
     * nothing.
     */
    private DetachedArchivePlan buildDetachedArchivePlan(Page page) {
        if (!hasDetachedArchiveContext(page)) {
            return DetachedArchivePlan.empty();
        }

        List<UUID> chain = collectSelfAndAncestorIds(page.getId());
        if (chain.isEmpty()) {
            return DetachedArchivePlan.empty();
        }

        List<UserPageRole> roles = userPageRoleRepository.findAllByPage_IdIn(chain);
        if (roles.isEmpty()) {
            return DetachedArchivePlan.empty();
        }

        Map<UUID, List<UserPageRole>> rolesByPageId = groupRolesByPageId(roles);
        EffectiveAccessResolution resolution = resolveEffectiveAccess(page, chain, rolesByPageId);
        Map<Long, User> usersById = loadUsersById(resolution.effectiveByUserId().keySet());

        return buildDetachedArchivePlan(page.getWorkspace(), resolution, usersById);
    }

    /**
     * Skips entirely for an empty plan or a workspace without an id. The page is reloaded to
     * reference its post-move state, and users are loaded once for both roles and shortcuts.
     */
    private void materializeDetachedAccess(UUID pageId, Workspace workspace, Long actorId, DetachedArchivePlan plan) {
        if (workspace == null || workspace.getId() == null || plan.isEmpty()) {
            return;
        }

        Page page = getPage(pageId);
        Set<Long> affectedUserIds = new HashSet<>(plan.roleByUserId().keySet());
        affectedUserIds.addAll(plan.shortcutUserIds());
        Map<Long, User> usersById = loadUsersById(affectedUserIds);

        materializeDetachedRoles(plan, usersById, page);

        List<UserPageShortcut> existingShortcuts = userPageShortcutRepository.findAllByPage_Id(pageId);
        Set<Long> existingShortcutUserIds = detachExistingShortcuts(existingShortcuts, plan.shortcutUserIds());
        // All existing shortcuts are saved back, including ones whose parent was left unchanged.
        if (!existingShortcuts.isEmpty()) {
            userPageShortcutRepository.saveAll(existingShortcuts);
        }

        createMissingShortcuts(plan.shortcutUserIds(), existingShortcutUserIds, usersById, page, workspace, actorId);
    }

    private boolean isWorkspaceOwnerOrParticipant(User user, Workspace workspace) {
        return workspace != null && user != null &&
                (workspaceRoleService.isOwner(user, workspace)
                        || workspaceRoleService.isParticipant(user, workspace));
    }

    private boolean hasDetachedArchiveContext(Page page) {
        return page != null && page.getId() != null && page.getWorkspace() != null;
    }

    /**
     * Roles whose page is missing or has no id are dropped rather than grouped under null.
     */
    private Map<UUID, List<UserPageRole>> groupRolesByPageId(List<UserPageRole> roles) {
        Map<UUID, List<UserPageRole>> rolesByPageId = new HashMap<>();
        for (UserPageRole role : roles) {
            UUID rolePageId = role.getPage() != null ? role.getPage().getId() : null;
            if (rolePageId != null) {
                rolesByPageId.computeIfAbsent(rolePageId, ignored -> new ArrayList<>()).add(role);
            }
        }
        return rolesByPageId;
    }

    /**
     * Walks the chain from the page itself up to the root, so the first role seen for a user is
     * the nearest one and wins. For example, a user with a role on the grandparent and a different
     * role on the parent ends up with the parent's role, and is not marked direct.
     */
    private EffectiveAccessResolution resolveEffectiveAccess(Page page,
                                                             List<UUID> chain,
                                                             Map<UUID, List<UserPageRole>> rolesByPageId) {
        Map<Long, PageAccess> effectiveByUserId = new HashMap<>();
        Set<Long> directRoleUserIds = new HashSet<>();

        for (UUID currentPageId : chain) {
            List<UserPageRole> currentRoles = rolesByPageId.getOrDefault(currentPageId, Collections.emptyList());
            collectEffectiveAccessForPage(page, currentPageId, currentRoles, effectiveByUserId, directRoleUserIds);
        }

        return new EffectiveAccessResolution(effectiveByUserId, directRoleUserIds);
    }

    private void collectEffectiveAccessForPage(Page page,
                                               UUID currentPageId,
                                               List<UserPageRole> roles,
                                               Map<Long, PageAccess> effectiveByUserId,
                                               Set<Long> directRoleUserIds) {
        for (UserPageRole role : roles) {
            Long userId = role.getUser() != null ? role.getUser().getId() : null;
            if (userId == null) {
                continue;
            }

            // computeIfAbsent keeps only the first role per user, including when one user has two
            // roles on the same page. The direct mark is added only inside this first-seen branch,
            // so a user counts as direct only if the nearest role is on the page itself.
            effectiveByUserId.computeIfAbsent(userId, ignored -> {
                if (Objects.equals(currentPageId, page.getId())) {
                    directRoleUserIds.add(userId);
                }
                return role.getRole();
            });
        }
    }

    /**
     * Ids with no matching user are simply absent from the map; callers treat a missing user as a
     * skip.
     */
    private Map<Long, User> loadUsersById(Set<Long> userIds) {
        Map<Long, User> usersById = new HashMap<>();
        for (User user : userRepository.findAllById(userIds)) {
            usersById.put(user.getId(), user);
        }
        return usersById;
    }

    /**
     * Every qualifying user gets a shortcut. Only those whose access came from an ancestor also
     * get a new role, since a direct role already stays on the page after the move. Role users are
     * therefore always a subset of shortcut users.
     */
    private DetachedArchivePlan buildDetachedArchivePlan(Workspace workspace,
                                                         EffectiveAccessResolution resolution,
                                                         Map<Long, User> usersById) {
        Map<Long, PageAccess> rolesToMaterialize = new HashMap<>();
        Set<Long> shortcutUserIds = new HashSet<>();

        for (Map.Entry<Long, PageAccess> entry : resolution.effectiveByUserId().entrySet()) {
            Long userId = entry.getKey();
            PageAccess effective = entry.getValue();
            User user = usersById.get(userId);
            if (!shouldMaterializeDetachedAccess(workspace, user, effective)) {
                continue;
            }

            shortcutUserIds.add(userId);
            if (!resolution.directRoleUserIds().contains(userId)) {
                rolesToMaterialize.put(userId, effective);
            }
        }

        return new DetachedArchivePlan(rolesToMaterialize, shortcutUserIds);
    }

    /**
     * Excludes missing users, no or NONE access, and workspace owners and participants; these
     * workspace members are left without a copied role or shortcut.
     */
    private boolean shouldMaterializeDetachedAccess(Workspace workspace, User user, PageAccess effective) {
        return user != null
                && effective != null
                && effective != PageAccess.NONE
                && !isWorkspaceOwnerOrParticipant(user, workspace);
    }

    /**
     * The role copies the user's resolved access onto the page itself; a user that failed to load
     * is skipped.
     */
    private void materializeDetachedRoles(DetachedArchivePlan plan,
                                          Map<Long, User> usersById,
                                          Page page) {
        for (Map.Entry<Long, PageAccess> entry : plan.roleByUserId().entrySet()) {
            User user = usersById.get(entry.getKey());
            if (user == null) {
                continue;
            }

            UserPageRole role = new UserPageRole();
            role.setUser(user);
            role.setPage(page);
            role.setRole(entry.getValue());
            userPageRoleRepository.save(role);
        }
    }

    /**
     * Returns every user who already has a shortcut to this page, so createMissingShortcuts won't
     * add a duplicate. Only planned users' shortcuts are moved to the top level; other users'
     * shortcuts keep their parent. Shortcuts without a user are ignored.
     */
    private Set<Long> detachExistingShortcuts(List<UserPageShortcut> existingShortcuts,
                                              Set<Long> shortcutUserIds) {
        Set<Long> existingShortcutUserIds = new HashSet<>();
        for (UserPageShortcut shortcut : existingShortcuts) {
            Long userId = shortcut.getUser() != null ? shortcut.getUser().getId() : null;
            if (userId == null) {
                continue;
            }

            existingShortcutUserIds.add(userId);
            if (shortcutUserIds.contains(userId)) {
                shortcut.setParentPage(null);
            }
        }
        return existingShortcutUserIds;
    }

    /**
     * New shortcuts sit at the top level with order 0 and are credited to the actor who archived
     * the page.
     */
    private void createMissingShortcuts(Set<Long> shortcutUserIds,
                                        Set<Long> existingShortcutUserIds,
                                        Map<Long, User> usersById,
                                        Page page,
                                        Workspace workspace,
                                        Long actorId) {
        for (Long userId : shortcutUserIds) {
            if (existingShortcutUserIds.contains(userId)) {
                continue;
            }

            User user = usersById.get(userId);
            if (user == null) {
                continue;
            }

            UserPageShortcut shortcut = new UserPageShortcut();
            shortcut.setUser(user);
            shortcut.setPage(page);
            shortcut.setWorkspace(workspace);
            shortcut.setParentPage(null);
            shortcut.setOrder(0);
            shortcut.setCreatedBy(actorId);
            userPageShortcutRepository.save(shortcut);
        }
    }

    /**
     * The page id comes first and the root last, the order resolveEffectiveAccess relies on for
     * nearest-role-wins. Each step asks the repository for the parent id until none is returned.
     */
    private List<UUID> collectSelfAndAncestorIds(UUID pageId) {
        List<UUID> ids = new ArrayList<>();
        for (UUID current = pageId; current != null; current = pageRepository.findParentId(current)) {
            ids.add(current);
        }
        return ids;
    }

    public PageArchiveService(final PageRepository pageRepository, final PageArchiveQueryRepository pageArchiveQueryRepository, final PageHierarchyQueryService pageHierarchyQueryService, final PageAccessService pageAccessService, final PageWriteService pageWriteService, final PageArchiveAccessService pageArchiveAccessService, final PageTrashService pageTrashService, final UserPageRoleRepository userPageRoleRepository, final UserPageShortcutRepository userPageShortcutRepository, final UserRepository userRepository, final WorkspaceRoleService workspaceRoleService) {
        this.pageRepository = pageRepository;
        this.pageArchiveQueryRepository = pageArchiveQueryRepository;
        this.pageHierarchyQueryService = pageHierarchyQueryService;
        this.pageAccessService = pageAccessService;
        this.pageWriteService = pageWriteService;
        this.pageArchiveAccessService = pageArchiveAccessService;
        this.pageTrashService = pageTrashService;
        this.userPageRoleRepository = userPageRoleRepository;
        this.userPageShortcutRepository = userPageShortcutRepository;
        this.userRepository = userRepository;
        this.workspaceRoleService = workspaceRoleService;
    }

    /**
     * Holds what archive must create after detaching: the role to copy per user and the users who
     * get a root shortcut. empty() uses immutable collections, so callers only read a plan.
     */
    private record DetachedArchivePlan(Map<Long, PageAccess> roleByUserId, Set<Long> shortcutUserIds) {
        private static DetachedArchivePlan empty() {
            return new DetachedArchivePlan(Map.of(), Set.of());
        }

        private boolean isEmpty() {
            return roleByUserId.isEmpty() && shortcutUserIds.isEmpty();
        }
    }

    /**
     * Pairs each user's nearest role with the ids whose nearest role sits on the archived page
     * itself.
     */
    private record EffectiveAccessResolution(Map<Long, PageAccess> effectiveByUserId, Set<Long> directRoleUserIds) {
    }
}
