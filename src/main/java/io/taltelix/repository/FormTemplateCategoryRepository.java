/*
 * Lists only active template categories, sorted by sortOrder, with slug breaking ties so that
 * equal sort orders come back in a fixed order.
 */
package io.taltelix.repository;

import io.taltelix.model.entity.FormTemplateCategory;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface FormTemplateCategoryRepository extends JpaRepository<FormTemplateCategory, UUID> {

  List<FormTemplateCategory> findByIsActiveTrueOrderBySortOrderAscSlugAsc();
}
