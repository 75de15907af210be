/*
 * Reports the progress of one import batch. The batch job is loaded and the caller must be its
 * creator; then the child jobs with that batch as parent and the same creator are read. The
 * children are counted by status and their page and asset counters summed, the counts are folded
 * into one batch status, and each child is returned as a DTO alongside the totals. The four totals
 * come back null when no child has any of those counters set.
 */
package io.taltelix.service.migration;

import io.taltelix.model.entity.ImportJob;
import io.taltelix.model.enums.ImportBatchStatus;
import io.taltelix.model.enums.ImportJobStatus;
import io.taltelix.payload.ImportBatchStatusDto;
import io.taltelix.payload.ImportJobDto;
import io.taltelix.repository.ImportJobRepository;

import java.util.List;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

@Service
public class ImportBatchStatusService {

    private final ImportJobRepository importJobRepository;

    public ImportBatchStatusDto get(UUID batchId, Long uid) {
        ImportJob batch = loadAndCheckAccess(batchId, uid);

        // Children are filtered by creator as well as parent, so jobs under this batch owned by
        // another user are left out of counts and items.
        List<ImportJob> children = importJobRepository.findAllByParentJobIdAndCreatedBy(batch.getId(), uid);

        BatchCounters c = BatchCounters.from(children);
        // The total is the number of children, including any whose status falls into none of the
        // four counters.
        ImportBatchStatus status = aggregateStatus(c.total, c.pending, c.running, c.done, c.failed);

        List<ImportJobDto> items = children.stream().map(this::toDto).toList();

        Totals t = c.totals;

        return new ImportBatchStatusDto(
                batchId,
                status,
                c.total,
                c.pending,
                c.running,
                c.done,
                c.failed,
                t.any ? t.totalPages : null,
                t.any ? t.processedPages : null,
                t.any ? t.pagesCreated : null,
                t.any ? t.assetsStored : null,
                items
        );
    }

    private ImportJob loadAndCheckAccess(UUID batchId, Long uid) {
        ImportJob batch = importJobRepository.findById(batchId)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Import batch not found"));

        // The lookup comes first, so a missing batch gives 404 before ownership is checked; a null
        // user id is always forbidden.
        if (uid == null || !uid.equals(batch.getCreatedBy())) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Forbidden");
        }
        return batch;
    }

    /**
     * Checks run in order: no children gives EMPTY, then any pending or running child keeps the
     * batch RUNNING. For example, children done, failed, failed give DONE_WITH_ERRORS, two failed
     * of two give FAILED, and three done give DONE.
     */
    private ImportBatchStatus aggregateStatus(int total, int pending, int running, int done, int failed) {
        if (total == 0) return ImportBatchStatus.EMPTY;
        if (pending > 0 || running > 0) return ImportBatchStatus.RUNNING;

        if (failed > 0 && done > 0) return ImportBatchStatus.DONE_WITH_ERRORS;
        if (failed == total) return ImportBatchStatus.FAILED;
        return ImportBatchStatus.DONE;
    }

    private ImportJobDto toDto(ImportJob j) {
        return new ImportJobDto(
                j.getId(),
                j.getStatus(),
                j.getSource(),
                j.getWorkspaceId(),
                j.getParentId(),
                j.getTitle(),

                j.getTotalPages(),
                j.getProcessedPages(),
                j.getPagesCreated(),
                j.getAssetsStored(),

                j.getRootPageId(),
                j.getBatchId(),

                j.getErrorMessage(),
                j.getCreatedAt(),
                j.getUpdatedAt()
        );
    }

    public ImportBatchStatusService(final ImportJobRepository importJobRepository) {
        this.importJobRepository = importJobRepository;
    }

    /**
     * A null status is counted as pending, which keeps the batch RUNNING; CANCELLED is counted as
     * failed, and statuses outside the cases only add to the total.
     */
    private record BatchCounters(int total, int pending, int running, int done, int failed, Totals totals) {
        static BatchCounters from(List<ImportJob> children) {
            int total = children.size();
            int pending = 0;
            int running = 0;
            int done = 0;
            int failed = 0;

            Totals totals = Totals.empty();

            for (ImportJob j : children) {
                ImportJobStatus st = j.getStatus();
                if (st == null) st = ImportJobStatus.PENDING;

                switch (st) {
                    case PENDING -> pending++;
                    case RUNNING -> running++;
                    case DONE -> done++;
                    case FAILED, CANCELLED -> failed++;
                    default -> { }
                }

                totals = totals.add(
                        j.getTotalPages(),
                        j.getProcessedPages(),
                        j.getPagesCreated(),
                        j.getAssetsStored()
                );
            }

            return new BatchCounters(total, pending, running, done, failed, totals);
        }
    }

    /**
     * Immutable running sums: each add returns a new instance. A null counter adds nothing, and
     * any becomes true once any counter of any child is non-null. For example, a child with 10
     * total pages and one with 5 processed pages give any true, totalPages 10, processedPages 5
     * and zero for the rest. The int sums wrap on overflow.
     */
    private record Totals(boolean any, int totalPages, int processedPages, int pagesCreated, int assetsStored) {
        static Totals empty() {
            return new Totals(false, 0, 0, 0, 0);
        }

        Totals add(Integer totalPages, Integer processedPages, Integer pagesCreated, Integer assetsStored) {
            boolean anyNow = this.any;
            int tp = this.totalPages;
            int pp = this.processedPages;
            int pc = this.pagesCreated;
            int as = this.assetsStored;

            if (totalPages != null) {
                anyNow = true;
                tp += totalPages;
            }
            if (processedPages != null) {
                anyNow = true;
                pp += processedPages;
            }
            if (pagesCreated != null) {
                anyNow = true;
                pc += pagesCreated;
            }
            if (assetsStored != null) {
                anyNow = true;
                as += assetsStored;
            }

            return new Totals(anyNow, tp, pp, pc, as);
        }
    }
}
