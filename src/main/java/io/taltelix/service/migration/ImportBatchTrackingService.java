/*
 * Keeps an in-memory record of upload batches and refreshes each item's status from the stored
 * import jobs whenever the batch is polled. registerBatch normalizes the items and stores them in
 * a concurrent map under a batch id. getBatchStatus reads that entry, looks up each item's job
 * through the repository, writes the refreshed list back and derives one overall status.
 * toUploadResponse builds the immediate upload reply from the same items without touching the map.
 * Batch state lives only in this service instance's map, not in the repository.
 */
package io.taltelix.service.migration;

import io.taltelix.model.entity.ImportJob;
import io.taltelix.model.enums.ImportJobStatus;
import io.taltelix.model.enums.ImportSource;
import io.taltelix.model.enums.ImportType;
import io.taltelix.payload.ImportBatchMixedResponseDto;
import io.taltelix.payload.ImportBatchStatusResponseDto;
import io.taltelix.payload.ImportBatchUploadResponseDto;
import io.taltelix.repository.ImportJobRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.RequiredArgsConstructor;
import lombok.Value;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ImportBatchTrackingService {
  private final ImportJobRepository importJobRepository;

  /**
   * Keyed by batch id string; values are immutable BatchState objects, so an update always
   * replaces the whole entry rather than editing items in place.
   */
  private final ConcurrentMap<String, BatchState> batches = new ConcurrentHashMap<>();

  public String registerBatch(UUID batchId, List<ImportBatchMixedResponseDto.Item> items) {
    // A null batchId gets a fresh random UUID, so the caller must use the returned id to poll
    // later.
    String storageBatchId = batchId != null ? batchId.toString() : UUID.randomUUID().toString();
    List<TrackedItem> stored = new ArrayList<>();
    for (ImportBatchMixedResponseDto.Item item : items) {
      String kind = safe(item.getKind());
      // A null status becomes "" and then, for example, kind "ZIP" with status "ACCEPTED" is
      // stored as "RUNNING"; any other pair keeps its status.
      String status = normalizeStatus(kind, safe(item.getStatus()));
      String jobId = item.getJobId() != null ? item.getJobId().toString() : null;
      String pageId = item.getPageId() != null ? item.getPageId().toString() : null;
      stored.add(new TrackedItem(
          item.getFileName(),
          kind,
          status,
          item.getMessage(),
          jobId,
          item.getImportSource(),
          item.getImportType(),
          pageId
      ));
    }
    // Registering an id that already exists replaces the earlier batch.
    batches.put(storageBatchId, new BatchState(stored));
    return storageBatchId;
  }

  public ImportBatchUploadResponseDto toUploadResponse(String batchId, List<ImportBatchMixedResponseDto.Item> items) {
    List<ImportBatchUploadResponseDto.Item> responseItems = new ArrayList<>();
    for (ImportBatchMixedResponseDto.Item item : items) {
      String jobId = item.getJobId() != null ? item.getJobId().toString() : null;
      // The upload reply falls back to the page id when there is no job id, while the stored
      // TrackedItem keeps the two ids in separate fields.
      if (jobId == null && item.getPageId() != null) {
        jobId = item.getPageId().toString();
      }
      responseItems.add(new ImportBatchUploadResponseDto.Item(
          item.getFileName(),
        jobId,
        normalizeStatus(safe(item.getKind()), safe(item.getStatus()))
      ));
    }
    return new ImportBatchUploadResponseDto(batchId, responseItems);
  }

  public ImportBatchStatusResponseDto getBatchStatus(String batchId) {
    BatchState state = batches.get(batchId);
    if (state == null) {
      // Unknown ids throw IllegalArgumentException.
      throw new IllegalArgumentException("Import batch not found");
    }

    List<ImportBatchStatusResponseDto.Item> resolvedItems = new ArrayList<>();
    List<TrackedItem> updated = new ArrayList<>();

    for (TrackedItem item : state.getItems()) {
      TrackedItem resolved = resolveJobState(item);
      updated.add(resolved);
      resolvedItems.add(new ImportBatchStatusResponseDto.Item(
          resolved.getFileName(),
          resolved.getKind(),
          resolved.getStatus(),
          resolved.getMessage(),
          resolved.getJobId(),
          resolved.getImportSource(),
          resolved.getImportType(),
          resolved.getPageId()
      ));
    }

    // Writes the refreshed items back so later polls start from them; concurrent polls of the same
    // batch each put their own list, and the last put wins.
    batches.put(batchId, new BatchState(updated));

    return new ImportBatchStatusResponseDto(
        batchId,
      computeOverallStatus(updated),
      resolvedItems
    );
  }

  /**
   * Items without a job id, and items whose job is not found, come back unchanged. An unparseable
   * id becomes ERROR with "Invalid job id". A DONE job gives DONE with the message cleared and the
   * job's root page id, if present. FAILED or CANCELLED gives ERROR with the job's error message.
   * Any other job status gives RUNNING with the old message.
   */
  private TrackedItem resolveJobState(TrackedItem item) {
    if (item.getJobId() == null) {
      return item;
    }
    UUID jobId;
    try {
      jobId = UUID.fromString(item.getJobId());
    } catch (IllegalArgumentException ignored) {
      return new TrackedItem(item.getFileName(), item.getKind(), "ERROR", "Invalid job id", item.getJobId(), item.getImportSource(), item.getImportType(), item.getPageId());
    }

    Optional<ImportJob> jobOpt = importJobRepository.findById(jobId);
    if (jobOpt.isEmpty()) {
      return item;
    }

    ImportJob job = jobOpt.get();
    ImportJobStatus jobStatus = job.getStatus();

    if (jobStatus == ImportJobStatus.DONE) {
      return new TrackedItem(
          item.getFileName(),
          item.getKind(),
          "DONE",
          null,
          item.getJobId(),
          item.getImportSource(),
          item.getImportType(),
          job.getRootPageId() != null ? job.getRootPageId().toString() : item.getPageId()
      );
    }

    if (jobStatus == ImportJobStatus.FAILED || jobStatus == ImportJobStatus.CANCELLED) {
      return new TrackedItem(item.getFileName(), item.getKind(), "ERROR", job.getErrorMessage(), item.getJobId(), item.getImportSource(), item.getImportType(), item.getPageId());
    }

    return new TrackedItem(item.getFileName(), item.getKind(), "RUNNING", item.getMessage(), item.getJobId(), item.getImportSource(), item.getImportType(), item.getPageId());
  }

  /**
   * For example, [DONE, ERROR] gives DONE_WITH_ERRORS, [DONE, PENDING] gives RUNNING, and [ERROR]
   * gives FAILED. An empty batch is FAILED, and any status outside the listed running and done
   * values, including "", counts as an error.
   */
  private String computeOverallStatus(List<TrackedItem> items) {
    if (items.isEmpty()) return "FAILED";
    boolean hasRunning = false;
    boolean hasDone = false;
    boolean hasError = false;
    for (TrackedItem item : items) {
      switch (safe(item.getStatus())) {
        case "RUNNING", "PENDING", "ACCEPTED" -> hasRunning = true;
        case "DONE" -> hasDone = true;
        default -> hasError = true;
      }
    }
    if (hasRunning) return "RUNNING";
    if (hasDone && hasError) return "DONE_WITH_ERRORS";
    if (hasDone) return "DONE";
    return "FAILED";
  }

  private String normalizeStatus(String kind, String status) {
    if ("ZIP".equals(kind) && "ACCEPTED".equals(status)) {
      return "RUNNING";
    }
    return status;
  }

  private String safe(String value) {
    return value == null ? "" : value;
  }

  @Value
  private static class BatchState {
    List<TrackedItem> items;
  }

  /**
   * Holds ids as strings so a job id that is not a valid UUID can still be stored and reported
   * back as an error.
   */
  @Value
  private static class TrackedItem {
    String fileName;
    String kind;
    String status;
    String message;
    String jobId;
    ImportSource importSource;
    ImportType importType;
    String pageId;
  }
}
