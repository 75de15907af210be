/*
 * Spring Data JPA repository for Invitation entities. It looks them up by token, by workspace, or
 * by email within a workspace, and deletes all of a workspace's invitations.
 */
package io.taltelix.model;

import io.taltelix.model.entity.Invitation;
import io.taltelix.model.entity.Workspace;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@SuppressWarnings("SqlResolve")
@Repository
public interface InvitationRepository extends JpaRepository<Invitation, UUID> {
    Optional<Invitation> findByToken(String token);
    /**
     * As a derived delete, Spring Data loads the matching invitations and removes each one, so a
     * transaction must be active.
     */
    void deleteByWorkspace(Workspace workspace);
    List<Invitation> findByWorkspace(Workspace workspace);
    Optional<Invitation> findByEmailAndWorkspaceId(String emailId, UUID workspaceId);
}
