/*
 * Reads active page templates, loading each template's category in the same query through an
 * entity graph.
 */
package io.taltelix.repository;

import io.taltelix.model.entity.PageTemplate;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PageTemplateRepository extends JpaRepository<PageTemplate, UUID> {
	
	@EntityGraph(attributePaths = "category")
	List<PageTemplate> findByIsActiveTrueOrderBySortOrderAscSlugAsc();

	/**
	 * Matches on the related category's slug, so an unknown slug yields an empty list.
	 */
	@EntityGraph(attributePaths = "category")
	List<PageTemplate> findByCategory_SlugAndIsActiveTrueOrderBySortOrderAscSlugAsc(String slug);

	/**
	 * An existing template that is not active comes back as an empty Optional.
	 */
	@EntityGraph(attributePaths = "category")
	Optional<PageTemplate> findByIdAndIsActiveTrue(UUID id);
}
