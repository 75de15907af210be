/*
 * Turns a page's stored HTML into PDF bytes with iText html2pdf. The page's "html" content is
 * parsed with Jsoup twice: first to drop blocks that link to the original imported PDF or DOCX,
 * then to strip image sources outside a small allowed set. The cleaned body is wrapped in a full
 * HTML document with generated CSS and converted using a font set loaded once per class load.
 * During conversion the inner retriever serves image bytes only for internal file-download paths
 * and classpath template paths, each capped at maxResourceBytes.
 */
package io.taltelix.service;

import com.itextpdf.html2pdf.ConverterProperties;
import com.itextpdf.html2pdf.HtmlConverter;
import com.itextpdf.io.font.PdfEncodings;
import com.itextpdf.layout.font.FontProvider;
import com.itextpdf.layout.font.FontSet;
import com.itextpdf.styledxmlparser.resolver.resource.IResourceRetriever;

import io.taltelix.model.entity.Page;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;
import org.springframework.util.unit.DataSize;

@Service
public class PagePdfExportService {

    /**
     * The quoted family names are what the font provider looks up in PDF_FONT_SET, so they need to
     * match the families of the bundled font files.
     */
    private static final String DEFAULT_TYPEFACE = "\"Roboto\", sans-serif";
    private static final String SERIF_TYPEFACE = "\"Lora\", serif";
    private static final String MONO_TYPEFACE = "\"DM Mono\", monospace";
    private static final String PDF_RESOURCE_BASE_URI = "https://pdf.local/";
    private static final List<String> FONT_RESOURCES = List.of(
            "pdf-fonts/roboto/Roboto-Regular.ttf",
            "pdf-fonts/roboto/Roboto-Italic.ttf",
            "pdf-fonts/roboto/Roboto-Bold.ttf",
            "pdf-fonts/roboto/Roboto-BoldItalic.ttf",
            "pdf-fonts/lora/Lora-wght.ttf",
            "pdf-fonts/lora/Lora-Italic-wght.ttf",
            "pdf-fonts/dm-mono/DMMono-Regular.ttf",
            "pdf-fonts/dm-mono/DMMono-Italic.ttf",
            "pdf-fonts/dm-mono/DMMono-Medium.ttf",
            "pdf-fonts/dm-mono/DMMono-MediumItalic.ttf",
            "pdf-fonts/noto-emoji/NotoEmoji-wght.ttf"
    );
    /**
     * Built during class initialization and shared by every export; a missing or rejected font
     * file throws IllegalStateException and fails class loading.
     */
    private static final FontSet PDF_FONT_SET = loadPdfFontSet();
    /**
     * Matches hrefs such as " /app/v1/files/download/abc.pdf ", with surrounding whitespace
     * allowed; used only to find import-source blocks.
     */
    private static final Pattern INTERNAL_FILE_LINK = Pattern.compile(
            "^\\s*(?:/app)?/v1/files(?:/download)?/[^\\s]+\\s*$", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 captures an id of 1 to 128 characters and drops any extension, so
     * "/v1/files/download/a1b2.png" yields "a1b2"; no whitespace is allowed, so sources are
     * trimmed before matching.
     */
    private static final Pattern INTERNAL_FILE_RESOURCE = Pattern.compile(
            "^/(?:app/)?v1/files(?:/download)?/([a-zA-Z0-9_-]{1,128})(?:\\.[a-zA-Z0-9]{1,16})?/?$", Pattern.CASE_INSENSITIVE);
    /**
     * The character class admits dots and slashes, so ".." must be rejected separately in
     * isTemplateResource.
     */
    private static final Pattern TEMPLATE_RESOURCE = Pattern.compile(
            "^/templates/(?:pages|forms)/[a-zA-Z0-9_./-]+$", Pattern.CASE_INSENSITIVE);
    /**
     * Only PNG, JPEG and GIF base64 data URIs pass; group 1 is the payload, which may contain
     * whitespace.
     */
    private static final Pattern INLINE_IMAGE = Pattern.compile(
            "^data:image/(?:png|jpe?g|gif);base64,([a-zA-Z0-9+/=\\s]+)$", Pattern.CASE_INSENSITIVE);
    /**
     * Tags at which nearestBlockContainer stops climbing.
     */
    private static final Set<String> BLOCK_TAGS = Set.of("p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "li");

    private final FileDownloadService fileDownloadService;
    private final long maxResourceBytes;

    public PagePdfExportService(
            FileDownloadService fileDownloadService,
            @Value("${app.pdf.max-resource-size:10MB}") DataSize maxResourceSize
    ) {
        this.fileDownloadService = fileDownloadService;
        // A zero or negative configured size becomes 1 byte, so the limit is always positive.
        this.maxResourceBytes = Math.max(1L, maxResourceSize.toBytes());
    }

    public byte[] export(Page page) {
        final String html = buildPdfHtml(page);
        if (html.isBlank()) return new byte[0];

        // The whole PDF is buffered in memory; any conversion failure is rethrown as
        // PdfExportException carrying the page id.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            convertHtmlToPdf(html, out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new PdfExportException("Failed to export page to PDF. pageId=" + page.getId(), e);
        }
    }

    private String buildPdfHtml(Page page) {
        // A missing or non-string "html" entry gives "", which both cleanup steps return
        // unchanged.
        final String body = sanitizePdfResources(removeOriginalImportedFileBlock(extractHtmlFromContent(page.getContent())));

        final String title = page.getTitle() == null ? "" : page.getTitle();

        final String fontFamily = mapFontToCss(page.getFont());
        // Small text gives a 10pt base font; otherwise it is 12pt.
        final int baseFontSizePt = page.isSmallText() ? 10 : 12;

        final String css = buildDocumentCss(fontFamily, baseFontSizePt);

        // Only this template is the format string, so % signs in the title or body are copied
        // as-is; the title is escaped, while the body is inserted as already-sanitized HTML.
        return """
                <!doctype html>
                <html>
                  <head>
                    <meta charset="utf-8">
                    <style>
                      %s
                    </style>
                  </head>
                  <body>
                    <div class="doc">
                      <h1 class="doc-title">%s</h1>
                      <div class="doc-content">
                        %s
                      </div>
                    </div>
                  </body>
                </html>
                """.formatted(css, escapeHtml(title), body);
    }

    /**
     * For example, <p>Original PDF: <a href="/v1/files/x">x</a></p> is removed whole; the prefixes
     * without a colon already cover the ones with it.
     */
    private String removeOriginalImportedFileBlock(String html) {
        if (html == null || html.isBlank()) return html;

        // parseBodyFragment wraps the fragment in a body, so returning body().html() gives back
        // only the normalized fragment.
        final Document doc = Jsoup.parseBodyFragment(html);
        for (Element link : doc.select("a[href]")) {
            final String href = link.attr("href");
            if (!INTERNAL_FILE_LINK.matcher(href).matches()) continue;

            // With no block ancestor, the climb reaches the outermost node of the parsed tree.
            final Element container = nearestBlockContainer(link);
            final String containerText = container.text().trim().toLowerCase(Locale.ROOT);
            if (containerText.startsWith("original pdf:") || containerText.startsWith("original pdf")
                    || containerText.startsWith("original docx:") || containerText.startsWith("original docx")) {
                container.remove();
            }
        }
        return doc.body().html();
    }

    /**
     * Returns the element itself when it is already a block tag.
     */
    private Element nearestBlockContainer(Element element) {
        Element current = element;
        while (current.parent() != null && !BLOCK_TAGS.contains(current.tagName())) {
            current = current.parent();
        }
        return current;
    }

    private String sanitizePdfResources(String html) {
        if (html == null || html.isBlank()) return html;

        final Document doc = Jsoup.parseBodyFragment(html);
        // srcset is always dropped so that only src is considered; a rejected src is removed, but
        // the img element stays.
        for (Element image : doc.select("img")) {
            image.removeAttr("srcset");
            final String src = image.attr("src").trim();
            if (!isAllowedImageSource(src)) {
                image.removeAttr("src");
            }
        }
        return doc.body().html();
    }

    private boolean isAllowedImageSource(String src) {
        if (src.isBlank()) return false;
        if (INTERNAL_FILE_RESOURCE.matcher(src).matches() || isTemplateResource(src)) {
            return true;
        }

        final Matcher inlineImage = INLINE_IMAGE.matcher(src);
        if (!inlineImage.matches()) return false;

        // Whitespace is stripped before counting; every 4 base64 characters decode to 3 bytes, so
        // 1,000 characters estimate to 750 bytes, which is compared with the limit.
        final long encodedLength = inlineImage.group(1).replaceAll("\\s", "").length();
        final long estimatedDecodedLength = encodedLength * 3L / 4L;
        return estimatedDecodedLength <= maxResourceBytes;
    }

    private static boolean isTemplateResource(String path) {
        // Rejecting ".." stops "/templates/pages/../../x" from passing the broad character class.
        return !path.contains("..") && TEMPLATE_RESOURCE.matcher(path).matches();
    }

    private String extractHtmlFromContent(Map<String, Object> content) {
        if (content == null) return "";
        Object html = content.get("html");
        return html instanceof String s ? s : "";
    }

    /**
     * Matching is case-insensitive, so "Mono" maps to DM Mono; unknown or null values fall back to
     * Roboto.
     */
    private String mapFontToCss(String font) {
        if (font == null) return DEFAULT_TYPEFACE;

        return switch (font.toLowerCase(Locale.ROOT)) {
            case "serif" -> SERIF_TYPEFACE;
            case "mono" -> MONO_TYPEFACE;
            default -> DEFAULT_TYPEFACE;
        };
    }

    /**
     * "%%" yields a literal percent under formatted(); the %s and %d placeholders receive the font
     * stack and the point size.
     */
    private String buildDocumentCss(String fontFamily, int baseFontSizePt) {
        return """
                @page { margin: 24pt; }

                html, body {
                  font-family: %s;
                  font-size: %dpt;
                  line-height: 1.5;
                  color: #111;
                }

                .doc { width: 100%%; }
                .doc-title {
                  margin: 0 0 14pt 0;
                  font-size: 20pt;
                  font-weight: 650;
                  line-height: 1.2;
                }
                .doc-content {
                  margin-top: 0;
                  word-wrap: break-word;
                  overflow-wrap: anywhere;
                }

                p, .dsd__theme__paragraph {
                  margin: 0 0 8pt 0;
                }

                span[lexical-element="true"] { white-space: pre-wrap; }

                h2 { margin: 14pt 0 8pt 0; font-size: 15pt; font-weight: 650; line-height: 1.25; }
                h3 { margin: 12pt 0 6pt 0; font-size: 13pt; font-weight: 650; line-height: 1.25; }
                h4 { margin: 10pt 0 6pt 0; font-size: 12pt; font-weight: 650; line-height: 1.25; }

                ul, ol { margin: 0 0 8pt 18pt; padding: 0; list-style-position: outside; }
                li { margin: 0 0 4pt 0; }

                blockquote {
                  margin: 10pt 0;
                  padding: 6pt 10pt;
                  border-left: 2pt solid #bbb;
                  background: #f7f7f7;
                }

                code {
                  font-family: "DM Mono", monospace;
                  font-size: 0.95em;
                  background: #f2f2f2;
                  padding: 1pt 3pt;
                  border-radius: 3pt;
                }

                pre {
                  font-family: "DM Mono", monospace;
                  font-size: 0.95em;
                  background: #f2f2f2;
                  padding: 8pt 10pt;
                  border-radius: 6pt;
                  margin: 10pt 0;
                  white-space: pre-wrap;
                  word-wrap: break-word;
                }

                table { border-collapse: collapse; margin: 10pt 0; width: 100%%; }
                th, td { border: 1pt solid #ddd; padding: 6pt; vertical-align: top; }
                th { font-weight: 650; background: #f7f7f7; }

                a { color: #0b57d0; text-decoration: underline; }

                hr { border: none; border-top: 1pt solid #ddd; margin: 12pt 0; }

                strong, b { font-weight: 700; }
                em, i { font-style: italic; }
                u { text-decoration: underline; }
                s, del { text-decoration: line-through; }
                """.formatted(fontFamily, baseFontSizePt);
    }

    /**
     * A new FontProvider over the shared font set is built per call, with Roboto as the default
     * family.
     */
    private void convertHtmlToPdf(String fullHtml, OutputStream outputStream) {
        final ConverterProperties props = new ConverterProperties()
                .setBaseUri(PDF_RESOURCE_BASE_URI)
                .setResourceRetriever(new LocalPdfResourceRetriever())
                .setFontProvider(new FontProvider(PDF_FONT_SET, "Roboto"));

        HtmlConverter.convertToPdf(fullHtml, outputStream, props);
    }

    private static FontSet loadPdfFontSet() {
        final FontSet fontSet = new FontSet();
        for (String path : FONT_RESOURCES) {
            final ClassPathResource resource = new ClassPathResource(path);
            try (InputStream input = resource.getInputStream()) {
                // Each font is registered with IDENTITY_H; a false return means the font was not
                // accepted.
                if (!fontSet.addFont(input.readAllBytes(), PdfEncodings.IDENTITY_H)) {
                    throw new IllegalStateException("Unsupported PDF font resource: " + path);
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot load PDF font resource: " + path, e);
            }
        }
        return fontSet;
    }

    /**
     * An inner, non-static class, so it can use the enclosing service's fileDownloadService and
     * maxResourceBytes.
     */
    private final class LocalPdfResourceRetriever implements IResourceRetriever {

        @Override
        public InputStream getInputStreamByUrl(URL url) throws IOException {
            final byte[] bytes = getByteArrayByUrl(url);
            return bytes == null ? null : new ByteArrayInputStream(bytes);
        }

        @Override
        public byte[] getByteArrayByUrl(URL url) throws IOException {
            final String path = url.getPath();
            final Matcher fileMatcher = INTERNAL_FILE_RESOURCE.matcher(path);
            if (fileMatcher.matches()) {
                try {
                    // The captured id and the size cap are passed through; runtime failures become
                    // IOException, which is the exception type this interface declares.
                    return fileDownloadService.downloadById(fileMatcher.group(1), null, maxResourceBytes).getBytes();
                } catch (RuntimeException e) {
                    throw new IOException("Cannot load internal PDF image", e);
                }
            }
            if (isTemplateResource(path)) {
                // For example, "/templates/pages/a.png" is read from the classpath as
                // "static/templates/pages/a.png".
                return readClasspathResource("static" + path);
            }
            // Any other path yields no bytes.
            return null;
        }

        /**
         * Returns null for a missing resource and enforces the cap twice: once on the declared
         * length, then on the bytes actually read.
         */
        private byte[] readClasspathResource(String path) throws IOException {
            final ClassPathResource resource = new ClassPathResource(path);
            if (!resource.exists()) return null;

            if (resource.contentLength() > maxResourceBytes) {
                throw new IOException("PDF resource exceeds configured size limit");
            }
            try (InputStream input = resource.getInputStream()) {
                // The cast is clamped to avoid int overflow; with 10MB (10,485,760 bytes), up to
                // 10,485,761 bytes are read, and reading that many proves the resource is too
                // large.
                final int readLimit = maxResourceBytes >= Integer.MAX_VALUE - 1
                        ? Integer.MAX_VALUE
                        : (int) maxResourceBytes + 1;
                final byte[] bytes = input.readNBytes(readLimit);
                if (bytes.length > maxResourceBytes) {
                    throw new IOException("PDF resource exceeds configured size limit");
                }
                return bytes;
            }
        }
    }

    /**
     * "&" is replaced first, so entities produced by the later replacements are not escaped again.
     */
    private String escapeHtml(String s) {
        if (s == null) return "";
        return s
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * An unchecked exception, so callers of export need not declare it.
     */
    public static class PdfExportException extends RuntimeException {
        public PdfExportException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
