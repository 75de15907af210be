/*
 * CRUD repository for Role rows that also finds a role by its RoleName value, returning empty when
 * none is stored.
 */
package io.taltelix.model;

import io.taltelix.model.entity.Role;

import java.util.Optional;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface RoleRepository extends CrudRepository<Role, Long> {
  Optional<Role> findByName(RoleName name);
}
