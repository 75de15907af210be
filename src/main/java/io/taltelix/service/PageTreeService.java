/*
 * Serves page listings to users: a one-level listing of a public site root, a paged one-level
 * listing for a signed-in user, a paged list of the user's root shortcuts, and nested or flattened
 * trees that start at those shortcuts. Each tree mixes a page's real children with the shortcuts
 * the user placed under it. Every candidate page passes isVisibleInTree, which asks
 * PageAccessService for view rights and PageArchiveService for archive state. A tree build shares
 * one set of expanded page ids across all its roots and recursion, so each page is emitted at most
 * once and cycles end. The access level of each entry is worked out by asking canManage first and
 * canEdit second.
 */
package io.taltelix.service;

import io.taltelix.exception.ApiOperationException;
import io.taltelix.model.entity.Page;
import io.taltelix.model.entity.User;
import io.taltelix.model.entity.UserPageShortcut;
import io.taltelix.model.entity.UserWorkspaceRole;
import io.taltelix.model.entity.Workspace;
import io.taltelix.model.enums.PageAccess;
import io.taltelix.model.enums.WorkspaceRoleName;
import io.taltelix.payload.SharedPageDto;
import io.taltelix.payload.TreeNodeDto;
import io.taltelix.repository.PageTreeQueryRepository;
import io.taltelix.repository.UserPageShortcutRepository;
import io.taltelix.repository.UserRepository;
import io.taltelix.repository.UserWorkspaceRoleRepository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Builds tree views of pages.
 *
 * <p>Provided views:</p>
 * <ul>
 *   <li><b>Direct children</b>: one level of children, for public or authenticated access;
 *       the authenticated listing also appends the user's shortcuts under the parent.</li>
 *   <li><b>Recursive tree</b>: builds a merged real-children/shortcut-child tree up to a
 *       configurable depth, either nested or flattened.</li>
 * </ul>
 *
 * <p>Visibility rules:</p>
 * <ul>
 *   <li>Deleted pages are excluded.</li>
 *   <li>Archived pages are included only when {@code includeArchived=true}.</li>
 *   <li>Pages where the requesting user has no VIEW access are excluded.</li>
 * </ul>
 *
 * <p>Access resolution uses the centralised {@link PageAccessService}.</p>
 */
@Service
@Transactional(readOnly = true)
public class PageTreeService {

    /**
     * Passes an HTTP status, message and error code to the ApiOperationException base;
     * listVisibleChildren throws it with 404 for a missing parent and 403 when view is denied.
     */
    public static class PageTreeException extends ApiOperationException {
        public PageTreeException(HttpStatus status, String message, String code) {
            super(status, message, code);
        }
    }

    private final PageTreeQueryRepository pageTreeQueryRepository;
    private final UserPageShortcutRepository userPageShortcutRepository;
    private final UserRepository userRepository;
    private final UserWorkspaceRoleRepository userWorkspaceRoleRepository;
    /**
     * Every view, edit and manage decision in this class goes through this service, both for
     * filtering and for the access level reported on each entry.
     */
    private final PageAccessService pageAccessService;
    /**
     * Gives both the effective archive state (which includes inheritance) and the explicit one;
     * this class derives the inherited flag as effective and not explicit.
     */
    private final PageArchiveService pageArchiveService;

    /**
     * Returns a page of public (and non-deleted, non-archived) direct children for an
     * anonymous / public access context.
     *
     * <p>Design notes:</p>
     * <ul>
     *   <li>Returns empty (not 403) when the requested page is not the public site root, the
     *       page is missing, deleted or not public, or it is a leaf.</li>
     *   <li>Result includes only <em>real</em> children (no shortcuts).</li>
     * </ul>
     */
    public List<SharedPageDto> listPublicChildren(UUID pageId, UUID publicSiteId, int offset, int limit) {
        // Only the configured public site root can be listed. A null site id or any other page id
        // returns an empty list, not an error.
        if (publicSiteId == null || !pageId.equals(publicSiteId)) {
            return List.of();
        }
        Page target = pageTreeQueryRepository.findById(pageId).orElse(null);
        // Anonymous / public context: only serve children for the chosen public site root.
        if (target == null || target.getDeletedAt() != null || !target.isPublic() || !target.isHasChildren()) {
            return List.of();
        }
        // The limit is clamped to 1..50, so 0 becomes 1 and 500 becomes 50. The offset becomes a
        // page index by integer division: offset 45 with limit 20 gives page 2, which is rows 40
        // to 59.
        int safeLimit = Math.min(50, Math.max(1, limit));
        PageRequest pageReq = PageRequest
                .of(Math.max(0, offset) / safeLimit, safeLimit);
        org.springframework.data.domain.Page<Page> result = pageTreeQueryRepository
                .findByParentPage_IdAndDeletedAtIsNull(pageId, pageReq);
        // Each child is checked again after the query: it must not be flagged deleted, must itself
        // be public and must not be effectively archived. Because this filter runs after paging, a
        // result can hold fewer than safeLimit entries.
        return result.getContent().stream()
                .filter(p -> !p.isDeleted())
                .filter(Page::isPublic)
                .filter(p -> !pageArchiveService.isArchivedEffective(p))
                .map(p -> toSharedPageDto(p, actualParentId(p), PageAccess.VIEW))
                .toList();
    }

    /**
     * Returns a page of direct children (real + shortcuts) for the authenticated user.
     */
    public List<SharedPageDto> listVisibleChildren(
            UUID pageId, int offset, int limit, boolean includeArchived, Long userId) {
        // Existence is checked before access. A missing page gives 404; an existing page the user
        // cannot view gives 403.
        Page parent = pageTreeQueryRepository.findById(pageId)
                .orElseThrow(() -> new PageTreeException(HttpStatus.NOT_FOUND, "Parent page not found", "ERR_PAGE"));
        if (!pageAccessService.canView(pageId, userId)) {
            throw new PageTreeException(HttpStatus.FORBIDDEN, "Access denied", "ERR403");
        }
        // An archived parent hides all of its children unless archived pages were requested; the
        // result is empty, not an error.
        if (!includeArchived && pageArchiveService.isArchivedEffective(parent)) {
            return List.of();
        }

        // Uses the same paging as the public listing: the limit is clamped to 1..50 and the offset
        // is divided down to a page index.
        int safeLimit = Math.min(50, Math.max(1, limit));
        PageRequest pageReq = PageRequest.of(Math.max(0, offset) / safeLimit, safeLimit);
        List<Page> realChildren = pageTreeQueryRepository
                .findByParentPage_IdAndDeletedAtIsNull(pageId, pageReq)
                .getContent()
                .stream()
                .filter(p -> isVisibleInTree(p, userId, includeArchived))
                .toList();
        // Holds the ids already emitted, in insertion order. The loop below uses it to skip a
        // shortcut whose page is already a listed real child, and to show two shortcuts to the
        // same page only once.
        Set<UUID> realChildIds = realChildren.stream()
                .map(Page::getId)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        List<SharedPageDto> results = realChildren.stream()
                .map(p -> toSharedPageDto(p, actualParentId(p), resolveAccess(p.getId(), userId)))
                .collect(Collectors.toCollection(ArrayList::new));

        // Append the user's shortcuts under this parent within the parent's workspace, on the first page only.
        UUID workspaceId = parent.getWorkspace() != null ? parent.getWorkspace().getId() : null;
        // Shortcuts are added only to the first page (offset 0) and only when the parent has a
        // workspace. They do not count against the limit, so the first page can hold more than
        // safeLimit entries.
        if (workspaceId == null || offset > 0) return results;
        List<UserPageShortcut> shortcuts = loadShortcuts(parent, userId);
        for (UserPageShortcut sc : shortcuts) {
            Page target = sc.getPage();
            // add returns false for an id already in the set, and that is what drops the
            // duplicate. The entry reports the page's real parent, not the page under which the
            // shortcut sits.
            if (isVisibleInTree(target, userId, includeArchived) && realChildIds.add(target.getId())) {
                results.add(toSharedPageDto(target, actualParentId(target), resolveAccess(target.getId(), userId)));
            }
        }
        return results;
    }

    /**
     * Gathers the user's top-level shortcuts across all workspaces, keeps the visible ones in
     * shortcut order with a null parent id, and then pages them in memory. A limit of zero or
     * below gives an empty list, and the limit is not capped. Example: with 7 visible roots,
     * offset 5 and limit 10, end is min(7, 15) = 7, so entries 5 and 6 are returned.
     */
    public List<SharedPageDto> listRootPages(Long userId, int offset, int limit, boolean includeArchived) {
        List<SharedPageDto> roots = loadRootShortcuts(userId, null).stream()
                .map(UserPageShortcut::getPage)
                .filter(p -> isVisibleInTree(p, userId, includeArchived))
                .map(p -> toSharedPageDto(p, null, resolveAccess(p.getId(), userId)))
                .toList();
        int start = Math.max(0, offset);
        int safeLimit = Math.max(0, limit);
        int end = Math.min(roots.size(), start + safeLimit);
        // When start is at or past the size this returns empty instead of calling subList with a
        // start beyond its end.
        return start >= roots.size() ? List.of() : roots.subList(start, end);
    }

    /**
     * Excludes archived pages.
     */
    public List<TreeNodeDto> buildOthersTree(Long uid, UUID workspaceId, int depth, int perLevel) {
        return buildOthersTree(uid, workspaceId, depth, perLevel, false);
    }

    /**
     * Builds a recursive tree of the user's shortcut-rooted pages.
     */
    public List<TreeNodeDto> buildOthersTree(Long uid, UUID workspaceId, int depth, int perLevel, boolean includeArchived) {
        // Depth is clamped to 0..50 and the per-level count to 1..1000. With depth 0 only the root
        // nodes are built, each with an empty children list.
        int effectiveDepth   = Math.max(0, Math.min(50, depth));
        int effectivePerLevel = Math.max(1, Math.min(1000, perLevel));

        // The roots are the user's top-level shortcuts, limited to one workspace when workspaceId
        // is given, sorted by shortcut order and filtered for visibility.
        List<Page> rootPages = loadRootShortcuts(uid, workspaceId).stream()
                .map(UserPageShortcut::getPage)
                .filter(p -> isVisibleInTree(p, uid, includeArchived))
                .toList();

        // One set serves all roots and all recursion. A page reached a second time, whether from
        // another root, from both a real path and a shortcut, or through a cycle, is built only
        // the first time; later visits return null and are dropped.
        Set<UUID> expandedIds = new HashSet<>();
        List<TreeNodeDto> result = new ArrayList<>();
        for (Page root : rootPages) {
            TreeNodeDto node = buildTreeNode(root, effectiveDepth, effectivePerLevel, uid, expandedIds, includeArchived);
            if (node != null) {
                result.add(node);
            }
        }
        return result;
    }

    /**
     * The owned workspace ids are looked up first, then the full tree is built and pruned.
     * Dropping a node drops its whole subtree, including any descendants that belong to other
     * workspaces.
     */
    public List<TreeNodeDto> buildOthersTreeExcludingOwned(
            Long uid, UUID workspaceId, int depth, int perLevel, boolean includeArchived) {
        Set<UUID> ownedWorkspaceIds = findOwnedWorkspaceIds(uid);
        return pruneOwnedWorkspaces(
                buildOthersTree(uid, workspaceId, depth, perLevel, includeArchived),
                ownedWorkspaceIds);
    }

    /**
     * Children are built only while depth remains. hasChildren is true if the stored flag is set
     * or any child was built, so a node cut off at the depth limit can still report children.
     */
    private TreeNodeDto buildTreeNode(Page node, int depthRemaining, int perLevel,
                                      Long uid, Set<UUID> expandedIds, boolean includeArchived) {
        // Returns null if this page was already expanded anywhere in the current build, which cuts
        // duplicates and cycles.
        if (!expandedIds.add(node.getId())) return null;

        List<TreeNodeDto> children = depthRemaining > 0
                ? collectTreeChildren(node, depthRemaining, perLevel, uid, expandedIds, includeArchived)
                : new ArrayList<>();

        boolean hasChildren = node.isHasChildren() || !children.isEmpty();
        boolean archived = pageArchiveService.isArchivedEffective(node);
        boolean archivedExpl = pageArchiveService.isArchivedExplicit(node);
        return new TreeNodeDto(
                node.getId(),
                node.getTitle(),
                node.getIcon(),
                node.getWorkspace() != null ? node.getWorkspace().getId() : null,
                node.getParentPage() != null ? node.getParentPage().getId() : null,
                node.isPublic(),
                hasChildren,
                node.getShortUrl(),
                node.getReference(),
                node.getUpdatedAt(),
                archived,
                archivedExpl,
                // archivedInherited: effectively archived without being explicitly archived.
                archived && !archivedExpl,
                node.getArchivedAt(),
                resolveRole(node.getId(), uid),
                children
        );
    }

    /**
     * Real children come first, then the shortcuts the user placed under this page. A shortcut
     * whose page is among the loaded real children is skipped. Only the first perLevel real
     * children are loaded, but the shortcuts are not limited by perLevel.
     */
    private List<TreeNodeDto> collectTreeChildren(Page node, int depthRemaining, int perLevel,
                                                  Long uid, Set<UUID> expandedIds, boolean includeArchived) {
        List<TreeNodeDto> children = new ArrayList<>();
        List<Page> realChildren = loadRealChildren(node.getId(), perLevel);
        Set<UUID> realChildIds = realChildren.stream()
                .map(Page::getId)
                .collect(Collectors.toSet());

        for (Page realChild : realChildren) {
            addTreeChild(children, realChild, depthRemaining, perLevel, uid, expandedIds, includeArchived);
        }

        for (UserPageShortcut shortcut : loadShortcuts(node, uid)) {
            addShortcutTreeChild(children, shortcut.getPage(), realChildIds,
                    depthRemaining, perLevel, uid, expandedIds, includeArchived);
        }
        return children;
    }

    /** Builds a recursive child subtree when the candidate passes tree-visibility rules. */
    private void addTreeChild(List<TreeNodeDto> children, Page candidate, int depthRemaining, int perLevel,
                              Long uid, Set<UUID> expandedIds, boolean includeArchived) {
        // Visibility is checked before recursion, so a hidden page is never added to expandedIds.
        if (!isVisibleInTree(candidate, uid, includeArchived)) return;
        // Depth drops by one per level. Starting from depth 2, a root gets children (built with 1)
        // and grandchildren (built with 0), and the grandchildren get no children.
        TreeNodeDto childNode = buildTreeNode(candidate, depthRemaining - 1, perLevel, uid, expandedIds, includeArchived);
        if (childNode != null) children.add(childNode);
    }

    /** Adds a shortcut child only when it is not already represented by a real child node. */
    private void addShortcutTreeChild(List<TreeNodeDto> children, Page shortcutPage, Set<UUID> realChildIds,
                                      int depthRemaining, int perLevel,
                                      Long uid, Set<UUID> expandedIds, boolean includeArchived) {
        // Stops a page from appearing twice under one parent. Duplicates under different parents
        // are caught by expandedIds.
        if (realChildIds.contains(shortcutPage.getId())) return;
        addTreeChild(children, shortcutPage, depthRemaining, perLevel, uid, expandedIds, includeArchived);
    }

    /** Loads up to {@code perLevel} real children, ordered by their sort order. */
    private List<Page> loadRealChildren(UUID parentId, int perLevel) {
        // Fetches only the first page of at most perLevel rows, sorted ascending by the entity's
        // order property; any further children are left out.
        PageRequest pageReq = PageRequest.of(
                0, perLevel, Sort.by(Sort.Direction.ASC, "order"));
        return pageTreeQueryRepository
                .findByParentPage_IdAndDeletedAtIsNull(parentId, pageReq)
                .getContent();
    }

    /** Loads the user's shortcut entries under a parent, within the parent page's workspace, sorted by order. */
    private List<UserPageShortcut> loadShortcuts(Page parent, Long uid) {
        // Shortcuts are keyed by user, workspace and parent page, so a page without a workspace
        // has none. They are copied into a new list and sorted there by the shortcut's own order
        // value.
        UUID workspaceId = parent.getWorkspace() != null ? parent.getWorkspace().getId() : null;
        if (workspaceId == null) return List.of();
        List<UserPageShortcut> shortcuts = new ArrayList<>(
                userPageShortcutRepository.findByUser_IdAndWorkspace_IdAndParentPage_Id(
                        uid, workspaceId, parent.getId()));
        shortcuts.sort(Comparator.comparingInt(UserPageShortcut::getOrder));
        return shortcuts;
    }

    /**
     * Uses the same order as resolveAccess, manage before edit with VIEW as the fallback, but
     * returns a string for TreeNodeDto.
     */
    private String resolveRole(UUID pageId, Long uid) {
        if (pageAccessService.canManage(pageId, uid)) return "FULL";
        if (pageAccessService.canEdit(pageId, uid)) return "EDIT";
        return "VIEW";
    }

    /**
     * Excludes archived pages.
     */
    public List<SharedPageDto> buildOthersFlat(Long uid, UUID workspaceId, int depth, int perLevel) {
        return buildOthersFlat(uid, workspaceId, depth, perLevel, false);
    }

    /**
     * Flattens the recursive shortcut tree while preserving each entry's virtual parent ID.
     */
    public List<SharedPageDto> buildOthersFlat(Long uid, UUID workspaceId, int depth, int perLevel, boolean includeArchived) {
        // Visits the same roots in the same order as the nested tree and writes them into one list
        // in pre-order: each node, then its real children's subtrees, then its shortcut children's
        // subtrees.
        List<Page> rootPages = loadRootShortcuts(uid, workspaceId).stream()
                .map(UserPageShortcut::getPage)
                .filter(p -> isVisibleInTree(p, uid, includeArchived))
                .toList();

        // As in the nested build, this set is shared across all roots, so each page appears in the
        // flat list at most once.
        Set<UUID> expandedIds = new HashSet<>();
        List<SharedPageDto> result = new ArrayList<>();
        for (Page root : rootPages) {
            appendFlat(root, null, uid, depth, perLevel, expandedIds, result, includeArchived);
        }
        return result;
    }

    private void appendFlat(Page node, UUID virtualParentId, Long uid, int depthRemaining, int perLevel,
                            Set<UUID> expandedIds, List<SharedPageDto> out, boolean includeArchived) {
        // A page already written is skipped together with its whole subtree.
        if (!expandedIds.add(node.getId())) return;
        // Records the virtual parent: null for a root, otherwise the page it was reached under.
        // For a shortcut this is the shortcut's parent, not the page's real parent.
        out.add(toSharedPageDto(node, virtualParentId, uid));

        // Depth is passed through unclamped. A node whose remaining depth is zero or below is
        // listed, but its children are not.
        if (depthRemaining > 0) {
            appendFlatChildren(node, uid, depthRemaining, perLevel, expandedIds, out, includeArchived);
        }
    }

    /** Appends real children first, followed by non-overlapping shortcuts. */
    private void appendFlatChildren(Page node, Long uid, int depthRemaining, int perLevel,
                                    Set<UUID> expandedIds, List<SharedPageDto> out, boolean includeArchived) {
        // At most perLevel real children are loaded, ordered by their order property; the
        // shortcuts after them are not limited.
        List<Page> realChildren = loadRealChildren(node.getId(), perLevel);
        Set<UUID> realChildIds = realChildren.stream()
                .map(Page::getId)
                .collect(Collectors.toSet());

        for (Page child : realChildren) {
            appendFlatChild(child, node.getId(), uid, depthRemaining, perLevel, expandedIds, out, includeArchived);
        }

        for (UserPageShortcut shortcut : loadShortcuts(node, uid)) {
            appendShortcutFlatChild(shortcut.getPage(), realChildIds, node.getId(),
                    uid, depthRemaining, perLevel, expandedIds, out, includeArchived);
        }
    }

    private void appendFlatChild(Page child, UUID virtualParentId, Long uid, int depthRemaining, int perLevel,
                                 Set<UUID> expandedIds, List<SharedPageDto> out, boolean includeArchived) {
        // A page that fails visibility is neither listed nor walked, and depth drops by one per
        // level.
        if (!isVisibleInTree(child, uid, includeArchived)) return;
        appendFlat(child, virtualParentId, uid, depthRemaining - 1, perLevel, expandedIds, out, includeArchived);
    }

    private void appendShortcutFlatChild(Page shortcutPage, Set<UUID> realChildIds, UUID virtualParentId,
                                         Long uid, int depthRemaining, int perLevel,
                                         Set<UUID> expandedIds, List<SharedPageDto> out, boolean includeArchived) {
        // Skips a shortcut to a page already loaded as a real child of the same node, so that page
        // is not listed twice under it.
        if (realChildIds.contains(shortcutPage.getId())) return;
        appendFlatChild(shortcutPage, virtualParentId, uid, depthRemaining, perLevel, expandedIds, out, includeArchived);
    }

    private SharedPageDto toSharedPageDto(Page page, UUID parentId, Long uid) {
        // Works out the user's access level for this page and passes it to the main builder.
        return toSharedPageDto(page, parentId, resolveAccess(page.getId(), uid));
    }

    private SharedPageDto toSharedPageDto(Page page, UUID parentId, PageAccess effectiveAccess) {
        // archivedInherited is computed as effective and not explicit. hasChildren here is the
        // stored flag, not a count of loaded children.
        boolean archived = pageArchiveService.isArchivedEffective(page);
        boolean archivedExpl = pageArchiveService.isArchivedExplicit(page);
        return new SharedPageDto(
                page.getId(),
                page.getTitle(),
                page.getIcon(),
                page.getWorkspace() != null ? page.getWorkspace().getId() : null,
                parentId,
                page.isPublic(),
                page.isHasChildren(),
                page.getShortUrl(),
                page.getReference(),
                page.getUpdatedAt(),
                archived,
                archivedExpl,
                archived && !archivedExpl,
                page.getArchivedAt(),
                effectiveAccess
        );
    }

    private boolean isVisibleInTree(Page page, Long uid, boolean includeArchived) {
        // A page counts as gone if deletedAt is set or its deleted flag is true, and a null page
        // is rejected. View access is checked before archive state, and an archived page passes
        // only when includeArchived is true.
        if (page == null || page.getDeletedAt() != null || page.isDeleted()) return false;
        if (!pageAccessService.canView(page.getId(), uid)) return false;
        return includeArchived || !pageArchiveService.isArchivedEffective(page);
    }

    private List<UserPageShortcut> loadRootShortcuts(Long uid, UUID workspaceId) {
        // With a workspace id this returns that workspace's top-level shortcuts; without one it
        // returns top-level shortcuts across all workspaces. Both are sorted by shortcut order.
        List<UserPageShortcut> shortcuts = workspaceId != null
                ? new ArrayList<>(
                userPageShortcutRepository.findByUser_IdAndWorkspace_IdAndParentPageIsNull(uid, workspaceId))
                : new ArrayList<>(userPageShortcutRepository.findByUser_IdAndParentPageIsNull(uid));
        shortcuts.sort(Comparator.comparingInt(UserPageShortcut::getOrder));
        return shortcuts;
    }

    private PageAccess resolveAccess(UUID pageId, Long userId) {
        // Checks the strongest right first: FULL if the user can manage, else EDIT if the user can
        // edit, else VIEW.
        if (pageAccessService.canManage(pageId, userId)) return PageAccess.FULL;
        if (pageAccessService.canEdit(pageId, userId)) return PageAccess.EDIT;
        return PageAccess.VIEW;
    }

    private UUID actualParentId(Page page) {
        // Used for entries that report where the page really lives rather than the path by which
        // it was reached.
        return page.getParentPage() != null ? page.getParentPage().getId() : null;
    }

    /** Collects the IDs of workspaces in which the user holds ROLE_OWNER. */
    private Set<UUID> findOwnedWorkspaceIds(Long uid) {
        User user = userRepository.findById(uid).orElse(null);
        // An unknown user owns no workspace, so pruning removes nothing.
        if (user == null) return Set.of();
        // Keeps only ROLE_OWNER assignments and skips roles with no workspace.
        return userWorkspaceRoleRepository.findByUser(user).stream()
                .filter(role -> role.getRole() == WorkspaceRoleName.ROLE_OWNER)
                .map(UserWorkspaceRole::getWorkspace)
                .filter(Objects::nonNull)
                .map(Workspace::getId)
                .collect(Collectors.toSet());
    }

    /**
     * Removes any node (together with its subtree) whose workspace the user owns,
     * recursing into the children of the nodes that are kept.
     */
    private List<TreeNodeDto> pruneOwnedWorkspaces(List<TreeNodeDto> nodes, Set<UUID> ownedWorkspaceIds) {
        List<TreeNodeDto> visible = new ArrayList<>();
        for (TreeNodeDto node : nodes) {
            // Nodes without a workspace id are always kept.
            if (node.getWorkspaceId() != null && ownedWorkspaceIds.contains(node.getWorkspaceId())) {
                continue;
            }
            // Changes the kept node in place, replacing its children with their pruned list.
            node.setChildren(pruneOwnedWorkspaces(node.getChildren(), ownedWorkspaceIds));
            visible.add(node);
        }
        return visible;
    }

    public PageTreeService(final PageTreeQueryRepository pageTreeQueryRepository,
                           final UserPageShortcutRepository userPageShortcutRepository,
                           final UserRepository userRepository,
                           final UserWorkspaceRoleRepository userWorkspaceRoleRepository,
                           final PageAccessService pageAccessService,
                           final PageArchiveService pageArchiveService) {
        this.pageTreeQueryRepository = pageTreeQueryRepository;
        this.userPageShortcutRepository = userPageShortcutRepository;
        this.userRepository = userRepository;
        this.userWorkspaceRoleRepository = userWorkspaceRoleRepository;
        this.pageAccessService = pageAccessService;
        this.pageArchiveService = pageArchiveService;
    }
}
