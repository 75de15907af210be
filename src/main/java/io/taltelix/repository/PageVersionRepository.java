package io.taltelix.repository;

import io.taltelix.model.entity.PageVersion;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface PageVersionRepository extends JpaRepository<PageVersion, UUID> {
       /**
       * Returns non deleted versions of a page
       */
        Page<PageVersion> findByPage_IdAndIsDeletedFalse(UUID pageId, Pageable pageable);
        
        /**
         * Get one version that belongs to a page.
         */
        Optional<PageVersion> findByIdAndPage_Id(UUID versionId, UUID pageId);
        
        /**
         * Gives the version of a page with the highest version number.
         */
        Optional<PageVersion> findTopByPage_IdOrderByVersionNoDesc(UUID pageId);
        
        /**
         * Get one non deleted version that belongs to a main page.
         */
        Optional<PageVersion> findByIdAndPage_IdAndIsDeletedFalse(UUID versionId, UUID pageId);
        
        /**
         * Get the newest non deleted version of a main page.
         */
        Optional<PageVersion> findTopByPage_IdAndIsDeletedFalseOrderByVersionNoDesc(UUID pageId);
        
        /**
         * Find the newest non deleted version of a main page and exclude one version.
         */
        Optional<PageVersion> findTopByPage_IdAndIsDeletedFalseAndIdNotOrderByVersionNoDesc( UUID pageId, UUID excludeVersionId);
        
        /**
         * Count normal versions for a page and ignores deleted versions.
         */
        long countByPage_IdAndIsDeletedFalse(UUID pageId);
        
        /**
         * Returns versions of a page, oldest first, where the deleted versions are ignored.
         */
        Page<PageVersion>  findByPage_IdAndIsDeletedFalseOrderByCreatedAtAsc(UUID pageId, Pageable pageable);
}
