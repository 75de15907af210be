/*
 * Routes an archive import to the first injected importer whose supports check accepts the source.
 * That importer gets every argument unchanged, and its batch result is returned.
 */
package io.taltelix.service.migration;

import io.taltelix.model.enums.ImportSource;
import io.taltelix.payload.ImportBatchResultDto;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ArchiveImportDispatcher {

    /**
     * Spring fills this with all ZipArchiveImporter beans, and their order decides which one wins
     * when several support one source.
     */
    private final List<ZipArchiveImporter> importers;

    public ImportBatchResultDto importArchive(ImportSource source,
                                              UUID workspaceId,
                                              UUID parentId,
                                              String title,
                                              Path zipPath,
                                              Long userId,
                                              ImportProgressReporter reporter) {
        return importers.stream()
                .filter(i -> i.supports(source))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unsupported import source: " + source))
                .importZip(workspaceId, parentId, title, zipPath, userId, reporter);
    }
}
