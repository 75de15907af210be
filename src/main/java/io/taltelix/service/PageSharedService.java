/*
 * Lists pages shared with a user, optionally limited to one workspace, with paging done in memory.
 * All matching role rows are fetched first. Rows with no role or a NONE role are dropped, and so
 * are pages the user cannot currently view. Each remaining page becomes a DTO carrying its archive
 * state, archived pages are removed unless requested, and the requested slice is returned.
 */
package io.taltelix.service;

import io.taltelix.model.entity.Page;
import io.taltelix.model.entity.UserPageRole;
import io.taltelix.model.enums.PageAccess;
import io.taltelix.payload.SharedPageDto;
import io.taltelix.repository.UserPageRoleRepository;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class PageSharedService {

    /**
     * Cap on page size; smaller than the search service's cap.
     */
    private static final int MAX_PAGE_SIZE = 50;

    private final UserPageRoleRepository userPageRoleRepository;
    private final PageAccessService pageAccessService;
    private final PageArchiveService pageArchiveService;

    @Transactional(readOnly = true)
    public List<SharedPageDto> listSharedPages(Long userId, UUID workspaceId, String query, int offset, int limit, boolean includeArchived) {
        var term = query != null ? query.trim() : "";
        int pageIndex = Math.max(0, offset);
        int pageSize = Math.min(MAX_PAGE_SIZE, Math.max(1, limit));
        // offset is a page index: offset 2 with limit 10 starts at item 20.
        int fromIndex = pageIndex * pageSize;

        var filtered = findSharedPageRoles(userId, workspaceId, term)
                .stream()
                .filter(sharedRole -> sharedRole.getRole() != null && sharedRole.getRole() != PageAccess.NONE)
                .filter(sharedRole -> pageAccessService.canView(sharedRole.getPage().getId(), userId))
                .map(sharedRole -> toSharedPageDto(sharedRole.getPage(), sharedRole.getRole()))
                .filter(dto -> includeArchived || !dto.isArchived())
                .toList();

        int toIndex = Math.min(filtered.size(), fromIndex + pageSize);
        // A page past the end returns an empty list; for example, 15 items with fromIndex 20.
        if (fromIndex >= filtered.size()) {
            return List.of();
        }
        return filtered.subList(fromIndex, toIndex);
    }

    private List<UserPageRole> findSharedPageRoles(Long userId, UUID workspaceId, String term) {
        // Without a workspace id, shared pages from every workspace are searched.
        if (workspaceId == null) {
            return userPageRoleRepository.findSharedPageRolesForUser(userId, term);
        }
        return userPageRoleRepository.findSharedPageRolesForUserInWorkspace(userId, workspaceId, term);
    }

    private SharedPageDto toSharedPageDto(Page page, PageAccess directRole) {
        boolean archived = pageArchiveService.isArchivedEffective(page);
        boolean archivedExplicit = pageArchiveService.isArchivedExplicit(page);
        // A page counts as inherited-archived only when it is effectively archived without its own
        // flag being set.
        boolean archivedInherited = archived && !archivedExplicit;
        return new SharedPageDto(
                page.getId(),
                page.getTitle(),
                page.getIcon(),
                page.getWorkspace() != null ? page.getWorkspace().getId() : null,
                page.getParentPage() != null ? page.getParentPage().getId() : null,
                page.isPublic(),
                page.isHasChildren(),
                page.getShortUrl(),
                page.getReference(),
                page.getUpdatedAt(),
                archived,
                archivedExplicit,
                archivedInherited,
                page.getArchivedAt(),
                directRole
        );
    }
}
