/*
 * Format-specific importer contract: supports gates dispatch, importContent turns uploaded bytes
 * into a result map.
 */
package io.taltelix.service.migration;

import io.taltelix.model.enums.ImportType;

import java.util.Map;

public interface PageImporter {
    boolean supports(ImportType type);

    Map<String, Object> importContent(byte[] bytes, String originalFileName, String title, Long userId);
}
