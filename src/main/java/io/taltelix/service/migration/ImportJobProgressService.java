/*
 * Writes import job status and progress counters through the repository, each call in its own new
 * transaction (REQUIRES_NEW). Each update therefore commits on its own, independent of any
 * transaction the caller holds, and stays committed if that outer transaction later rolls back.
 * ImportJobRunner calls markRunning first, then the progress methods, and finishes with either
 * done or failed.
 */
package io.taltelix.service.migration;

import io.taltelix.model.enums.ImportJobStatus;
import io.taltelix.repository.ImportJobRepository;

import java.util.UUID;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class ImportJobProgressService {

  private final ImportJobRepository importJobRepository;

  @Transactional(propagation = Propagation.REQUIRES_NEW)
  public void markRunning(UUID jobId) {
    importJobRepository.updateStatus(jobId, ImportJobStatus.RUNNING);
  }

  @Transactional(propagation = Propagation.REQUIRES_NEW)
  public void setTotal(UUID jobId, int totalPages) {
    importJobRepository.updateTotalPages(jobId, totalPages);
  }

  @Transactional(propagation = Propagation.REQUIRES_NEW)
  public void progress(UUID jobId, int processed, int pagesCreated, int assetsStored) {
    importJobRepository.updateProgress(jobId, processed, pagesCreated, assetsStored);
  }

  @Transactional(propagation = Propagation.REQUIRES_NEW)
  public void done(UUID jobId, UUID rootPageId, String batchId, int pagesCreated, int assetsStored) {
    importJobRepository.markDone(jobId, ImportJobStatus.DONE, rootPageId, batchId, pagesCreated, assetsStored);
  }

  /**
   * Reached from the runner's catch path after the reporter is flushed, so failure is the last
   * status written for that run.
   */
  @Transactional(propagation = Propagation.REQUIRES_NEW)
  public void failed(UUID jobId, String error) {
    importJobRepository.markFailed(jobId, ImportJobStatus.FAILED, error);
  }
}
