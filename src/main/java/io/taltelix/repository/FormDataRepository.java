/*
 * Spring Data repository for form submission rows. It adds a lookup scoped to one form and
 * existence checks keyed by form plus user id or by form plus device uid.
 */
package io.taltelix.repository;

import io.taltelix.model.entity.FormData;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FormDataRepository extends JpaRepository<FormData, UUID> {
  Optional<FormData> findByIdAndFormId(UUID id, UUID formId);

  boolean existsByFormIdAndUserId(UUID formId, Long userId);

  boolean existsByFormIdAndDeviceUid(UUID formId, String deviceUid);
}
