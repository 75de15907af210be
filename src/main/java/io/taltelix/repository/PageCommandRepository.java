/*
 * Write-side access to pages: saving an entity, updating its content directly, and reading it
 * under a row lock.
 */
package io.taltelix.repository;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.Repository;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface PageCommandRepository extends Repository<io.taltelix.model.entity.Page, UUID> {
  <S extends io.taltelix.model.entity.Page> S save(S page);

  /**
   * The bulk update bypasses loaded entities. Pending changes are flushed first and the
   * persistence context is cleared afterwards, so a later read reloads the content. It returns the
   * number of rows updated, which is 0 for an unknown id.
   */
  @Modifying(clearAutomatically = true, flushAutomatically = true)
  @Transactional
  @Query("UPDATE Page p SET p.content = :content, p.updatedAt = current_timestamp WHERE p.id = :id")
  int updateContent(@Param("id") UUID id, @Param("content") Map<String, Object> content);

  /**
   * PESSIMISTIC_WRITE takes a database row lock that is held until the surrounding transaction
   * ends, so the caller must have a transaction open.
   */
  @Lock(LockModeType.PESSIMISTIC_WRITE)
  @Query("select p from Page p where p.id = :id")
  Optional<io.taltelix.model.entity.Page> findByIdForUpdate(@Param("id") UUID id);
}
