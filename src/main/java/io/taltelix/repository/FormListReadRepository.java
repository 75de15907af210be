/*
 * Read-only queries over forms, derived by Spring Data from the method names, each limited to one
 * user's forms whose deletedAt is null.
 */
package io.taltelix.repository;

import io.taltelix.model.entity.Form;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.Repository;

public interface FormListReadRepository extends Repository<Form, UUID> {
  Page<Form> findByUserIdAndDeletedAtIsNull(Long userId, Pageable pageable);

  Page<Form> findByUserIdAndDeletedAtIsNullAndNameContainingIgnoreCase(
      Long userId, String keyword, Pageable pageable
  );

  List<Form> findByUserIdAndDeletedAtIsNull(Long userId);

  /**
   * Ties in order are broken by createdAt and then id, so rows with equal values still come back
   * in a fixed sequence.
   */
  List<Form> findByUserIdAndDeletedAtIsNullOrderByOrderAscCreatedAtAscIdAsc(Long userId);

  /**
   * Returns the non-deleted form with the highest order, with ties going to the highest id, or an
   * empty Optional if the user has none.
   */
  Optional<Form> findTopByUserIdAndDeletedAtIsNullOrderByOrderDescIdDesc(Long userId);
}
