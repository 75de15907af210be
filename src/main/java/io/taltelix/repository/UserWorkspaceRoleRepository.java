package io.taltelix.repository;

import io.taltelix.model.entity.User;
import io.taltelix.model.entity.UserWorkspaceRole;
import io.taltelix.model.entity.Workspace;
import io.taltelix.model.enums.WorkspaceRoleName;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Repository for managing {@link UserWorkspaceRole} entities.
 */
public interface UserWorkspaceRoleRepository extends JpaRepository<UserWorkspaceRole, Long> {
	/**
     * Find a single role mapping for a user & workspace pair.
     */
    Optional<UserWorkspaceRole> findByUserAndWorkspace(User user, Workspace workspace);
    
    /**
     * Find multiple role mappings for a user & workspace pair.
     */
    List<UserWorkspaceRole> findAllByUserAndWorkspace(User user, Workspace workspace);

    /**
     * Delete all role mappings for a given user.
     */
    void deleteByUserId(Long userId);

    /**
     * Delete all role mappings for a given workspace.
     */
    void deleteByWorkspace(Workspace workspace);

    /**
     * List all workspaces this user belongs to with their roles.
     */
    List<UserWorkspaceRole> findByUser(User user);

    /**
     * List all members of a workspace with their roles.
     */
    List<UserWorkspaceRole> findByWorkspace(Workspace workspace);
    
    /**
     * Finds the primary workspace owner for the given workspace and role.
     */
    @Query("select uwr.user from UserWorkspaceRole uwr where uwr.id = (select min(o.id) from UserWorkspaceRole o where o.workspace.id = :wsId and o.role = :role)")
    Optional<User> findPrimaryWorkspaceOwner(@Param("wsId") UUID workspaceId, @Param("role") WorkspaceRoleName role);
    
    /**
     * Finds the earliest role mapping in a workspace with the given role.
     */
    Optional<UserWorkspaceRole> findFirstByWorkspace_IdAndRoleOrderByIdAsc(UUID wsId, WorkspaceRoleName role);
    
    /**
     * Finds the most recent role mapping of a user with the given role.
     */
    Optional<UserWorkspaceRole> findTopByUser_IdAndRoleOrderByIdDesc(Long userId, WorkspaceRoleName role);
    
    /**
     * Checks if a user has one of the given roles in the specified workspace.
     */
    boolean existsByUser_IdAndWorkspace_IdAndRoleIn(Long userId, UUID workspaceId, Collection<WorkspaceRoleName> roles);
}
