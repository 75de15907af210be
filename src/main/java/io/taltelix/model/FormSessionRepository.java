/*
 * Looks up form sessions by id, form, device or user, so callers can find or check a respondent's
 * session within one form.
 */
package io.taltelix.model;

import io.taltelix.model.entity.FormSession;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FormSessionRepository extends JpaRepository<FormSession, UUID> {
  Optional<FormSession> findByIdAndFormId(UUID id, UUID formId);

  /**
   * Empty when the device has no uncompleted session for the form; otherwise the most recently
   * started one.
   */
  Optional<FormSession> findTopByFormIdAndDeviceUidAndCompletedAtIsNullOrderByStartedAtDesc(
      UUID formId, String deviceUid);

  boolean existsByFormIdAndUserId(UUID formId, Long userId);

  boolean existsByFormIdAndDeviceUid(UUID formId, String deviceUid);

  Optional<FormSession> findByIdAndFormIdAndDeviceUid(UUID id, UUID formId, String deviceUid);
}
