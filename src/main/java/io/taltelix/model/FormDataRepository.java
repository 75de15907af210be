/*
 * Derived queries over form entries. They list a form's entries, list them newest first with id
 * descending as the tiebreaker for equal timestamps, and check whether a user or a device already
 * submitted a form.
 */
package io.taltelix.model;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FormDataRepository extends JpaRepository<FormData, UUID> {
  List<FormData> findByFormId(UUID formId);

  List<FormData> findByFormIdOrderBySubmittedAtDescIdDesc(UUID formId);

  boolean existsByFormIdAndUserId(UUID formId, Long userId);

  boolean existsByFormIdAndDeviceUid(UUID formId, String deviceUid);
}
