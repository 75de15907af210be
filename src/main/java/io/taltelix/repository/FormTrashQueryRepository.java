/*
 * Lists a workspace's soft-deleted forms, meaning those with a non-null deletedAt, one page at a
 * time. Results can optionally be filtered by a case-insensitive substring of the name.
 */
package io.taltelix.repository;

import io.taltelix.model.entity.Form;

import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.Repository;

public interface FormTrashQueryRepository extends Repository<Form, UUID> {
  Page<Form> findByWorkspaceIdAndDeletedAtIsNotNull(UUID workspaceId, Pageable pageable);

  Page<Form> findByWorkspaceIdAndNameContainingIgnoreCaseAndDeletedAtIsNotNull(
      UUID workspaceId, String keyword, Pageable pageable
  );
}
