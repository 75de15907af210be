/*
 * CrudRepository for Workspace entities keyed by UUID. Its JPQL queries join through w.users, so
 * they return only workspaces where the given user is a member.
 */
package io.taltelix.model;

import io.taltelix.model.entity.Workspace;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface WorkspaceRepository extends CrudRepository<Workspace, UUID> {
    
    @Query("SELECT w FROM Workspace w JOIN w.users u WHERE u.id = :userId")
    Set<Workspace> findByUserId(@Param("userId") Long userId);
     
    /**
     * Empty when the workspace is missing or the user is not a member, so one call checks both
     * conditions.
     */
    @Query("SELECT w FROM Workspace w JOIN w.users u WHERE w.id = :workspaceId AND u.id = :userId")
    Optional<Workspace> findByIdAndUserId(@Param("workspaceId") UUID workspaceId, @Param("userId") Long userId);
    
    /**
     * COUNT(w) > 0 makes the query itself yield the boolean.
     */
    @Query("SELECT COUNT(w) > 0 FROM Workspace w JOIN w.users u WHERE w.id = :workspaceId AND u.id = :userId")
    boolean existsByIdAndUserId(@Param("workspaceId") UUID workspaceId, @Param("userId") Long userId);
}
