/*
 * Finds a workspace's primary owner through the role repository, then checks ownership by
 * comparing user ids; a null workspace or missing owner makes isOwner false.
 */
package io.taltelix.service;

import io.taltelix.model.entity.User;
import io.taltelix.model.entity.Workspace;
import io.taltelix.model.enums.WorkspaceRoleName;
import io.taltelix.repository.UserWorkspaceRoleRepository;

import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class PageOwnerService {
    private final UserWorkspaceRoleRepository userWorkspaceRoleRepo;

    public Optional<User> resolveOwner(Workspace ws) {
        // Returning empty here keeps ws.getId() from failing on a null workspace.
        if (ws == null) return Optional.empty();
        return userWorkspaceRoleRepo.findPrimaryWorkspaceOwner(ws.getId(), WorkspaceRoleName.ROLE_OWNER);
    }

    /**
     * u must be non-null whenever an owner exists, because u.getId() runs inside map.
     */
    public boolean isOwner(User u, Workspace ws) {
        return resolveOwner(ws)
                .map(o -> Objects.equals(o.getId(), u.getId()))
                .orElse(false);
    }
}
