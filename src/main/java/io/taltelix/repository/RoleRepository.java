/*
 * Looks up Role entities, keyed by Long ids, by their RoleName enum value.
 */
package io.taltelix.repository;

import io.taltelix.model.entity.Role;
import io.taltelix.model.enums.RoleName;

import java.util.Optional;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface RoleRepository extends CrudRepository<Role, Long> {
    /**
     * Returns an empty Optional when no role has that name.
     */
    Optional<Role> findByName(RoleName name);
}
