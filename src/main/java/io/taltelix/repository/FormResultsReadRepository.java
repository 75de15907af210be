/*
 * Reads a form's submissions, either unordered or newest submittedAt first with descending id as
 * the tiebreak.
 */
package io.taltelix.repository;

import io.taltelix.model.entity.FormData;

import java.util.List;
import java.util.UUID;

import org.springframework.data.repository.Repository;

public interface FormResultsReadRepository extends Repository<FormData, UUID> {
  List<FormData> findByFormId(UUID formId);

  List<FormData> findByFormIdOrderBySubmittedAtDescIdDesc(UUID formId);
}
