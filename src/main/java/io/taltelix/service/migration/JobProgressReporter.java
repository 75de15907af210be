/*
 * Accumulates per-page counts for one import job and forwards them to ImportJobProgressService in
 * batches. setTotal forwards only its first call. pageProcessed reports every tenth page, and
 * flush sends the current totals, so callers need flush after the last page.
 */
package io.taltelix.service.migration;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class JobProgressReporter implements ImportProgressReporter {

    private final UUID jobId;
    private final ImportJobProgressService importJobProgressService;

    private int processed = 0;
    private int pages = 0;
    private int assets = 0;

    private boolean totalSet = false;

    @Override
    public void setTotal(int total) {
        if (totalSet) return;
        totalSet = true;
        importJobProgressService.setTotal(jobId, total);
    }

    @Override
    public void pageProcessed(int pagesCreated, int assetsStored) {
        processed++;
        pages += pagesCreated;
        assets += assetsStored;

        // Можно tune пороги (например каждые 10 страниц)
        if (processed % 10 == 0) {
            importJobProgressService.progress(jobId, processed, pages, assets);
        }
    }

    @Override
    public void flush() {
        importJobProgressService.progress(jobId, processed, pages, assets);
    }
}
