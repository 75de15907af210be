package io.taltelix.repository;

import io.taltelix.model.entity.Page;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.Repository;

/**
 * Minimal Spring Data query surface for page tree reads.
 * Extends Repository so the CRUD methods are not exposed.
 */
public interface PageTreeQueryRepository extends Repository<Page, UUID> {

    Optional<Page> findById(UUID id);

    org.springframework.data.domain.Page<Page> findByParentPage_IdAndDeletedAtIsNull(UUID parentId, Pageable pageable);
}
