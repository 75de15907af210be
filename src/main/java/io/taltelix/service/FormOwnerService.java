package io.taltelix.service;

import io.taltelix.model.entity.User;
import io.taltelix.model.entity.Workspace;
import io.taltelix.model.enums.WorkspaceRoleName;
import io.taltelix.repository.UserWorkspaceRoleRepository;

import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

/**
 * Resolves form ownership from workspace owner roles.
 *
 * <p>Ownership is represented by the workspace owner role, delegating to the
 * repository query that selects the primary {@code ROLE_OWNER} membership.</p>
 */
@Service
@RequiredArgsConstructor
public class FormOwnerService {

    private final UserWorkspaceRoleRepository userWorkspaceRoleRepository;

    public Optional<User> resolveOwner(Workspace ws) {
        if (ws == null) return Optional.empty();
        return userWorkspaceRoleRepository.findPrimaryWorkspaceOwner(ws.getId(), WorkspaceRoleName.ROLE_OWNER);
    }

    public boolean isOwner(User u, Workspace ws) {
        return resolveOwner(ws)
            .map(o -> Objects.equals(o.getId(), u.getId()))
            .orElse(false);
    }
}
