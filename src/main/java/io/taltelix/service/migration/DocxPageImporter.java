/*
 * Turns an uploaded DOCX into sanitized page HTML. The document is converted to HTML and the
 * original is stored under a fresh import folder. A link to that original goes above the converted
 * body, and the sanitized result is returned under the key html.
 */
package io.taltelix.service.migration;

import io.taltelix.model.enums.ImportType;

import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class DocxPageImporter implements PageImporter {

    private final DocumentToHtmlService documentToHtmlService;
    private final HtmlSanitizer htmlSanitizer;

    @Override
    public boolean supports(ImportType type) {
        return type == ImportType.DOCX;
    }

    @Override
    public Map<String, Object> importContent(byte[] bytes, String originalFilename, String title, Long userId) {
        // Eight characters of a random UUID give each single import its own folder name.
        final String importDir = "imports/single-" + UUID.randomUUID().toString().substring(0,8);
        final String docxHtml = documentToHtmlService.docxToHtml(bytes);
        final DocumentToHtmlService.StoredAttachment attachment =
                documentToHtmlService.storeOriginal(bytes, originalFilename, userId, importDir);
        // A null or blank title falls back to the stored attachment's name.
        final String shownTitle = (title != null && !title.isBlank()) ? title : attachment.name();
        final String html = """
                <p><strong>Original DOCX:</strong>
                <a href="%s" target="_blank" rel="noopener">%s</a></p>
                %s
                """.formatted(attachment.url(), escape(shownTitle), docxHtml);
        return Map.of("html", htmlSanitizer.sanitize(html));
    }

    private String escape(String s) {
        if (s == null) return "";
        // The ampersand is replaced first so the entities added next are not escaped twice.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
