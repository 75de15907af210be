/*
 * Queries active form templates as a full list, by category slug, or by id.
 */
package io.taltelix.repository;

import io.taltelix.model.entity.FormTemplate;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface FormTemplateRepository extends JpaRepository<FormTemplate, UUID> {
  /**
   * The entity graph fetches category in the same query, so reading each template's category does
   * not trigger a separate query per row.
   */
  @EntityGraph(attributePaths = "category")
  List<FormTemplate> findByIsActiveTrueOrderBySortOrderAscSlugAsc();

  @EntityGraph(attributePaths = "category")
  List<FormTemplate> findByCategory_SlugAndIsActiveTrueOrderBySortOrderAscSlugAsc(String slug);

  @EntityGraph(attributePaths = "category")
  Optional<FormTemplate> findByIdAndIsActiveTrue(UUID id);
}
