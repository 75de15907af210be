/*
 * Lists the Page entities of one workspace through a derived query on the workspace id.
 */
package io.taltelix.repository;

import io.taltelix.model.entity.Page;

import java.util.List;
import java.util.UUID;

import org.springframework.data.repository.Repository;

/**
 * Repository for workspace public page query.
 */
public interface PublicWorkspacePageQueryRepository extends Repository<Page, UUID> {
    /**
     * The query applies no visibility or deletion filter.
     */
    List<Page> findByWorkspace_Id(UUID workspaceId);
}
