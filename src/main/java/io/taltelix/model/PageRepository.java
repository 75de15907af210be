/*
 * Reads and edits Page rows. Derived queries filter by workspace, parent, title, short URL and
 * soft-delete state, and native PostgreSQL queries walk the parent_page_id hierarchy with
 * recursive CTEs. Soft deletion lives in the deletedAt column, so each finder either excludes
 * deleted pages, selects only them, or ignores the flag, as its IsNull or IsNotNull clause says.
 */
package io.taltelix.model;

import io.taltelix.model.entity.Page;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.transaction.Transactional;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface PageRepository extends CrudRepository<Page, UUID> {
  List<Page> findByWorkspace_Id(UUID workspaceId);

  Optional<Page> findByReference(String reference);

  List<Page> findByParentPage_Id(UUID parentPageId);

  Page findByReferenceAndWorkspace_Id(String referenceUrl, UUID workspaceId);

  List<Page> findByWorkspace_IdAndParentPageIsNull(UUID workspaceId);

  org.springframework.data.domain.Page<Page> findByWorkspace_IdAndParentPageIsNull(UUID workspaceId, Pageable pageable);

  org.springframework.data.domain.Page<Page> findByTitleContainingIgnoreCaseAndWorkspace_Id(
      String title, UUID workspaceId, Pageable pageable);

  /**
   * Trash search: pages with deletedAt set whose title contains the text, ignoring case.
   */
  org.springframework.data.domain.Page<Page> findByWorkspace_IdAndTitleContainingIgnoreCaseAndDeletedAtIsNotNull(
      UUID workspaceId, String title, Pageable pageable);

  org.springframework.data.domain.Page<Page> findByWorkspace_IdAndParentPageIsNullAndDeletedAtIsNull(
      UUID workspaceId, Pageable pageable);

  org.springframework.data.domain.Page<Page> findByWorkspace_IdAndDeletedAtIsNotNull(
      UUID workspaceId, Pageable pageable);

  List<Page> findByParentPage_IdAndDeletedAtIsNull(UUID parentPageId);

  org.springframework.data.domain.Page<Page> findByWorkspace_IdAndDeletedAtIsNotNullAndTitleContainingIgnoreCase(
      UUID workspaceId, String title, Pageable pageable);

  @Query("SELECT p FROM Page p "
             + "WHERE LOWER(p.title) LIKE LOWER(CONCAT('%', :query, '%')) "
             + "AND p.workspace.id = :workspaceId "
             + "AND p.isPublic = true "
             + "AND p.deletedAt IS NULL")
  org.springframework.data.domain.Page<Page> searchPublicPagesByTitleAndWorkspace(
      @Param("query") String query, @Param("workspaceId") UUID workspaceId, Pageable pageable);

  org.springframework.data.domain.Page<Page> findByParentPage_IdAndDeletedAtIsNull(UUID parentPageId, Pageable pageable);

  Optional<Page> findByShortUrl(String shortUrl);

  org.springframework.data.domain.Page<Page> findByTitleContainingIgnoreCaseAndWorkspace_IdAndDeletedAtIsNull(
      String title, UUID workspaceId, Pageable pageable);

  Optional<Page> findByIdAndDeletedAtIsNull(UUID id);

  @Query("SELECT p FROM Page p WHERE p.isPublic = true AND p.deletedAt IS NULL")
  List<Page> findAllPublicActivePages();

  /**
   * Collects the root and every descendant by repeatedly joining children on parent_page_id, then
   * keeps only public, non-deleted pages, so a public page under a private or deleted parent still
   * matches. An empty term skips the ILIKE title filter. The countQuery repeats the same tree and
   * filters so that page totals agree with the content.
   */
  @Query(
          value = """
          WITH RECURSIVE tree(id) AS (
            SELECT :rootId
            UNION ALL
            SELECT p.id
            FROM pages p
            JOIN tree t ON p.parent_page_id = t.id
          )
          SELECT DISTINCT p.*
          FROM pages p
          JOIN tree t ON t.id = p.id
          WHERE p.is_public = true
            AND p.deletedat IS NULL
            AND (:term = '' OR p.title ILIKE CONCAT('%', :term, '%'))
          ORDER BY p.updatedat DESC
          """,
          countQuery = """
          WITH RECURSIVE tree(id) AS (
            SELECT :rootId
            UNION ALL
            SELECT p.id
            FROM pages p
            JOIN tree t ON p.parent_page_id = t.id
          )
          SELECT COUNT(DISTINCT p.id)
          FROM pages p
          JOIN tree t ON t.id = p.id
          WHERE p.is_public = true
            AND p.deletedat IS NULL
            AND (:term = '' OR p.title ILIKE CONCAT('%', :term, '%'))
          """,
          nativeQuery = true)
  org.springframework.data.domain.Page<Page> searchPublicSubtreeByTitle(
      @Param("rootId") UUID rootId,
      @Param("term") String term,
      Pageable pageable);

  /**
   * Yields null both for a page without a parent and for an unknown id.
   */
  @Query("select p.parentPage.id from Page p where p.id = :pageId")
  UUID findParentId(@Param("pageId") UUID pageId);

  /**
   * Returns the page id plus all descendant ids as strings, deleted or not; the given id is always
   * in the list, even if no such page exists.
   */
  @Query(value = """
    WITH RECURSIVE tree(id) AS (
      SELECT CAST(:pageId AS uuid)
      UNION ALL
      SELECT p.id
      FROM pages p
      JOIN tree t ON p.parent_page_id = t.id
    )
    SELECT CAST(id AS text) FROM tree
    """, nativeQuery = true)
  List<String> findSubtreeIdStrings(@Param("pageId") UUID pageId);

  List<Page> findByDeletedAtBefore(Date date);

  /**
   * Writes content in a bulk update, bypassing entity lifecycle callbacks; managed Page instances
   * are detached afterwards by clearAutomatically.
   */
  @Modifying(clearAutomatically = true, flushAutomatically = true)
  @Transactional
  @Query(
          "UPDATE Page p SET p.content = :content, p.updatedAt = current_timestamp WHERE p.id = :id")
  int updateContent(@Param("id") UUID id,
                    @Param("content") Map<String, Object> content);

  /**
   * Lists the subtree in depth-first order. Each row carries the page_order values (null read as
   * 0) from the root down to itself, and an array sorts after its own prefix, so a parent comes
   * before its children. Example: root [0], children with orders 2 and 1 give [0,2] and [0,1], and
   * a grandchild under [0,1] with order 5 gives [0,1,5], which sorts between them. Equal orders
   * fall back to the id path. A deleted page drops its whole branch, and a deleted or missing root
   * yields an empty list.
   */
  @Query(
          value = """
          WITH RECURSIVE tree(id, parent_page_id, order_path, id_path) AS (
          SELECT
              p.id,
              p.parent_page_id,
              ARRAY[COALESCE(p.page_order, 0)] AS order_path,
              ARRAY[p.id] AS id_path
          FROM pages p
          WHERE p.id = :rootId
            AND p.deletedat IS NULL

          UNION ALL

          SELECT
              c.id,
              c.parent_page_id,
              t.order_path || COALESCE(c.page_order, 0) AS order_path,
              t.id_path || c.id AS id_path
          FROM pages c
          JOIN tree t ON c.parent_page_id = t.id
          WHERE c.deletedat IS NULL
          )
          SELECT CAST(t.id AS text)
          FROM tree t
          ORDER BY t.order_path, t.id_path
          """,
          nativeQuery = true)
  List<String> findSubtreeIdStringsOrdered(@Param("rootId") UUID rootId);
}
