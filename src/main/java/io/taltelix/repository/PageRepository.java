package io.taltelix.repository;

import io.taltelix.model.entity.Page;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Repository for managing Page entities in the system.
 */
@Repository
public interface PageRepository extends CrudRepository<Page, UUID> {
	/**
	 * Finds all pages that belong to a specific workspace.
	 */
    List<Page> findByWorkspace_Id(UUID workspaceId);
    
    /**
     *  Finds a single page by its reference.
     */
    Optional<Page> findByReference(String reference);
    
    /**
     * Finds a page by its ID, ensuring it is not deleted or archived.
     */
    Optional<Page> findByIdAndDeletedAtIsNullAndArchivedAtIsNull(UUID pageId);
    
    /**
     * Finds all child pages of a given parent page ID.
     */
    List<Page> findByParentPage_Id(UUID parentPageId);
    
    /**
     * Finds all active child pages of a parent page, ordered by their position.
     */
    List<Page> findByParentPage_IdAndDeletedAtIsNullOrderByOrderAsc(UUID parentPageId);
    
    /**
     * Finds a page by its reference and the workspace it belongs to.
     */
    Page findByReferenceAndWorkspace_Id(String reference, UUID workspaceId);
    
    /**
     * Finds all root pages (top-level parent pages) in a specified workspace.
     */
    List<Page> findByWorkspace_IdAndParentPageIsNull(UUID workspaceId);
    
    /**
     * Gives root page with highest order value 
     */
    Optional<Page> findTopByWorkspace_IdAndParentPageIsNullAndDeletedAtIsNullOrderByOrderDesc(UUID workspaceId);
    
    /**
     * Paginated retrieval of top-level pages within a workspace.
     */
    org.springframework.data.domain.Page<Page> findByWorkspace_IdAndParentPageIsNull(UUID workspaceId, Pageable pageable);
    
    /**
     * Searches for pages by title (case-insensitive) within a workspace, with pagination support.
     */
    org.springframework.data.domain.Page<Page> findByTitleContainingIgnoreCaseAndWorkspace_Id(String title, UUID workspaceId, Pageable pageable);

    /**
     * Retrieves all non-deleted root pages for a specific workspace.
     */
    org.springframework.data.domain.Page<Page> findByWorkspace_IdAndParentPageIsNullAndDeletedAtIsNull(UUID workspaceId, Pageable pageable);
    
    /**
     * Paginated search for a workspace’s pages, excluding any that have been deleted.
     */
    org.springframework.data.domain.Page<Page> findByWorkspace_IdAndDeletedAtIsNull(UUID workspaceId, Pageable pageable);
    
    /**
     * Retrieves all active pages in a workspace, ordered by their last update time (newest first).
     */
    List<Page> findByWorkspace_IdAndDeletedAtIsNullOrderByUpdatedAtDesc(UUID workspaceId);
    
    /**
     * Finds all active child pages of a given parent page.
     */
    List<Page> findByParentPage_IdAndDeletedAtIsNull(UUID parentPageId);
    
    /**
     * Searches for public pages by title within a workspace.
     * The search is performed case-insensitively.
     */
    @Query("SELECT p FROM Page p WHERE LOWER(p.title) LIKE LOWER(CONCAT('%', :query, '%')) AND p.workspace.id = :workspaceId AND p.isPublic = true AND p.deletedAt IS NULL")
    org.springframework.data.domain.Page<Page> searchPublicPagesByTitleAndWorkspace(
           @Param("query") String query,
           @Param("workspaceId") UUID workspaceId,
           Pageable pageable);
    

    /**
     * Finds the top-ordered active child page of a given parent page filtering out deleted ones.
     */
    Optional<Page> findTopByParentPage_IdAndDeletedAtIsNullOrderByOrderDesc(UUID parentId);
    
    /**
     * Finds a page by its short URL.
     */
    Optional<Page> findByShortUrl(String shortUrl);
    
    /**
     * Finds pages by title and workspace ignoring pages that are marked as deleted.
     */
    org.springframework.data.domain.Page<Page> findByTitleContainingIgnoreCaseAndWorkspace_IdAndDeletedAtIsNull(
        String title,
        UUID workspaceId,
        Pageable pageable);
    
    /**
     * Finds pages by title and workspace ignoring pages that are marked as deleted and ordered by last update (newest first).
     */
    List<Page> findByTitleContainingIgnoreCaseAndWorkspace_IdAndDeletedAtIsNullOrderByUpdatedAtDesc(
        String title,
        UUID workspaceId);
    
    /**
     * Finds a page by its ID that has not been marked as deleted.
     */
    Optional<Page> findByIdAndDeletedAtIsNull(UUID id);
    
    /**
     * Retrieves all public pages that have not been soft-deleted.
     */
    @Query("SELECT p FROM Page p WHERE p.isPublic = true AND p.deletedAt IS NULL")
    List<Page> findAllPublicActivePages();
    
    /**
     * Finds the parent page id of the given child page.
     */
    @Query("select p.parentPage.id from Page p where p.id = :pageId")
    UUID findParentId(@Param("pageId") UUID pageId);
    
    /**
     * Finds the workspace id of the given page.
     */
    @Query("select p.workspace.id from Page p where p.id = :pageId")
	Optional<UUID> findWorkspaceId(@Param("pageId") UUID pageId);
	
	/**
	 * Finds all pages deleted before the given cutoff.
	 */
	List<Page> findByDeletedAtBefore(Date cutoff);

}
