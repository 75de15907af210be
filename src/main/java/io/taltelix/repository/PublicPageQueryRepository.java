/*
 * Exposes only these three Page lookups, since it extends the bare Repository interface.
 */
package io.taltelix.repository;

import io.taltelix.model.entity.Page;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.repository.Repository;

/**
 * Repository for public page query.
 */
public interface PublicPageQueryRepository extends Repository<Page, UUID> {
    Optional<Page> findById(UUID id);

    Optional<Page> findByShortUrl(String shortUrl);

    /**
     * Returns the page's direct children only, not deeper descendants.
     */
    List<Page> findByParentPage_Id(UUID parentPageId);
}
