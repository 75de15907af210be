/*
 * Paged read queries over soft-deleted pages, meaning rows whose deletedAt is set, in one
 * workspace, with an optional case-insensitive title substring filter.
 */
package io.taltelix.repository;

import io.taltelix.model.entity.Page;

import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.Repository;

/**
 * Extends the bare Repository marker, so only these finders are exposed and nothing can save or
 * delete.
 */
public interface PageTrashQueryRepository extends Repository<Page, UUID> {
    org.springframework.data.domain.Page<Page> findByWorkspace_IdAndTitleContainingIgnoreCaseAndDeletedAtIsNotNull(UUID workspaceId, String title, Pageable pageable);

    org.springframework.data.domain.Page<Page> findByWorkspace_IdAndDeletedAtIsNotNull(UUID workspaceId, Pageable pageable);

    /**
     * Same filter as the title query above with its arguments in another order.
     */
    org.springframework.data.domain.Page<Page> findByWorkspace_IdAndDeletedAtIsNotNullAndTitleContainingIgnoreCase(UUID workspaceId, String q, Pageable pageable);
}
