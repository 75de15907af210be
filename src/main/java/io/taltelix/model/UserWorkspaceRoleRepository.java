/*
 * Spring Data JPA repository for the UserWorkspaceRole rows that link a user to a workspace with a
 * role, keyed by Long ids. All methods but one are derived from their names by Spring Data, and
 * the explicit query resolves a workspace's primary owner.
 */
package io.taltelix.model;

import io.taltelix.model.entity.User;
import io.taltelix.model.entity.UserWorkspaceRole;
import io.taltelix.model.entity.Workspace;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface UserWorkspaceRoleRepository extends JpaRepository<UserWorkspaceRole, Long> {
    Optional<UserWorkspaceRole> findByUserAndWorkspace(User user, Workspace workspace);
    /**
     * Unlike findByUserAndWorkspace, this returns every matching row, so it also covers a pair
     * that holds several roles.
     */
    List<UserWorkspaceRole> findAllByUserAndWorkspace(User user, Workspace workspace);

    void deleteByUserId(Long userId);
    void deleteByWorkspace(Workspace workspace);

    List<UserWorkspaceRole> findByUser(User user);
    List<UserWorkspaceRole> findByWorkspace(Workspace workspace);

    /**
     * Picks the owner row with the lowest id in the workspace and returns its user. For example,
     * owner rows 5 and 9 give row 5's user, and a workspace with no owner row gives an empty
     * result.
     */
    @Query("select uwr.user from UserWorkspaceRole uwr where uwr.id = (select min(o.id) from UserWorkspaceRole o where o.workspace.id = :wsId and o.role = io.taltelix.model.WorkspaceRoleName.ROLE_OWNER)")
    Optional<User> findPrimaryWorkspaceOwner(@Param("wsId") UUID wsId);

    Optional<UserWorkspaceRole> findFirstByWorkspace_IdAndRoleOrderByIdAsc(
        UUID workspaceId, WorkspaceRoleName role);

    /**
     * Descending id order makes this the user's most recently inserted row with that role.
     */
    Optional<UserWorkspaceRole> findTopByUser_IdAndRoleOrderByIdDesc(Long userId, WorkspaceRoleName role);

    boolean existsByUser_IdAndWorkspace_IdAndRoleIn(Long userId, UUID workspaceId, Collection<WorkspaceRoleName> roles);
}
