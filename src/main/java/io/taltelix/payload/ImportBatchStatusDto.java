/*
 * Status snapshot of an import batch: its overall status, counts of its jobs by state, optional
 * page and asset totals, and the jobs themselves as ImportJobDto items. The job counts are plain
 * ints, while the Integer totals may be null.
 */
package io.taltelix.payload;

import io.taltelix.model.enums.ImportBatchStatus;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ImportBatchStatusDto {
    private final UUID batchId;
    private final ImportBatchStatus status;
    private final int total;
    private final int pending;
    private final int running;
    private final int done;
    private final int failed;
    private final Integer totalPages;
    private final Integer processedPages;
    private final Integer pagesCreated;
    private final Integer assetsStored;
    private final List<ImportJobDto> items;
}
