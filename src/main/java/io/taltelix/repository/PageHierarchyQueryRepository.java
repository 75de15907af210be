/*
 * Returns the ids of a page and its non-deleted descendants in tree order, computed in one
 * recursive database query.
 */
package io.taltelix.repository;

import io.taltelix.model.entity.Page;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.Repository;
import org.springframework.data.repository.query.Param;

/**
 * Ordered subtree ids (pre-order by page_order, stable by path). Includes root.
 * Native SQL; results are returned as UUID strings.
 */
public interface PageHierarchyQueryRepository extends Repository<Page, UUID> {

    /**
     * Each row carries its path of page_order values (null counts as 0), and arrays sort element
     * by element, so a parent sorts before its children: with root [0] and children [0,1] and
     * [0,2], grandchild [0,1,5] lands before [0,2]. A deleted or missing root gives an empty list,
     * and a deleted page hides its whole subtree. The id path stops cycles.
     */
    @Query(value = "" +
        "WITH RECURSIVE tree(id, parent_page_id, order_path, id_path) AS (\n" +
        "SELECT\n" +
        "    p.id,\n" +
        "    p.parent_page_id,\n" +
        "    ARRAY[COALESCE(p.page_order, 0)] AS order_path,\n" +
        "    ARRAY[p.id] AS id_path\n" +
        "FROM pages p\n" +
        "WHERE p.id = :rootId\n" +
        "  AND p.deletedat IS NULL\n" +
        "\n" +
        "UNION ALL\n" +
        "\n" +
        "SELECT\n" +
        "    c.id,\n" +
        "    c.parent_page_id,\n" +
        "    t.order_path || COALESCE(c.page_order, 0) AS order_path,\n" +
        "    t.id_path || c.id AS id_path\n" +
        "FROM pages c\n" +
        "JOIN tree t ON c.parent_page_id = t.id\n" +
        "WHERE c.deletedat IS NULL\n" +
        "  AND NOT c.id = ANY(t.id_path)\n" + // cycle guard
        ")\n" +
        "SELECT CAST(t.id AS text)\n" +
        "FROM tree t\n" +
        "ORDER BY t.order_path, t.id_path\n",
        nativeQuery = true)
    List<String> findSubtreeIdStringsOrdered(@Param("rootId") UUID rootId);
}
