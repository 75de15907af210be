/*
 * Runs paged page searches inside one workspace on behalf of a user. Both public overloads
 * delegate to doSearchPages; the shorter one passes an empty source set, so it excludes archived
 * pages. doSearchPages validates the workspace and the user, normalizes the term and paging
 * values, turns the archive-source set into two boolean flags, and calls PageSearchReadRepository.
 * It then maps the returned rows to DTOs and wraps them in a Spring Page with the repository's
 * total count.
 */
package io.taltelix.service;

import io.taltelix.exception.ResourceNotFoundException;
import io.taltelix.model.enums.SearchArchiveSource;
import io.taltelix.payload.PageSearchItemDto;
import io.taltelix.payload.PageSearchRow;
import io.taltelix.repository.PageSearchReadRepository;
import io.taltelix.repository.UserRepository;
import io.taltelix.repository.WorkspaceRepository;

import java.util.EnumSet;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

@Service
@RequiredArgsConstructor
public class PageSearchService {

    /**
     * Upper bound on rows per request, whatever limit the caller asks for.
     */
    private static final int MAX_PAGE_SIZE = 200;

    private final WorkspaceRepository workspaceRepository;
    private final UserRepository userRepository;
    private final PageSearchReadRepository pageSearchReadRepository;

    @Transactional(readOnly = true)
    public Page<PageSearchItemDto> searchPages(String query, UUID workspaceId, int limit, int offset, Long currentUserId) {
        return doSearchPages(query, workspaceId, limit, offset, currentUserId, EnumSet.noneOf(SearchArchiveSource.class));
    }

    @Transactional(readOnly = true)
    public Page<PageSearchItemDto> searchPages(String query,
                                               UUID workspaceId,
                                               int limit,
                                               int offset,
                                               Long currentUserId,
                                               EnumSet<SearchArchiveSource> archivedSources) {
        return doSearchPages(query, workspaceId, limit, offset, currentUserId, archivedSources);
    }

    private Page<PageSearchItemDto> doSearchPages(String query,
                                                  UUID workspaceId,
                                                  int limit,
                                                  int offset,
                                                  Long currentUserId,
                                                  EnumSet<SearchArchiveSource> archivedSources) {
        // Workspace is checked first, so an unknown workspace gives a not-found error even when
        // the user is also missing.
        ensureWorkspaceExists(workspaceId);
        ensureUserExists(currentUserId);
        var term = normalizeTerm(query);
        // offset is used as a page index, not a row offset: offset 3 with limit 20 becomes page 3,
        // which starts at row 60.
        int pageIndex = Math.max(0, offset);
        // Clamps the size to 1..200: a limit of 0 becomes 1 and a limit of 500 becomes 200.
        int pageSize = Math.min(MAX_PAGE_SIZE, Math.max(1, limit));
        var pageable = PageRequest.of(pageIndex, pageSize);
        // A null set is treated as empty, meaning no archived pages from either source are
        // included.
        var sources = archivedSources == null ? EnumSet.noneOf(SearchArchiveSource.class) : EnumSet.copyOf(archivedSources);
        var includeWorkspaceArchived = sources.contains(SearchArchiveSource.WORKSPACE);
        var includeSharedArchived = sources.contains(SearchArchiveSource.SHARED);

        // The row offset passed here is pageIndex * pageSize, computed by PageRequest.
        var result = pageSearchReadRepository.search(
                term,
                workspaceId,
                currentUserId,
                includeWorkspaceArchived,
                includeSharedArchived,
                pageSize,
                pageable.getOffset()
        );
        var items = result.rows().stream().map(PageSearchRow::toDto).toList();
        // The repository's total, not the item count, lets the returned Page report the correct
        // number of pages.
        return new PageImpl<>(items, pageable, result.total());
    }

    private void ensureWorkspaceExists(UUID workspaceId) {
        workspaceRepository
                .findById(workspaceId)
                .orElseThrow(() -> new ResourceNotFoundException("Workspace", "id", workspaceId));
    }

    private void ensureUserExists(Long currentUserId) {
        if (userRepository.findById(currentUserId).isEmpty()) {
            // An unknown user id is reported as 403, not 404.
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "You do not have permission to view pages");
        }
    }

    private String normalizeTerm(String query) {
        // Null becomes an empty term and surrounding whitespace is removed before the repository
        // sees it.
        return query == null ? "" : query.trim();
    }
}
