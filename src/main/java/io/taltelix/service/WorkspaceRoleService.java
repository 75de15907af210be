/*
 * Answers role questions about one user in one workspace. Each call loads that user's role record
 * through the repository, and nothing is cached, so every check runs one query. hasAccess only
 * asks whether a record exists, while the other checks compare the stored role with one or two
 * role names.
 */
package io.taltelix.service;

import io.taltelix.model.entity.User;
import io.taltelix.model.entity.UserWorkspaceRole;
import io.taltelix.model.entity.Workspace;
import io.taltelix.model.enums.WorkspaceRoleName;
import io.taltelix.repository.UserWorkspaceRoleRepository;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Transactions are read-only by default, since every method here only reads.
 */
@Service
@Transactional(readOnly = true)
@RequiredArgsConstructor
public class WorkspaceRoleService {

    private final UserWorkspaceRoleRepository userWorkspaceRoleRepository;
    
    public boolean isOwner(User user, Workspace workspace) {
        return hasRole(user, workspace, WorkspaceRoleName.ROLE_OWNER);
    }

    public boolean isParticipant(User user, Workspace workspace) {
        return hasRole(user, workspace, WorkspaceRoleName.ROLE_PARTICIPANT);
    }

    public boolean isGuest(User user, Workspace workspace) {
        return hasRole(user, workspace, WorkspaceRoleName.ROLE_GUEST);
    }

    public boolean hasAccess(User user, Workspace workspace) {
        return userWorkspaceRoleRepository.findByUserAndWorkspace(user, workspace).isPresent();
    }

    private boolean hasRole(User user, Workspace workspace, WorkspaceRoleName roleName) {
        Optional<UserWorkspaceRole> roleOpt = userWorkspaceRoleRepository.findByUserAndWorkspace(user, workspace);
        // An absent record yields false; for example, a user with no role in the workspace is not
        // a guest.
        return roleOpt.isPresent() && roleOpt.get().getRole().equals(roleName);
    }
    public boolean isOwnerOrAdmin(User user, Workspace workspace) {
        Optional<UserWorkspaceRole> userWorkspaceRole = userWorkspaceRoleRepository.findByUserAndWorkspace(user, workspace);
        // Treats admin like owner; an absent record maps to false through orElse.
        return userWorkspaceRole
                .map(role -> role.getRole() == WorkspaceRoleName.ROLE_OWNER || role.getRole() == WorkspaceRoleName.ROLE_ADMIN)
                .orElse(false);
    }
}
