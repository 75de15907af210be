/*
 * Tracks import jobs through targeted JPQL updates that write only the named columns of one row by
 * id, rather than saving a whole entity. Each update flushes pending changes first and clears the
 * persistence context afterwards, so an ImportJob loaded before the call must be read again to see
 * the new values. Every update also stamps updatedAt with the database clock. Child jobs are found
 * through their parent job id.
 */
package io.taltelix.model;

import io.taltelix.model.entity.ImportJob;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface ImportJobRepository extends JpaRepository<ImportJob, UUID> {
    /**
     * Returns the number of rows changed, so 0 means no job has that id.
     */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Transactional
    @Query("UPDATE ImportJob j SET j.status = :status, j.updatedAt = current_timestamp WHERE j.id = :id")
    int updateStatus(@Param("id") UUID id,
                     @Param("status") ImportJobStatus status);

    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Transactional
    @Query("UPDATE ImportJob j SET j.totalPages = :totalPages, j.updatedAt = current_timestamp WHERE j.id = :id")
    int updateTotalPages(@Param("id") UUID id,
                         @Param("totalPages") Integer totalPages);

    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Transactional
    @Query("UPDATE ImportJob j SET j.processedPages = :processed, j.pagesCreated = :pagesCreated, j.assetsStored = :assetsStored, j.updatedAt = current_timestamp WHERE j.id = :id")
    int updateProgress(@Param("id") UUID id,
                       @Param("processed") Integer processed,
                       @Param("pagesCreated") Integer pagesCreated,
                       @Param("assetsStored") Integer assetsStored);

    /**
     * Completing a job also clears errorMessage, so a job that had failed earlier ends with no
     * error text.
     */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Transactional
    @Query("UPDATE ImportJob j SET j.status = :status, j.rootPageId = :rootPageId, j.batchId = :batchId, j.pagesCreated = :pagesCreated, j.assetsStored = :assetsStored, j.errorMessage = null, j.updatedAt = current_timestamp WHERE j.id = :id")
    int markDone(@Param("id") UUID id,
                 @Param("status") ImportJobStatus status,
                 @Param("rootPageId") UUID rootPageId,
                 @Param("batchId") String batchId,
                 @Param("pagesCreated") Integer pagesCreated,
                 @Param("assetsStored") Integer assetsStored);

    /**
     * Leaves the counters and root page untouched; only the status and the message change.
     */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Transactional
    @Query("UPDATE ImportJob j SET j.status = :status, j.errorMessage = :errorMessage, j.updatedAt = current_timestamp WHERE j.id = :id")
    int markFailed(@Param("id") UUID id,
                   @Param("status") ImportJobStatus status,
                   @Param("errorMessage") String errorMessage);

    List<ImportJob> findAllByParentJobId(UUID parentJobId);
    /**
     * Same lookup as above, limited to jobs created by the given user.
     */
    List<ImportJob> findAllByParentJobIdAndCreatedBy(UUID parentJobId, Long createdBy);
}
