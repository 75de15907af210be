/*
 * Read-only view of one import job: its status and source, the target workspace and parent, page
 * and asset counters, the root page it produced, its batch, any error message and its timestamps.
 * The counters are Integer rather than int, so they may be null.
 */
package io.taltelix.payload;

import io.taltelix.model.enums.ImportJobStatus;
import io.taltelix.model.enums.ImportSource;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ImportJobDto {
    private final UUID id;
    private final ImportJobStatus status;
    private final ImportSource source;
    private final UUID workspaceId;
    private final UUID parentId;
    private final String title;
    private final Integer totalPages;
    private final Integer processedPages;
    private final Integer pagesCreated;
    private final Integer assetsStored;
    private final UUID rootPageId;
    private final String batchId;
    private final String errorMessage;
    private final Date createdAt;
    private final Date updatedAt;
}
