/*
 * Finds a non-deleted page by id, and runs a paged, case-insensitive title search over the public
 * pages beneath a root page, with a matching count for the page totals.
 */
package io.taltelix.repository;

import io.taltelix.model.entity.Page;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.Repository;
import org.springframework.data.repository.query.Param;

/**
 * Read-only repository surface for public (unauthenticated) page search.
 */
public interface PublicPageSearchQueryRepository extends Repository<Page, UUID> {

    /**
     * A page whose deletedAt is set comes back as an empty Optional.
     */
    Optional<Page> findByIdAndDeletedAtIsNull(UUID id);

    /**
     * The walk starts from rootId as given, without checking that the row exists, and descends
     * through every child, deleted or private. Visibility and deletion are checked only on the
     * final rows, so a public page under a private parent still matches, and the root counts if it
     * is public. An empty term matches every title. Otherwise ILIKE matches a substring, with %
     * and _ in the term acting as wildcards. The count query repeats the same tree and filters.
     */
    @Query(
        value =
            "WITH RECURSIVE tree(id, id_path) AS (\n" +
            "  SELECT CAST(:rootId AS uuid), ARRAY[CAST(:rootId AS uuid)]\n" +
            "  UNION ALL\n" +
            "  SELECT p.id, t.id_path || p.id\n" +
            "  FROM pages p\n" +
            "  JOIN tree t ON p.parent_page_id = t.id\n" +
            "  WHERE NOT p.id = ANY(t.id_path)\n" +
            ")\n" +
            "SELECT DISTINCT p.*\n" +
            "FROM pages p\n" +
            "JOIN tree t ON t.id = p.id\n" +
            "WHERE p.is_public = true\n" +
            "  AND p.deletedat IS NULL\n" +
            "  AND (:term = '' OR p.title ILIKE CONCAT('%', :term, '%'))\n" +
            "ORDER BY p.updatedat DESC\n",
        countQuery =
            "WITH RECURSIVE tree(id, id_path) AS (\n" +
            "  SELECT CAST(:rootId AS uuid), ARRAY[CAST(:rootId AS uuid)]\n" +
            "  UNION ALL\n" +
            "  SELECT p.id, t.id_path || p.id\n" +
            "  FROM pages p\n" +
            "  JOIN tree t ON p.parent_page_id = t.id\n" +
            "  WHERE NOT p.id = ANY(t.id_path)\n" +
            ")\n" +
            "SELECT COUNT(DISTINCT p.id)\n" +
            "FROM pages p\n" +
            "JOIN tree t ON t.id = p.id\n" +
            "WHERE p.is_public = true\n" +
            "  AND p.deletedat IS NULL\n" +
            "  AND (:term = '' OR p.title ILIKE CONCAT('%', :term, '%'))\n",
        nativeQuery = true
    )
    org.springframework.data.domain.Page<Page> searchPublicSubtreeByTitle(
        @Param("rootId") UUID rootId,
        @Param("term") String term,
        Pageable pageable
    );
}
