/*
 * Executes one stored import job by id. It loads the job, marks it running and then runs a ZIP
 * import when the job has a zip file id and a single-file import when it has a file id. Progress
 * goes to a JobProgressReporter backed by ImportJobProgressService. Each path flushes the reporter
 * before recording completion, and any exception flushes it and records failure with a shortened
 * message. runAsync hands the work to the "importExecutor" pool through Spring's @Async, which
 * takes effect only when it is called through the Spring proxy.
 */
package io.taltelix.service.migration;

import io.taltelix.model.entity.ImportJob;
import io.taltelix.model.enums.ImportSource;
import io.taltelix.payload.ImportBatchResultDto;
import io.taltelix.repository.ImportJobRepository;
import io.taltelix.service.StoredFileService;

import java.nio.file.Path;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ImportJobRunner {

  private final ImportJobRepository importJobRepository;
  private final ArchiveImportDispatcher archiveImportDispatcher;
  private final ZipSourceDetector zipSourceDetector;
  private final StoredZipLoader storedZipLoader;
  private final ImportJobProgressService importJobProgressService;
  private final SinglePageImportService singlePageImportService;
  private final StoredFileService storedFileService;
  private final ImportValidationService importValidationService;

  @Async("importExecutor")
  public void runAsync(UUID jobId) {
    run(jobId);
  }

  public void run(UUID jobId) {

    // A missing job returns silently and writes no status at all.
    ImportJob job = importJobRepository.findById(jobId).orElse(null);
    if (job == null) {
      return;
    }

    JobProgressReporter reporter = new JobProgressReporter(jobId, importJobProgressService);

    try {
      importJobProgressService.markRunning(jobId);

      // The two checks are independent: neither branch returns, so both paths run if both ids are
      // set.
      if (job.getZipFileId() != null) {
        runZipImport(job, reporter);
      }

      if (job.getFileId() != null) {
        runSingleImport(job, reporter);
      }

    } catch (Exception e) {

      // Flushing first writes any buffered progress before the failure status, so the two don't
      // interleave out of order.
      reporter.flush();
      importJobProgressService.failed(jobId, shortMsg(e));

    }
  }

  // =========================================================
  // ZIP
  // =========================================================

  private void runZipImport(ImportJob job, JobProgressReporter reporter) {

    ImportSource source = job.getSource();

    Path zipPath = storedZipLoader.loadAsPath(job.getZipFileId());

    // AUTO is resolved by inspecting the archive, and the detected source then picks the importer.
    if (source == ImportSource.AUTO) {
      source = zipSourceDetector.detect(zipPath);
    }

    ImportBatchResultDto res = archiveImportDispatcher.importArchive(
        source,
        job.getWorkspaceId(),
        job.getParentId(),
        job.getTitle(),
        zipPath,
        job.getCreatedBy(),
        reporter
    );

    reporter.flush();
    importJobProgressService.done(
        job.getId(),
        res.getRootPageId(),
        res.getBatchId(),
        res.getPagesCreated(),
        res.getAssetsStored()
    );
  }

  // =========================================================
  // SINGLE
  // =========================================================

  private void runSingleImport(ImportJob job, JobProgressReporter reporter) {

    StoredFileService.StoredFileRead stored =
        storedFileService.read(job.getFileId());

    importValidationService.validateOrThrow(
        job.getImportType(),
        stored.bytes(),
        stored.originalFileName()
    );

    // A single-file import always counts as one page: total 1, then one page processed with zero
    // assets, and done records 1 and 0.
    reporter.setTotal(1);

    UUID rootPageId = singlePageImportService.importSingle(
        job.getImportType(),
        job.getWorkspaceId(),
        job.getParentId(),
        job.getTitle(),
        stored.bytes(),
        stored.originalFileName(),
        stored.contentType(),
        job.getCreatedBy()
    );

    reporter.pageProcessed(1, 0);

    reporter.flush();
    importJobProgressService.done(
        job.getId(),
        rootPageId,
        null,
        1,
        0
    );
  }

  /**
   * A null or blank message falls back to the exception's simple class name, such as
   * "NullPointerException". Longer messages are cut to 1800 characters, so a 2500-character
   * message keeps its first 1800.
   */
  private static String shortMsg(Exception e) {

    String msg = e.getMessage();

    if (msg == null || msg.isBlank()) {
      msg = e.getClass().getSimpleName();
    }

    return msg.length() > 1800 ? msg.substring(0, 1800) : msg;
  }
}
