/*
 * Lists soft-deleted pages (those with deletedAt set) in a workspace, turning a caller's item
 * offset and limit into a Spring Data page request. The two public listings differ in who may
 * look: one admits only the workspace owner, the other any user with access. Each loads the
 * workspace and user, checks the role through WorkspaceRoleService, runs a derived repository
 * query, and hands the result to toSlice. The class-level read-only transaction spans the whole
 * call, so the parent-page reads in toSlice run inside it.
 */
package io.taltelix.service;

import io.taltelix.exception.ApiOperationException;
import io.taltelix.model.entity.User;
import io.taltelix.model.entity.Workspace;
import io.taltelix.repository.PageTrashQueryRepository;
import io.taltelix.repository.UserRepository;
import io.taltelix.repository.WorkspaceRepository;

import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
@RequiredArgsConstructor
public class PageTrashQueryService {

    private final PageTrashQueryRepository pageTrashQueryRepository;
    private final WorkspaceRepository workspaceRepository;
    private final UserRepository userRepository;
    private final WorkspaceRoleService workspaceRoleService;

    /**
     * A missing workspace throws NoSuchElementException, while a missing user and a non-owner both
     * get 403 with ERR403. The query always goes to the title filter, and results are newest
     * deletion first, with ties broken by ascending id so pages stay stable.
     */
    public TrashSlice listOwnerTrash(UUID workspaceId, Long userId, int offset, int limit, String query) {
        Workspace workspace = workspaceRepository.findById(workspaceId)
                .orElseThrow(() -> new NoSuchElementException("Workspace not found"));
        User user = userRepository.findById(userId).orElse(null);
        if (user == null || !workspaceRoleService.isOwner(user, workspace)) {
            throw new PageTrashQueryException(HttpStatus.FORBIDDEN, "Only owner can view workspace trash", "ERR403");
        }

        // The item offset selects the page of safeLimit items that holds it
        int safeLimit = Math.max(1, limit);
        // With offset 25 and limit 10 this gives page 2, which holds items 20 to 29, so an offset
        // that is not a multiple of the limit rounds down. A negative offset counts as 0.
        int pageNumber = Math.max(0, offset) / safeLimit;
        Pageable pageable = PageRequest.of(
                pageNumber,
                safeLimit,
                Sort.by(Sort.Order.desc("deletedAt"), Sort.Order.asc("id"))
        );

        Page<io.taltelix.model.entity.Page> pages = pageTrashQueryRepository
                .findByWorkspace_IdAndTitleContainingIgnoreCaseAndDeletedAtIsNotNull(
                        workspaceId,
                        query,
                        pageable
                );

        // The raw offset is passed on, not the clamped one, so the response echoes what the caller
        // sent.
        return toSlice(pages, pageNumber, offset, safeLimit);
    }

    /**
     * A missing workspace gives 404 with ERR40 here, and a missing user throws
     * NoSuchElementException.
     */
    public TrashSlice listWorkspaceTrash(UUID workspaceId, Long userId, int offset, int limit, String query) {
        Workspace workspace = workspaceRepository.findById(workspaceId)
                .orElseThrow(() -> new PageTrashQueryException(HttpStatus.NOT_FOUND, "Workspace not found", "ERR40"));

        User user = userRepository.findById(userId)
                .orElseThrow(() -> new NoSuchElementException("User not found"));

        if (!workspaceRoleService.hasAccess(user, workspace)) {
            throw new PageTrashQueryException(HttpStatus.FORBIDDEN, "Access Denied", "ERR81");
        }

        int safeLimit = Math.max(1, limit);
        // The offset is not clamped here: -5 / 10 truncates to 0, while -15 gives page -1, which
        // PageRequest.of rejects.
        int pageNumber = offset / safeLimit;
        // No sort is given, so the order is whatever the query returns.
        Pageable pageable = PageRequest.of(pageNumber, safeLimit);

        // An empty query picks the unfiltered method. A null query throws on isEmpty.
        Page<io.taltelix.model.entity.Page> pages = query.isEmpty()
                ? pageTrashQueryRepository.findByWorkspace_IdAndDeletedAtIsNotNull(workspaceId, pageable)
                : pageTrashQueryRepository.findByWorkspace_IdAndDeletedAtIsNotNullAndTitleContainingIgnoreCase(workspaceId, query, pageable);

        return toSlice(pages, pageNumber, offset, safeLimit);
    }

    /**
     * The limit here is the clamped page size. Root pages get a null parentId, and total and
     * totalPages come from the page's count.
     */
    private TrashSlice toSlice(Page<io.taltelix.model.entity.Page> pages, int pageNumber, int offset, int limit) {
        List<TrashPageItem> items = pages.getContent()
                .stream()
                .map(page -> new TrashPageItem(
                        page.getId(),
                        page.getTitle(),
                        page.getIcon(),
                        page.getDeletedAt(),
                        page.getParentPage() != null ? page.getParentPage().getId() : null
                ))
                .toList();

        return new TrashSlice(
                pageNumber,
                offset,
                limit,
                pages.getTotalElements(),
                pages.getTotalPages(),
                items
        );
    }

    /**
     * Carries an HTTP status and error code through to ApiOperationException.
     */
    public static class PageTrashQueryException extends ApiOperationException {
        public PageTrashQueryException(HttpStatus status, String message, String code) {
            super(status, message, code);
        }
    }

    /**
     * page is the computed page index, and offset is the caller's value as received.
     */
    public record TrashSlice(
            int page,
            int offset,
            int limit,
            long total,
            int totalPages,
            List<TrashPageItem> pages
    ) {
    }

    public record TrashPageItem(
            UUID id,
            String title,
            String icon,
            Date deletedAt,
            UUID parentId
    ) {
    }
}
