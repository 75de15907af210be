/*
 * Finds the access record for one page, archive scope and user, and removes every record that
 * belongs to an archive scope.
 */
package io.taltelix.repository;

import io.taltelix.model.entity.PageArchiveAccess;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PageArchiveAccessRepository extends JpaRepository<PageArchiveAccess, Long> {
  Optional<PageArchiveAccess> findByPage_IdAndArchiveScopeIdAndUser_Id(
      UUID pageId, UUID archiveScopeId, Long userId
  );

  /**
   * A derived delete method loads each matching entity and removes it individually, and it needs a
   * transaction already open.
   */
  void deleteByArchiveScopeId(UUID archiveScopeId);
}
