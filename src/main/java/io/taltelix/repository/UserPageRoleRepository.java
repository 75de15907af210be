/*
 * Spring Data JPA access to per-user page roles, mixing derived finders and deletes with JPQL bulk
 * statements. Rows may point to an inheritanceSourcePage, and several statements either delete
 * such rows or clear that link for a set of pages. The bulk update and deletes write straight to
 * the database and return the number of rows they affect. Only setRole also clears the persistence
 * context, so after the other bulk statements, entities already loaded in the session can still
 * show the old state.
 */
package io.taltelix.repository;

import io.taltelix.model.entity.UserPageRole;
import io.taltelix.model.enums.PageAccess;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface UserPageRoleRepository extends JpaRepository<UserPageRole, UUID> {

	Optional<UserPageRole> findByUser_IdAndPage_Id(Long userId, UUID pageId);

	List<UserPageRole> findAllByPage_Id(UUID pageId);

	void deleteByUser_IdAndPage_Id(Long userId, UUID pageId);
	
	/**
	 * Join fetch loads each role's user in the same query, so reading the user afterwards needs no
	 * extra select per row.
	 */
	@Query("""
		    select upr
		    from UserPageRole upr
		    join fetch upr.user u
		    where upr.page.id in :pageIds
		""")
		List<UserPageRole> findAllByPage_IdIn(@Param("pageIds") Collection<UUID> pageIds);
	
	/**
	 * Flushes pending changes before the update and detaches cached entities after it, so later
	 * reads see the new role; returns 0 when the user has no row on that page.
	 */
	@Modifying(clearAutomatically = true, flushAutomatically = true)
		@Query("""
		   update UserPageRole upr
		   set upr.role = :role
		   where upr.user.id = :userId and upr.page.id = :pageId
		""")
		int setRole(
			@Param("userId") Long userId,
			@Param("pageId") UUID pageId,
			@Param("role") PageAccess role
		);
	
	List<UserPageRole> findAllByUser_IdAndPage_IdIn(Long userId, Collection<UUID> pageIds);
	
	/**
	 * Deletes the user's rows whose inheritanceSourcePage is the given page; pending changes are
	 * flushed first, but the context is not cleared.
	 */
	@Modifying(flushAutomatically = true)
		@Query("""
		  delete from UserPageRole upr
		  where upr.user.id = :userId
		    and upr.inheritanceSourcePage.id = :sourcePageId
		""")
		int deleteAllByUserAndInheritanceSource(
		    @Param("userId") Long userId,
		    @Param("sourcePageId") UUID sourcePageId
		);
		
		/**
		 * Rows on these pages with a null inheritance source are kept.
		 */
		@Modifying(flushAutomatically = true)
			@Query("""
			  delete from UserPageRole upr
			  where upr.page.id in :pageIds
			    and upr.inheritanceSourcePage is not null
			""")
			int deleteInheritedAdjustmentsByPageIds(@Param("pageIds") Collection<UUID> pageIds);

			/**
			 * Keeps the same rows the delete above would remove but nulls their inheritance
			 * source, so later calls to either statement skip them.
			 */
			@Modifying(flushAutomatically = true)
			@Query("""
			  update UserPageRole upr
			  set upr.inheritanceSourcePage = null
			  where upr.page.id in :pageIds
			    and upr.inheritanceSourcePage is not null
			""")
			int detachInheritedAdjustmentsByPageIds(@Param("pageIds") Collection<UUID> pageIds);
			
	/**
	 * An empty q switches off the title filter; otherwise q is a case-insensitive substring, so q
	 * "plan" matches the title "Q3 Planning". The page, its parent and its workspace are fetched
	 * in one query, deleted pages are skipped, and newest updates come first.
	 */
	@Query("""
		    select upr
		    from UserPageRole upr
		    join fetch upr.page p
		    left join fetch p.parentPage
		    left join fetch p.workspace
		    where upr.user.id = :userId
		      and p.workspace.id = :workspaceId
		      and (:q = '' or lower(p.title) like lower(concat('%', :q, '%')))
		      and p.deletedAt is null
		    order by p.updatedAt desc
		""")
		List<UserPageRole> findSharedPageRolesForUserInWorkspace(
		        @Param("userId") Long userId,
		        @Param("workspaceId") UUID workspaceId,
		        @Param("q") String q);

			/**
			 * Same as the query above but without the workspace filter, so roles from every
			 * workspace are returned.
			 */
			@Query("""
			    select upr
			    from UserPageRole upr
			    join fetch upr.page p
			    left join fetch p.parentPage
			    left join fetch p.workspace
			    where upr.user.id = :userId
			      and (:q = '' or lower(p.title) like lower(concat('%', :q, '%')))
			      and p.deletedAt is null
			    order by p.updatedAt desc
			""")
			List<UserPageRole> findSharedPageRolesForUser(
			        @Param("userId") Long userId,
			        @Param("q") String q);
                    
    /**
     * Derived delete: Spring Data loads the matching entities and removes them one by one, unlike
     * the JPQL bulk deletes here.
     */
    void deleteAllByPage_IdIn(Collection<UUID> pageIds);

    @Modifying
    @Query("delete from UserPageRole upr where upr.user.id = :uid and upr.page.id in :ids")
    int deleteAllForUserOnPages(@Param("uid") Long uid, @Param("ids") Set<UUID> ids);
    
}
