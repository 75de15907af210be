/*
 * Reply to a batch upload: the batch id and, for each uploaded file, its name, the id of the job
 * created for it and that job's status.
 */
package io.taltelix.payload;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ImportBatchUploadResponseDto {
    private final String batchId;
    private final List<Item> items;

    @Getter
    @AllArgsConstructor
    public static class Item {
        private final String fileName;
        private final String jobId;
        private final String status;
    }
}
