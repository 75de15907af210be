/*
 * JPA repository for forms. It adds a lookup of forms deleted before a cutoff date and two native
 * updates that change submit_count directly in the database instead of through a loaded entity.
 */
package io.taltelix.repository;

import io.taltelix.model.entity.Form;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface FormRepository extends JpaRepository<Form, UUID> {
  boolean existsByPublicToken(String publicToken);

  List<Form> findByDeletedAtBefore(Date cutoffDate);

  /**
   * flushAutomatically writes pending changes before the update and clearAutomatically empties the
   * persistence context afterwards, so later reads see the new count. coalesce treats a null count
   * as 0, so null becomes 1.
   */
  @Modifying(clearAutomatically = true, flushAutomatically = true)
  @Query(value = """
      update forms
         set submit_count = coalesce(submit_count, 0) + 1
       where id = :formId
      """, nativeQuery = true)
  int incrementSubmitCount(@Param("formId") UUID formId);

  /**
   * greatest keeps the count at or above zero, so a count of 0 stays 0. The returned int is the
   * number of rows updated, which is 0 when no form has that id.
   */
  @Modifying(clearAutomatically = true, flushAutomatically = true)
  @Query(value = """
      update forms
         set submit_count = greatest(coalesce(submit_count, 0) - 1, 0)
       where id = :formId
      """, nativeQuery = true)
  int decrementSubmitCount(@Param("formId") UUID formId);
}
