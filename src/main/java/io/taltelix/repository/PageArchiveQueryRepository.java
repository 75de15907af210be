/*
 * Answers whether a page is archived, either directly through its own archivedAt or through any
 * ancestor. The two ancestor checks walk parent links upward using a recursive CTE in native SQL.
 */
package io.taltelix.repository;

import java.util.UUID;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.Repository;
import org.springframework.data.repository.query.Param;

public interface PageArchiveQueryRepository
    extends Repository<io.taltelix.model.entity.Page, UUID> {

  /**
   * Counts the matching rows and maps a positive count to true, so an unknown page id gives false.
   */
  @Query("select case when count(p) > 0 then true else false end "
      + "from Page p "
      + "where p.id = :pageId and p.archivedAt is not null")
  boolean isArchivedExplicit(@Param("pageId") UUID pageId);

  /**
   * The walk starts at the page itself and climbs parent_page_id, and id_path records the visited
   * ids so that a cycle in the parent chain ends the recursion. Excluding the start id means a
   * page archived only on itself gives false. For example, page C under archived page B gives true
   * for C.
   */
  @Query(value = """
      WITH RECURSIVE ancestors(id, parent_page_id, archived_at, id_path) AS (
          SELECT p.id, p.parent_page_id, p.archived_at, ARRAY[p.id]
          FROM pages p
          WHERE p.id = :pageId

          UNION ALL

          SELECT parent.id, parent.parent_page_id, parent.archived_at, child.id_path || parent.id
          FROM pages parent
          JOIN ancestors child ON child.parent_page_id = parent.id
          WHERE NOT parent.id = ANY(child.id_path)
      )
      SELECT EXISTS (
          SELECT 1
          FROM ancestors
          WHERE id <> CAST(:pageId AS uuid)
            AND archived_at IS NOT NULL
      )
      """, nativeQuery = true)
  boolean hasArchivedAncestor(@Param("pageId") UUID pageId);

  /**
   * This is the same walk without excluding the start page, so it returns true when the page
   * itself or any ancestor has archived_at set. That is the explicit check and the ancestor check
   * combined.
   */
  @Query(value = """
      WITH RECURSIVE ancestors(id, parent_page_id, archived_at, id_path) AS (
          SELECT p.id, p.parent_page_id, p.archived_at, ARRAY[p.id]
          FROM pages p
          WHERE p.id = :pageId

          UNION ALL

          SELECT parent.id, parent.parent_page_id, parent.archived_at, child.id_path || parent.id
          FROM pages parent
          JOIN ancestors child ON child.parent_page_id = parent.id
          WHERE NOT parent.id = ANY(child.id_path)
      )
      SELECT EXISTS (
          SELECT 1
          FROM ancestors
          WHERE archived_at IS NOT NULL
      )
      """, nativeQuery = true)
  boolean isArchivedEffective(@Param("pageId") UUID pageId);
}
