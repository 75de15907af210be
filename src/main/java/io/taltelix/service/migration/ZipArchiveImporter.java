/*
 * Declares the contract for importers that turn a zip archive into a page tree under a given
 * workspace and parent page, reporting progress and returning a batch result.
 */
package io.taltelix.service.migration;

import io.taltelix.model.enums.ImportSource;
import io.taltelix.payload.ImportBatchResultDto;

import java.nio.file.Path;
import java.util.UUID;

public interface ZipArchiveImporter {

    /** Убедиться, что можем обработать данный источник. */
    boolean supports(ImportSource source);

    /**
     * Полный импорт zip → дерево страниц.
     */
    ImportBatchResultDto importZip(
            UUID workspaceId,
            UUID parentId,
            String title,
            Path zipPath,
            Long userId,
            ImportProgressReporter progressReporter

    );
}
