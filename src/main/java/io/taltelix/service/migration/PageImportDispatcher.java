/*
 * Picks the first injected PageImporter whose supports accepts the import type and delegates the
 * whole import to it, throwing IllegalArgumentException when none matches. When several importers
 * accept a type, list order decides.
 */
package io.taltelix.service.migration;

import io.taltelix.model.enums.ImportType;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class PageImportDispatcher {
    private final List<PageImporter> importers;

    public Map<String, Object> importContent(ImportType type, byte[] bytes, String originalFilename, String title, Long userId) {
        PageImporter importer = importers.stream()
                .filter(i -> i.supports(type))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unsupported import type: " + type));

        return importer.importContent(bytes, originalFilename, title, userId);
    }
}
