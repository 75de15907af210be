/*
 * Converts an uploaded PDF into sanitized page HTML. importContent stores the original file,
 * extracts HTML from the same bytes, prepends a link to the stored original, and sanitizes the
 * combined markup as one piece.
 */
package io.taltelix.service.migration;

import io.taltelix.model.enums.ImportType;

import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class PdfPageImporter implements PageImporter {

    private final DocumentToHtmlService documentToHtmlService;
    private final HtmlSanitizer htmlSanitizer;

    @Override
    public boolean supports(ImportType type) {
        return type == ImportType.PDF;
    }

    @Override
    public Map<String, Object> importContent(byte[] pdfBytes, String originalFileName, String title, Long userId) {
        // Gives each call its own folder, named imports/single- followed by the first 8 hex
        // characters of a random UUID.
        String importDir = "imports/single-" + UUID.randomUUID().toString().substring(0, 8);

        DocumentToHtmlService.StoredAttachment original =
                documentToHtmlService.storeOriginal(pdfBytes, originalFileName, userId, importDir);

        String extractedHtml = documentToHtmlService.pdfToHtml(pdfBytes);

        // A null or whitespace-only title falls back to the stored attachment's name.
        String shownTitle = (title != null && !title.isBlank()) ? title : original.name();

        // Prepend original PDF link
        String html = """
                <p><strong>Original PDF:</strong>
                <a href="%s" target="_blank" rel="noopener">%s</a></p>
                %s
                """.formatted(original.url(), escape(shownTitle), extractedHtml);

        return Map.of("html", htmlSanitizer.sanitize(html));
    }

    /**
     * & is replaced first so the ampersands added by the later replacements are not escaped again.
     */
    private String escape(String s) {
        if (s == null) return "";
        return s
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }
}
