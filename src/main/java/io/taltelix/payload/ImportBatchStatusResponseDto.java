/*
 * Batch status for clients, with the batch id and status as strings. Each Item describes one file:
 * its job id, status, message, import source and type, and the id of the page it created. Ids are
 * plain strings here, unlike the UUIDs used in ImportBatchStatusDto.
 */
package io.taltelix.payload;

import io.taltelix.model.enums.ImportSource;
import io.taltelix.model.enums.ImportType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ImportBatchStatusResponseDto {
    private final String batchId;
    private final String status;
    private final List<Item> items;

    @Getter
    @AllArgsConstructor
    public static class Item {
        private final String fileName;
        private final String kind;
        private final String status;
        private final String message;
        private final String jobId;
        private final ImportSource importSource;
        private final ImportType importType;
        private final String pageId;
    }
}
