/*
 * Repository for UserPageShortcut entries that tie a user to a page in a workspace under an
 * optional parent page. Queries list a user's shortcuts below a given parent or at the top level,
 * find one by user, page and workspace, and delete them per user and page or for a batch of pages.
 */
package io.taltelix.model;

import io.taltelix.model.entity.UserPageShortcut;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface UserPageShortcutRepository extends JpaRepository<UserPageShortcut, UUID> {
  List<UserPageShortcut> findByUser_IdAndWorkspace_IdAndParentPage_Id(Long userId, UUID workspaceId, UUID parentId);

  /**
   * Returns only the top-level shortcuts of the user in this workspace, namely those whose parent
   * page is unset.
   */
  List<UserPageShortcut> findByUser_IdAndWorkspace_IdAndParentPageIsNull(Long userId, UUID workspaceId);

  /**
   * Same top-level filter as the query above, but across every workspace of the user.
   */
  List<UserPageShortcut> findByUser_IdAndParentPageIsNull(Long userId);

  Optional<UserPageShortcut> findByUser_IdAndPage_IdAndWorkspace_Id(Long userId, UUID pageId, UUID workspaceId);

  void deleteByUser_IdAndPage_Id(Long userId, UUID pageId);

  /**
   * Removes the shortcuts of each page whose id is in the collection, for all users at once.
   */
  void deleteAllByPage_IdIn(Collection<UUID> pageIds);

  List<UserPageShortcut> findAllByPage_Id(UUID pageId);
}
