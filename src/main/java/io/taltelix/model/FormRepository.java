/*
 * Spring Data JPA repository for Form entities. It offers paged lookups by owner and by workspace
 * that split forms on whether deletedAt is set, plus a lookup of forms deleted before a given
 * date.
 */
package io.taltelix.model;

import io.taltelix.model.entity.Form;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface FormRepository extends JpaRepository<Form, UUID> {
  org.springframework.data.domain.Page<Form> findByUserId(Long userId, Pageable pageable);

  org.springframework.data.domain.Page<Form> findByUserIdAndDeletedAtIsNull(Long userId, Pageable pageable);

  /**
   * Matches forms whose name contains the second argument, ignoring case, and whose deletedAt is
   * set; arguments bind by position, so the parameter name title has no effect.
   */
  org.springframework.data.domain.Page<Form> findByWorkspaceIdAndNameContainingIgnoreCaseAndDeletedAtIsNotNull(
      UUID workspaceId, String title, Pageable pageable);

  org.springframework.data.domain.Page<Form> findByWorkspaceIdAndDeletedAtIsNotNull(
      UUID workspaceId, Pageable pageable);

  List<Form> findByDeletedAtBefore(Date date);
}
