/*
 * Classifies an uploaded ZIP as a Notion, Confluence or generic export by streaming its entries
 * once and collecting name, directory and index.html content signals into a ZipSignals object.
 * detect first checks for nested part- or export- zips and, if found, scans the zip unwrapped by
 * NotionImportUtils, deleting that file afterwards. Content markers found in an index.html outrank
 * structural hints, and the entry loop stops once a marker is set. An unreadable archive yields no
 * signals and falls through to GENERIC.
 */
package io.taltelix.service.migration;

import io.taltelix.model.enums.ImportSource;
import io.taltelix.service.migration.notion.NotionImportUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.springframework.stereotype.Component;

@Component
public class SimpleZipSourceDetector implements ZipSourceDetector {

    // Max bytes read from the beginning of index.html
    private static final int MAX_INDEX_BYTES = 262_144;

    private static final int CI_UNICODE = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;

    // Confluence HTML typical pattern: "<number>.html" (5+ digits)
    private static final Pattern CONFLUENCE_HTML =
            Pattern.compile("(^|.*/)([a-z0-9._-]+_)?\\d{5,}\\.html$", CI_UNICODE);

    // Notion HTML typical pattern: "<Name> <32-hex>.html"
    private static final Pattern NOTION_HTML_32HEX =
            Pattern.compile("(^|.*/).+\\s+[0-9a-f]{32}\\.html$", CI_UNICODE);

    // Notion part zip pattern
    private static final Pattern NOTION_PART_ZIP =
            Pattern.compile("(?i)(^|.*/)(part-\\d+\\.zip)$");

    @Override
    public ImportSource detect(Path zipPath) {
        // Special-case: "Notion HTML zip" inside Notion export
        Path effectiveZip = zipPath;
        // When unwrapping happens the scanned path differs from the input; the finally block
        // deletes only that differing path, so the caller's own file is never removed here.
        if (looksLikeNotionContainer(zipPath)) {
            effectiveZip = NotionImportUtils.unwrapNotionNestedZipIfPresent(zipPath, "detect");
        }

        try {
            ZipSignals s = scan(effectiveZip);

            // Order: strongest indexes first
            if (s.notionIndex) return ImportSource.NOTION;
            // One index.html can set both markers, because isCertain is checked only before each
            // entry; Notion is then preferred.
            if (s.confluenceIndex) return ImportSource.CONFLUENCE;

            // Structural hints
            if (isConfluenceByStructure(s)) return ImportSource.CONFLUENCE;
            // Confluence structure is tried first, so an archive meeting both structural rules is
            // reported as Confluence.
            if (isNotionByStrictStructure(s)) return ImportSource.NOTION;

            return ImportSource.GENERIC;
        } finally {
            cleanupTempZip(zipPath, effectiveZip);
        }
    }

    /**
     * Deletion errors are swallowed so a leftover temporary file cannot change the detection
     * result.
     */
    private static void cleanupTempZip(Path originalZip, Path effectiveZip) {
        if (effectiveZip == null || effectiveZip.equals(originalZip)) return;
        try {
            Files.deleteIfExists(effectiveZip);
        } catch (Exception ignored) {}
    }

    private static boolean isConfluenceByStructure(ZipSignals s) {
        // Example: index.html, space/123456.html and space/attachments/a.png give true; drop both
        // the attachments and styles folders and it is false.
        return s.hasIndex
                && s.hasConfluenceHtml
                && (s.hasStylesDir || s.hasAttachmentsDir);
    }

    /**
     * Needs index.html, a name ending in whitespace plus 32 hex digits plus .html, and either an
     * export- path segment or a people or database CSV.
     */
    private static boolean isNotionByStrictStructure(ZipSignals s) {
        return s.hasIndex && s.hasNotionHtml && (s.hasExportDir || s.hasNotionCsvLike);
    }

    /**
     * Only .zip entries count: a part-N.zip at any depth, or any .zip whose path contains export-.
     * An unreadable archive returns false.
     */
    private static boolean looksLikeNotionContainer(Path zipPath) {
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipPath))) {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                String name = e.getName();
                if (name == null) continue;
                String lower = name.toLowerCase(Locale.ROOT);
                if (!lower.endsWith(".zip")) continue;

                // typical Notion: part-*.zip
                if (NOTION_PART_ZIP.matcher(lower).matches()) return true;

                // typical Notion folder: export-*.zip
                if (lower.contains("export-")) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /* =========================
       Scan (zip structure)
       ========================= */

    private ZipSignals scan(Path zipPath) {
        ZipSignals s = new ZipSignals();

        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipPath))) {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                // Checked before processing, so after an index.html sets a marker the next entry
                // ends the scan without being read.
                if (s.isCertain()) break;
                processEntry(s, e, zis);
            }
        } catch (Exception ignored) {
            // If zip is malformed, we just return GENERIC later
        }

        return s;
    }

    private void processEntry(ZipSignals s, ZipEntry e, ZipInputStream zis) {
        String name = e.getName();
        if (name == null) return;

        String lower = name.toLowerCase(Locale.ROOT);

        updateDirFlags(s, lower);
        updateFileNameSignals(s, lower);

        // Only index.html matters
        if (lower.endsWith("index.html")) {
            // Any name ending in index.html counts, at any depth, including names such as
            // myindex.html.
            s.hasIndex = true;
            // The ZipInputStream is positioned at this entry's data, so the read consumes only the
            // current entry's bytes.
            scanIndexHtmlSignals(s, zis);
        }
    }

    private static void updateDirFlags(ZipSignals s, String pathLower) {
        if (containsDir(pathLower, "attachments")) s.hasAttachmentsDir = true;
        if (containsDir(pathLower, "styles")) s.hasStylesDir = true;
        if (containsExportDir(pathLower)) s.hasExportDir = true;
    }

    private static void updateFileNameSignals(ZipSignals s, String pathLower) {
        if (CONFLUENCE_HTML.matcher(pathLower).matches()) s.hasConfluenceHtml = true;
        if (NOTION_HTML_32HEX.matcher(pathLower).matches()) s.hasNotionHtml = true;

        // Notion human-readable exports often include "people" / "database" CSV
        if (pathLower.endsWith(".csv") && (pathLower.contains("people") || pathLower.contains("database"))) {
            // These are substring tests, so people or database in a folder name also qualifies.
            s.hasNotionCsvLike = true;
        }
    }

    private void scanIndexHtmlSignals(ZipSignals s, InputStream entryStream) {
        // Only the first 256 KiB is decoded; markers that appear later are not seen.
        String head = readEntryPrefixUtf8(entryStream, MAX_INDEX_BYTES);

        if (!s.confluenceIndex && looksLikeConfluenceIndex(head)) s.confluenceIndex = true;
        if (!s.notionIndex && looksLikeNotionIndex(head)) s.notionIndex = true;
    }

    /* =========================
       Path helpers
       ========================= */

    private static boolean containsDir(String pathLower, String dirLower) {
        // Example: attachments/a.png and x/attachments/a.png match, myattachments/a.png does not,
        // and a bare attachments entry without a trailing slash does not.
        return pathLower.startsWith(dirLower + "/") || pathLower.contains("/" + dirLower + "/");
    }

    /**
     * Matches /export-xxxx/ anywhere in path
     */
    private static boolean containsExportDir(String pathLower) {
        // Every segment is tested, including the file name itself, so x/export-1.zip also sets the
        // flag.
        String[] parts = pathLower.split("/");
        for (String p : parts) {
            if (p.startsWith("export-")) return true;
        }
        return false;
    }

    /* =========================
       Index.html parsing
       ========================= */

    private static boolean looksLikeConfluenceIndex(String html) {
        if (html == null || html.isBlank()) return false;

        String s = html.toLowerCase(Locale.ROOT);

        int score = 0;
        if (s.contains("document generated by confluence")) score++;
        if (s.contains("styles/site.css")) score++;
        if (s.contains("pagesectiontitle")) score++;
        if (s.contains("available pages")
                || s.contains("all pages")
                || s.contains("список страниц")
                || s.contains("доступные страницы")) score++;

        // Two of the four marker groups are required: the generator footer plus the
        // styles/site.css link scores 2 and passes, while the link alone scores 1.
        return score >= 2;
    }

    private static boolean looksLikeNotionIndex(String html) {
        if (html == null || html.isBlank()) return false;

        String s = html.toLowerCase(Locale.ROOT);

        int score = 0;
        if (s.contains("workspace details")) score++;
        if (s.contains("workspace identifier")) score++;
        if (s.contains("id::")) score++;   // meta: id:: ...
        if (s.contains("notion.so")) score++; // иногда встречается

        // For example, workspace details plus notion.so scores 2 and passes, while id:: alone does
        // not.
        return score >= 2;
    }

    /* =========================
       Low-level helpers
       ========================= */

    private static String readEntryPrefixUtf8(InputStream in, int maxBytes) {
        try {
            // Initial capacity is capped at 16 KiB so small index files do not allocate the full
            // limit up front.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.min(maxBytes, 16_384));
            byte[] buf = new byte[8192];

            int total = 0;
            while (total < maxBytes) {
                // toRead shrinks on the last pass so total never exceeds maxBytes; with 262,144
                // bytes and an 8,192-byte buffer, 32 full reads reach the limit.
                int toRead = Math.min(buf.length, maxBytes - total);
                int n = in.read(buf, 0, toRead);
                if (n < 0) break;
                baos.write(buf, 0, n);
                total += n;
            }
            // Cutting at a byte limit may split a multibyte UTF-8 character; decoding replaces
            // only that cut character, leaving the marker searches unaffected.
            return baos.toString(StandardCharsets.UTF_8);
        } catch (Exception e) {
            // An empty string makes both index checks return false, so read errors count as no
            // match.
            return "";
        }
    }

    /**
     * Mutable flags filled entry by entry; the two index markers decide on their own, and the
     * others feed the structural rules.
     */
    private static final class ZipSignals {
        boolean hasIndex;
        boolean hasAttachmentsDir;
        boolean hasStylesDir;
        boolean hasConfluenceHtml;

        boolean hasNotionHtml;
        boolean hasExportDir;
        boolean hasNotionCsvLike;

        boolean confluenceIndex;
        boolean notionIndex;

        boolean isCertain() {
            return confluenceIndex || notionIndex;
        }
    }
}
