/*
 * Searches page titles within a public root's subtree, with offset and limit paging. The root must
 * be found, public and not effectively archived. The repository query does the title match, and
 * archived hits are filtered out afterwards.
 */
package io.taltelix.service;

import io.taltelix.model.entity.Page;
import io.taltelix.repository.PublicPageSearchQueryRepository;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class PublicPageSearchService {

    private static final int MAX_PAGE_SIZE = 200;

    private final PublicPageSearchQueryRepository publicPageSearchQueryRepository;
    private final PageArchiveService pageArchiveService;

    @Transactional(readOnly = true)
    public PublicPageSearchResult search(final UUID rootId, final String query, final int limit, final int offset) {
        /** Search is allowed only for publicly visible roots. */
        final Page root = publicPageSearchQueryRepository.findByIdAndDeletedAtIsNull(rootId)
                .orElseThrow(PublicPageNotFoundException::new);

        // An unknown root, a non-public root and an archived root all raise the same not-found
        // exception.
        if (!root.isPublic() || pageArchiveService.isArchivedEffective(root)) {
            throw new PublicPageNotFoundException();
        }

        // A null query becomes an empty term, which is passed to the repository as is.
        final String term = query == null ? "" : query.trim();
        final int safeOffset = Math.max(0, offset);
        // Limit is clamped to 1..200 and offset is floored at 0. The page index is offset /
        // pageSize, so offsets round down to a page boundary. Example: offset 250 with limit 100
        // gives page 2 (rows 200-299), while the result still reports offset 250.
        final int pageSize = Math.min(MAX_PAGE_SIZE, Math.max(1, limit));
        final Pageable pageable = PageRequest.of(safeOffset / pageSize, pageSize);

        final org.springframework.data.domain.Page<Page> matches = publicPageSearchQueryRepository
                .searchPublicSubtreeByTitle(rootId, term, pageable);
        // Archived pages are dropped after the database paging, so a page may hold fewer items
        // than the limit.
        final List<PublicPageSearchItem> pages = matches
                .stream()
                .filter(page -> !pageArchiveService.isArchivedEffective(page))
                .map(page -> new PublicPageSearchItem(
                        page.getId(),
                        page.getTitle(),
                        page.getIcon(),
                        page.getCreatedAt(),
                        page.getUpdatedAt(),
                        page.getOrder(),
                        page.getParentPage() != null ? page.getParentPage().getId() : null
                ))
                .toList();

        return new PublicPageSearchResult(
                safeOffset,
                pageSize,
                (int) matches.getTotalElements(),
                pages
        );
    }

    public record PublicPageSearchItem(
            UUID id,
            String title,
            String icon,
            Date createdAt,
            Date updatedAt,
            int order,
            UUID parentId
    ) {}

    public record PublicPageSearchResult(
            int offset,
            int limit,
            int total,
            List<PublicPageSearchItem> pages
    ) {}

    public static final class PublicPageNotFoundException extends RuntimeException {}
}
