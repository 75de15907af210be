/*
 * Spring Data repository giving CRUD access to role rows.
 */
package io.taltelix.model;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface WorkspaceRoleRepository extends JpaRepository<WorkspaceRole, Long> {
    /**
     * Empty if no row holds that name.
     */
    Optional<WorkspaceRole> findByName(WorkspaceRoleName name);
}
