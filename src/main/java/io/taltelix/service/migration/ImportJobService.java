/*
 * Creates import job rows and, for file-based jobs, starts them. The ZIP and single-file creators
 * store the upload first, save a PENDING job that references the stored file id and register an
 * after-commit callback. That callback calls ImportJobRunner.runAsync only once the row is
 * committed and readable by the runner's findById. The batch and failed-child creators only save a
 * row and start nothing. The overloads without parentJobId delegate with null, and get loads a job
 * or throws.
 */
package io.taltelix.service.migration;

import io.taltelix.model.entity.ImportJob;
import io.taltelix.model.enums.FileNamespace;
import io.taltelix.model.enums.ImportJobStatus;
import io.taltelix.model.enums.ImportSource;
import io.taltelix.model.enums.ImportType;
import io.taltelix.payload.StoredFileResultDto;
import io.taltelix.repository.ImportJobRepository;
import io.taltelix.service.StoredFileService;

import java.util.UUID;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.web.multipart.MultipartFile;

@Service
@RequiredArgsConstructor
public class ImportJobService {

  private final ImportJobRepository importJobRepository;
  private final StoredFileService storedFileService;
  private final ImportJobRunner importJobRunner;

  // =========================================================
  // ZIP
  // =========================================================

  @Transactional
  public ImportJob createZipJob(
      ImportSource source,
      UUID workspaceId,
      UUID parentId,
      String title,
      MultipartFile zip,
      Long userId,
      UUID parentJobId
  ) {

    // The stored file's unique id becomes zipFileId, which is the field that sends the runner down
    // its ZIP path.
    StoredFileResultDto stored = storedFileService.store(
        zip,
        true,
        userId,
        FileNamespace.PAGES,
        "imports/zips"
    );

    ImportJob job = new ImportJob();
    job.setStatus(ImportJobStatus.PENDING);
    // A null source becomes AUTO, which the runner later resolves by inspecting the archive.
    job.setSource(source != null ? source : ImportSource.AUTO);
    job.setWorkspaceId(workspaceId);
    job.setParentId(parentId);
    job.setTitle(title);
    job.setCreatedBy(userId);
    job.setZipFileId(stored.getUniqueId());
    job.setParentJobId(parentJobId);

    ImportJob saved = importJobRepository.save(job);

    // registerSynchronization needs an active synchronized transaction, which @Transactional
    // supplies. If the transaction rolls back, afterCommit never fires and no job runs. Starting
    // the runner before commit could miss the uncommitted row, and the runner returns silently
    // when findById finds nothing.
    TransactionSynchronizationManager.registerSynchronization(
        new TransactionSynchronization() {
          @Override
          public void afterCommit() {
            importJobRunner.runAsync(saved.getId());
          }
        }
    );

    return saved;
  }

  /**
   * The direct call to the seven-argument overload runs inside this method's transaction.
   */
  @Transactional
  public ImportJob createZipJob(
      ImportSource source,
      UUID workspaceId,
      UUID parentId,
      String title,
      MultipartFile zip,
      Long userId
  ) {
    return createZipJob(source, workspaceId, parentId, title, zip, userId, null);
  }

  // =========================================================
  // SINGLE
  // =========================================================

  @Transactional
  public ImportJob createSingleJob(
      ImportType importType,
      UUID workspaceId,
      UUID parentId,
      String title,
      byte[] bytes,
      String originalFilename,
      String contentType,
      Long userId,
      UUID parentJobId
  ) {

    StoredFileResultDto stored = storedFileService.storeBytes(
        bytes,
        originalFilename,
        contentType,
        true,
        userId,
        FileNamespace.PAGES,
        "imports/single",
        "import"
    );

    ImportJob job = new ImportJob();
    job.setStatus(ImportJobStatus.PENDING);
    // Single-file jobs always use GENERIC; importType, not source, picks the handler in the
    // runner.
    job.setSource(ImportSource.GENERIC);
    job.setImportType(importType);
    job.setWorkspaceId(workspaceId);
    job.setParentId(parentId);
    job.setTitle(title);
    job.setCreatedBy(userId);
    // Only fileId is set, so the runner takes only its single-file path.
    job.setFileId(stored.getUniqueId());
    job.setParentJobId(parentJobId);

    ImportJob saved = importJobRepository.save(job);

    TransactionSynchronizationManager.registerSynchronization(
        new TransactionSynchronization() {
          @Override
          public void afterCommit() {
            importJobRunner.runAsync(saved.getId());
          }
        }
    );

    return saved;
  }

  @Transactional
  public ImportJob createSingleJob(
      ImportType importType,
      UUID workspaceId,
      UUID parentId,
      String title,
      byte[] bytes,
      String originalFilename,
      String contentType,
      Long userId
  ) {
    return createSingleJob(
        importType,
        workspaceId,
        parentId,
        title,
        bytes,
        originalFilename,
        contentType,
        userId,
        null
    );
  }

  // =========================================================
  // BATCH
  // =========================================================

  @Transactional
  public ImportJob createBatchJob(
      ImportSource source,
      UUID workspaceId,
      UUID parentId,
      String title,
      Long userId
  ) {

    // No file id is set and nothing is scheduled here, so the row stays PENDING until another call
    // updates it.
    ImportJob job = new ImportJob();
    job.setStatus(ImportJobStatus.PENDING);
    job.setSource(source != null ? source : ImportSource.AUTO);
    job.setWorkspaceId(workspaceId);
    job.setParentId(parentId);
    job.setTitle(title);
    job.setCreatedBy(userId);

    return importJobRepository.save(job);
  }

  @Transactional
  public ImportJob createFailedChildJob(
      ImportSource source,
      UUID workspaceId,
      UUID parentId,
      String title,
      Long userId,
      UUID parentJobId,
      String errorMessage
  ) {

    ImportJob job = new ImportJob();
    // Saved already FAILED with its error message. Batch status polling maps FAILED to ERROR and
    // reports this message.
    job.setStatus(ImportJobStatus.FAILED);
    job.setSource(source != null ? source : ImportSource.AUTO);
    job.setWorkspaceId(workspaceId);
    job.setParentId(parentId);
    job.setTitle(title);
    job.setCreatedBy(userId);
    job.setParentJobId(parentJobId);
    job.setErrorMessage(errorMessage);

    return importJobRepository.save(job);
  }

  // =========================================================
  // READ
  // =========================================================

  public ImportJob get(UUID jobId) {

    // A missing job throws IllegalArgumentException, the same type getBatchStatus throws for an
    // unknown batch.
    return importJobRepository.findById(jobId)
        .orElseThrow(
            () -> new IllegalArgumentException("Import job not found")
        );
  }
}
