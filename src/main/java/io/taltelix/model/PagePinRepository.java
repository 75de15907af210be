/*
 * Repository for PagePin rows keyed by Long ids. The page lookup returns an Optional, so more than
 * one pin for a page makes it fail.
 */
package io.taltelix.model;

import io.taltelix.model.entity.PagePin;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@SuppressWarnings("SqlResolve")
@Repository
public interface PagePinRepository extends JpaRepository<PagePin, Long> {
  Optional<PagePin> findByPageId(UUID pageId);
}
