/*
 * Stamps an archive scope id onto a page and the part of its subtree that is not itself archived,
 * and records a per-user access snapshot row for each stamped page. applyArchiveScope resolves the
 * descendants through a breadth-first walk over the subtree ids from the hierarchy query service,
 * saves the stamped pages, then builds snapshots. Candidate users for a snapshot come from
 * workspace roles and from direct page roles along the page's lineage, and each is kept only if
 * live access allows it. restoreArchiveScope reassigns the descendants and deletes the rows stored
 * under the old scope id.
 */
package io.taltelix.service;

import io.taltelix.model.entity.Page;
import io.taltelix.model.entity.PageArchiveAccess;
import io.taltelix.model.entity.User;
import io.taltelix.model.entity.UserPageRole;
import io.taltelix.model.entity.UserWorkspaceRole;
import io.taltelix.model.enums.PageAccess;
import io.taltelix.repository.PageArchiveAccessRepository;
import io.taltelix.repository.PageRepository;
import io.taltelix.repository.UserPageRoleRepository;
import io.taltelix.repository.UserRepository;
import io.taltelix.repository.UserWorkspaceRoleRepository;
import io.taltelix.util.PageHierarchyTraversal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class PageArchiveAccessService {

    private final PageRepository pageRepository;
    private final PageArchiveAccessRepository pageArchiveAccessRepository;
    private final UserPageRoleRepository userPageRoleRepository;
    private final UserWorkspaceRoleRepository userWorkspaceRoleRepository;
    private final UserRepository userRepository;
    private final PageAccessService pageAccessService;
    private final PageHierarchyQueryService pageHierarchyQueryService;

    /**
     * An unknown root id returns without saving anything. The root goes first in the list,
     * followed by its governed descendants in subtree order, so snapshots are built in that same
     * order after the pages are saved.
     */
    @Transactional
    public void applyArchiveScope(final UUID rootPageId, final UUID archiveScopeId) {
        final List<Page> governedPages = new ArrayList<>();
        final Page rootPage = pageRepository.findById(rootPageId).orElse(null);
        if (rootPage == null) {
            return;
        }

        governedPages.add(rootPage);
        governedPages.addAll(this.resolveGovernedDescendants(rootPageId));
        for (final Page page : governedPages) {
            page.setArchiveScopeId(archiveScopeId);
        }
        this.pageRepository.saveAll(governedPages);
        this.captureSnapshotRows(governedPages, archiveScopeId);
    }

    /**
     * Only the descendants get the replacement id. The root page itself is not loaded or changed
     * here. The replacement may be null, which clears the scope on those pages. A null old id
     * skips deleting snapshot rows.
     */
    @Transactional
    public void restoreArchiveScope(final UUID rootPageId, final UUID oldArchiveScopeId,
                                    final UUID replacementArchiveScopeId) {
        final List<Page> governedDescendants = this.resolveGovernedDescendants(rootPageId);
        for (final Page page : governedDescendants) {
            page.setArchiveScopeId(replacementArchiveScopeId);
        }
        this.pageRepository.saveAll(governedDescendants);
        if (oldArchiveScopeId != null) {
            this.pageArchiveAccessRepository.deleteByArchiveScopeId(oldArchiveScopeId);
        }
    }

    /**
     * The walk starts at the parent, so the page's own scope id is ignored. The first ancestor
     * with a non-null scope wins, and null means no ancestor carries one.
     */
    @Transactional(readOnly = true)
    public UUID resolveInheritedArchiveScope(final Page page) {
        for (final Page current : PageHierarchyTraversal.lineageFrom(page.getParentPage())) {
            if (current.getArchiveScopeId() != null) {
                return current.getArchiveScopeId();
            }
        }
        return null;
    }

    /**
     * Users are looked up once per page and reused for every candidate id on that page. All rows
     * from all pages are saved in one batch, and the save is skipped when no row qualifies.
     */
    private void captureSnapshotRows(final List<Page> governedPages, final UUID archiveScopeId) {
        final List<PageArchiveAccess> snapshots = new ArrayList<>();
        for (final Page page : governedPages) {
            final Set<Long> candidateUserIds = this.collectCandidateUserIds(page);
            final Map<Long, User> usersById = new HashMap<>();
            for (final User user : this.userRepository.findAllById(candidateUserIds)) {
                usersById.put(user.getId(), user);
            }

            for (final Long userId : candidateUserIds) {
                final PageArchiveAccess snapshot = this.buildSnapshot(page, archiveScopeId, usersById, userId);
                if (snapshot != null) {
                    snapshots.add(snapshot);
                }
            }
        }

        if (!snapshots.isEmpty()) {
            this.pageArchiveAccessRepository.saveAll(snapshots);
        }
    }

    /**
     * Returns null, so that no row is written, when live access is null or NONE, or when the id
     * had no matching user in the loaded map.
     */
    private PageArchiveAccess buildSnapshot(final Page page, final UUID archiveScopeId,
                                            final Map<Long, User> usersById, final Long userId) {
        final PageAccess access = this.pageAccessService.effectiveAccessLive(page, userId);
        final User user = usersById.get(userId);
        if (access == null || access == PageAccess.NONE || user == null) {
            return null;
        }

        final PageArchiveAccess snapshot = new PageArchiveAccess();
        snapshot.setPage(page);
        snapshot.setArchiveScopeId(archiveScopeId);
        snapshot.setUser(user);
        snapshot.setAccessLevel(access);
        snapshot.setCreatedAt(new Date());
        return snapshot;
    }

    /**
     * The LinkedHashSet removes duplicates while keeping insertion order, with workspace members
     * first. For example, user 7 holding a workspace role and a role on the parent page yields a
     * single id 7.
     */
    private Set<Long> collectCandidateUserIds(final Page page) {
        final Set<Long> userIds = new LinkedHashSet<>();
        if (page.getWorkspace() != null) {
            final List<UserWorkspaceRole> workspaceRoles = this.userWorkspaceRoleRepository.findByWorkspace(page.getWorkspace());
            for (final UserWorkspaceRole workspaceRole : workspaceRoles) {
                if (workspaceRole.getUser() != null) {
                    userIds.add(workspaceRole.getUser().getId());
                }
            }
        }

        final List<UUID> lineageIds = this.collectLineageIds(page);
        if (!lineageIds.isEmpty()) {
            // Roles on any page in the lineage count, not only roles on this page, because a role
            // on an ancestor can still grant access here. Whether it actually does is decided
            // later by effectiveAccessLive.
            final List<UserPageRole> directRoles = this.userPageRoleRepository.findAllByPage_IdIn(lineageIds);
            for (final UserPageRole directRole : directRoles) {
                if (directRole.getUser() != null) {
                    userIds.add(directRole.getUser().getId());
                }
            }
        }

        return userIds;
    }

    /**
     * Pages in the lineage that have no id yet are skipped, so the IN query gets no null ids.
     */
    private List<UUID> collectLineageIds(final Page page) {
        final List<UUID> lineageIds = new ArrayList<>();
        for (final Page current : PageHierarchyTraversal.lineageFrom(page)) {
            if (current.getId() != null) {
                lineageIds.add(current.getId());
            }
        }
        return lineageIds;
    }

    /**
     * The root is excluded from the result. Parent links are only followed among pages that were
     * loaded from the subtree ids. For example, with ids [R, A, B, C], where B is archived and C
     * is B's child, the queue holds A and B. A is kept, B is dropped, and C is never queued, so
     * the result is [A].
     */
    private List<Page> resolveGovernedDescendants(final UUID rootPageId) {
        final List<UUID> subtreeIds = this.pageHierarchyQueryService.findOrderedSubtreeIds(rootPageId);
        if (subtreeIds.isEmpty()) {
            return List.of();
        }

        // Maps each id to its index so the final sort can restore the query's order.
        final Map<UUID, Integer> subtreePositions = new HashMap<>(subtreeIds.size());
        for (int index = 0; index < subtreeIds.size(); index++) {
            subtreePositions.put(subtreeIds.get(index), index);
        }

        final Map<UUID, Page> pagesById = new HashMap<>();
        for (final Page page : this.pageRepository.findAllById(subtreeIds)) {
            pagesById.put(page.getId(), page);
        }

        final Map<UUID, List<Page>> childrenByParentId = new HashMap<>();
        for (final Page page : pagesById.values()) {
            final UUID parentId = page.getParentPage() != null ? page.getParentPage().getId() : null;
            if (parentId != null) {
                childrenByParentId.computeIfAbsent(parentId, ignored -> new ArrayList<>()).add(page);
            }
        }

        final List<Page> governedDescendants = new ArrayList<>();
        final ArrayDeque<Page> queue = new ArrayDeque<>(childrenByParentId.getOrDefault(rootPageId, List.of()));
        final Set<UUID> visitedIds = new HashSet<>();
        // Seeding the visited set with the root means a page whose parent chain leads back to the
        // root is not walked again. The visited check on every later id also stops duplicates and
        // cycles.
        visitedIds.add(rootPageId);

        while (!queue.isEmpty()) {
            final Page current = queue.removeFirst();
            if (current.getId() == null || !visitedIds.add(current.getId())) {
                continue;
            }

            // Archived pages and everything beneath them keep their own scope.
            if (current.isArchived()) {
                continue;
            }

            governedDescendants.add(current);
            final List<Page> children = childrenByParentId.getOrDefault(current.getId(), List.of());
            for (final Page child : children) {
                queue.addLast(child);
            }
        }

        // Breadth-first order can differ from the query's order, so the result is sorted back into
        // findOrderedSubtreeIds order. The fallback value of Integer.MAX_VALUE would place any
        // page without a position last.
        governedDescendants.sort((left, right) -> {
            final int leftIndex = subtreePositions.getOrDefault(left.getId(), Integer.MAX_VALUE);
            final int rightIndex = subtreePositions.getOrDefault(right.getId(), Integer.MAX_VALUE);
            return Integer.compare(leftIndex, rightIndex);
        });
        return governedDescendants;
    }
}
