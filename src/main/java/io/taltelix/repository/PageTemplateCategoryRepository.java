/*
 * Spring Data repository for template categories, with one derived listing query.
 */
package io.taltelix.repository;

import io.taltelix.model.entity.PageTemplateCategory;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PageTemplateCategoryRepository extends JpaRepository<PageTemplateCategory, UUID> {
	/**
	 * Only active categories are returned, and slug fixes the order among equal sort orders.
	 */
	List<PageTemplateCategory> findByIsActiveTrueOrderBySortOrderAscSlugAsc();
}
