/*
 * Spring Data JPA repository for workspace roles, adding a lookup of one role by its enum name.
 */
package io.taltelix.repository;

import io.taltelix.model.entity.WorkspaceRole;
import io.taltelix.model.enums.WorkspaceRoleName;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface WorkspaceRoleRepository extends JpaRepository<WorkspaceRole, Long> {
    Optional<WorkspaceRole> findByName(WorkspaceRoleName name);
}
