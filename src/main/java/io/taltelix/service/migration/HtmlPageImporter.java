/*
 * Turns an uploaded HTML document into sanitized HTML for a page import. The plain path decodes
 * the bytes as UTF-8 and sanitizes them. The asset path first hands the raw HTML and the asset
 * uploads to the rewriter, with a callback that stores an asset and returns its download URL, and
 * only then sanitizes the result. Both paths return a one-entry map under the key "html" and wrap
 * any failure in a RuntimeException with its own message.
 */
package io.taltelix.service.migration;

import io.taltelix.model.enums.FileNamespace;
import io.taltelix.model.enums.ImportType;
import io.taltelix.service.StoredFileService;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

@Component
public class HtmlPageImporter implements PageImporter {

    private final HtmlSanitizer htmlSanitizer;

    /**
     * Only the HTML import type is claimed; every other type is left to other importers.
     */
    @Override
    public boolean supports(ImportType type) { return type == ImportType.HTML; }

    @Override
    public Map<String, Object> importContent(byte[] bytes, String originalFilename,
                                             String title, Long createdBy) {
        try {
            // The bytes are always read as UTF-8, so text in another encoding comes out with
            // replacement characters instead of failing.
            String raw = new String(bytes, StandardCharsets.UTF_8);

            String safe = htmlSanitizer.sanitize(raw);

            // Map.of builds an immutable map and throws on a null value, so a null result from the
            // sanitizer would surface as the wrapped import failure.
            return Map.of("html", safe);
        } catch (Exception e) {
            throw new RuntimeException("Failed to import HTML", e);
        }
    }

    public Map<String, Object> importContentWithAssets(MultipartFile htmlFile,
                                                       List<MultipartFile> assets,
                                                       String title,
                                                       Long createdBy,
                                                       String importStoragePrefix) {
        try {
            String raw = new String(htmlFile.getBytes(), StandardCharsets.UTF_8);
            // The callback stores one asset in the PAGES namespace under the given storage prefix,
            // credited to createdBy with the flag set to true, and gives back the stored file's
            // download URL for the rewriter to use.
            String rewritten = htmlAssetsRewriter.rewrite(raw, assets, asset ->
                    storedFileService.store(
                            asset,
                            true,
                            createdBy,
                            FileNamespace.PAGES,
                            importStoragePrefix
                    ).getDownloadUrl()
            );
            // Sanitizing after the rewrite means every URL the rewriter inserted also passes
            // through the sanitizer.
            String safe = htmlSanitizer.sanitize(rewritten);
            return Map.of("html", safe);
        } catch (Exception e) {
            throw new RuntimeException("Failed to import HTML with assets", e);
        }
    }

    private final HtmlAssetsRewriter htmlAssetsRewriter;
    private final StoredFileService storedFileService;

    public HtmlPageImporter(final HtmlSanitizer htmlSanitizer, final HtmlAssetsRewriter htmlAssetsRewriter, final StoredFileService storedFileService) {
        this.htmlSanitizer = htmlSanitizer;
        this.htmlAssetsRewriter = htmlAssetsRewriter;
        this.storedFileService = storedFileService;
    }

}
