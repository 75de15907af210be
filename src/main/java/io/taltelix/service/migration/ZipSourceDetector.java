/*
 * Contract for deciding which import source produced the zip archive at a path.
 */
package io.taltelix.service.migration;

import io.taltelix.model.enums.ImportSource;

import java.nio.file.Path;

public interface ZipSourceDetector {
    /** Определить источник zip-архива. */
    ImportSource detect(Path zipPath);
}
