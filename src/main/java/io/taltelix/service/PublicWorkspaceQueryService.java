/*
 * Builds a read-only snapshot of a public workspace: its non-deleted, non-archived pages, its
 * members with their role names, and the owner's plan. A workspace that is missing or not public
 * yields the not-found exception. Both the member roles and the owner are found by looking up each
 * user's role in the workspace through the role repository.
 */
package io.taltelix.service;

import io.taltelix.model.entity.Page;
import io.taltelix.model.entity.User;
import io.taltelix.model.entity.UserWorkspaceRole;
import io.taltelix.model.entity.Workspace;
import io.taltelix.model.enums.WorkspaceRoleName;
import io.taltelix.repository.PublicWorkspacePageQueryRepository;
import io.taltelix.repository.UserWorkspaceRoleRepository;
import io.taltelix.repository.WorkspaceRepository;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class PublicWorkspaceQueryService {

    private final WorkspaceRepository workspaceRepository;
    private final PublicWorkspacePageQueryRepository publicWorkspacePageQueryRepository;
    private final UserWorkspaceRoleRepository userWorkspaceRoleRepository;
    private final PageArchiveService pageArchiveService;

    @Transactional(readOnly = true)
    public PublicWorkspaceResult getPublicWorkspace(final UUID workspaceId) {
        // Missing and non-public workspaces are treated alike, so callers cannot tell them apart.
        final Workspace workspace = workspaceRepository.findById(workspaceId)
                .filter(Workspace::isPublic)
                .orElseThrow(PublicWorkspaceNotFoundException::new);

        // Deleted and effectively archived pages are omitted here, while non-public pages are kept
        // and marked through isPublic.
        final List<PublicWorkspacePage> pages = publicWorkspacePageQueryRepository
                .findByWorkspace_Id(workspace.getId())
                .stream()
                .filter(page -> page.getDeletedAt() == null && !page.isDeleted())
                .filter(page -> !pageArchiveService.isArchivedEffective(page))
                .map(this::toPage)
                .collect(Collectors.toList());

        // Every user must have a role row in this workspace; a single missing role aborts the
        // whole request with a RuntimeException.
        final List<PublicWorkspaceMember> members = workspace.getUsers().stream()
                .map(user -> {
                    final UserWorkspaceRole role = userWorkspaceRoleRepository.findByUserAndWorkspace(user, workspace)
                            .orElseThrow(() -> new RuntimeException("Role not found for user in workspace"));
                    return new PublicWorkspaceMember(user.getId().toString(), role.getRole().name());
                })
                .collect(Collectors.toList());

        // Looks up each user's role again and takes the first user with ROLE_OWNER; a workspace
        // with no owner fails, because the response needs the owner's plan.
        final User owner = workspace.getUsers().stream()
                .filter(user -> {
                    final UserWorkspaceRole role = userWorkspaceRoleRepository.findByUserAndWorkspace(user, workspace)
                            .orElseThrow(() -> new RuntimeException("Role not found for user in workspace"));
                    return role.getRole() == WorkspaceRoleName.ROLE_OWNER;
                })
                .findFirst()
                .orElseThrow(() -> new RuntimeException("Owner not found for workspace"));

        return new PublicWorkspaceResult(
                workspace.getId().toString(),
                workspace.getName(),
                workspace.getIcon(),
                members,
                pages,
                workspace.getCreatedAt(),
                workspace.getFavorites().stream().map(Object::toString).collect(Collectors.toList()),
                workspace.getAvatarUrl(),
                owner.getPlan(),
                workspace.isPublic()
        );
    }

    /**
     * parentId is null for top-level pages, and the page's hasChildren flag is exposed as
     * includeChildren.
     */
    private PublicWorkspacePage toPage(final Page page) {
        return new PublicWorkspacePage(
                page.getId().toString(),
                page.getReference(),
                page.getPath(),
                page.getIcon(),
                page.getTitle(),
                page.getCreatedAt(),
                page.getFavorite(),
                page.getUpdatedAt(),
                page.getOrder(),
                page.getParentPage() != null ? page.getParentPage().getId() : null,
                page.isPublic(),
                page.isHasChildren()
        );
    }

    public static final class PublicWorkspaceNotFoundException extends RuntimeException {}

    /**
     * id is the user id as a string, and role is the enum constant's name, such as ROLE_OWNER.
     */
    public record PublicWorkspaceMember(String id, String role) {}

    public record PublicWorkspacePage(
            String id,
            String reference,
            String path,
            String icon,
            String title,
            Date createdAt,
            List<String> favorite,
            Date updatedAt,
            int order,
            UUID parentId,
            boolean isPublic,
            boolean includeChildren
    ) {}

    public record PublicWorkspaceResult(
            String workspaceId,
            String workspaceName,
            String workspaceIcon,
            List<PublicWorkspaceMember> members,
            List<PublicWorkspacePage> pages,
            Date createdAt,
            List<String> favorites,
            String avatarUrl,
            String plan,
            boolean isPublic
    ) {}
}
