/*
 * Spring Data JPA repository for UserFormPreferences keyed by Long. It adds no queries beyond the
 * inherited ones.
 */
package io.taltelix.repository;

import io.taltelix.model.entity.UserFormPreferences;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface UserFormPreferencesRepository extends JpaRepository<UserFormPreferences, Long> {}
