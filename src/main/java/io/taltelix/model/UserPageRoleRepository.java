/*
 * Stores per-user access levels on pages as UserPageRole rows. They are read singly, per page or
 * batch of pages, or projected into SharedPageDto lists for the pages shared with a user. Writes
 * either change a role in place or delete rows, ranging from one role of one user to every role on
 * a set of pages.
 */
package io.taltelix.model;

import io.taltelix.model.entity.UserPageRole;
import io.taltelix.payload.SharedPageDto;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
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
   * Fetches each role's user in the same query, so reading upr.user afterwards needs no extra
   * lookup.
   */
  @Query("""
        select upr
        from UserPageRole upr
        join fetch upr.user u
        where upr.page.id in :pageIds
        """)
  List<UserPageRole> findAllByPage_IdIn(@Param("pageIds") Collection<UUID> pageIds);

  /**
   * Only changes an existing row; returns 0 when the user has no role on that page.
   */
  @Modifying(clearAutomatically = true, flushAutomatically = true)
  @Query("""
        update UserPageRole upr
        set upr.role = :role
        where upr.user.id = :userId and upr.page.id = :pageId
        """)
  int setRole(@Param("userId") Long userId,
              @Param("pageId") UUID pageId,
              @Param("role") PageAccess role);

  List<UserPageRole> findAllByUser_IdAndPage_IdIn(
      Long userId, Collection<UUID> pageIds);

  /**
   * The left join keeps top-level pages, giving them a null parent id. A null workspaceId or an
   * empty q turns off that filter. The Pageable only limits and offsets rows, since a List result
   * carries no total count.
   */
  @Query("""
      select new io.taltelix.payload.SharedPageDto(
          p.id,
          p.title,
          p.icon,
          p.workspace.id,
          pp.id,
          p.isPublic,
          p.hasChildren,
          p.shortUrl,
          p.reference,
          p.updatedAt,
          upr.role
        )
        from UserPageRole upr
        join upr.page p
        left join p.parentPage pp
        where upr.user.id = :userId
          and (:workspaceId is null or p.workspace.id = :workspaceId)
          and (:q = '' or lower(p.title) like lower(concat('%', :q, '%')))
          and (p.deletedAt is null)
        order by p.updatedAt desc
    """)
  List<SharedPageDto> findSharedPagesForUser(
      @Param("userId") Long userId,
      @Param("workspaceId") UUID workspaceId,
      @Param("q") String q,
      Pageable pageable);

  void deleteAllByPage_IdIn(Collection<UUID> pageIds);

  @Modifying
  @Query("delete from UserPageRole upr where upr.user.id = :uid and upr.page.id in :ids")
  int deleteAllForUserOnPages(@Param("uid") Long uid, @Param("ids") Set<UUID> ids);

  /**
   * Unlike deleteAllForUserOnPages, removes only rows holding exactly this role, leaving any other
   * level the user has on those pages.
   */
  @Modifying
  @Query(
      "delete from UserPageRole upr "
        + "where upr.user.id = :userId and upr.page.id in :pageIds and upr.role = :role"
  )
  int deleteRoleForPages(@Param("userId") Long userId,
                         @Param("pageIds") Collection<UUID> pageIds,
                         @Param("role") PageAccess role);
}
