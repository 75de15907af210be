package io.taltelix.service.migration.notion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * NotionImportUtils
 * <p>
 * Pure utility/helpers for Notion HTML zip import.
 * - Merging Notion split multi-part zips (part-x.zip)
 * - Unzipping to temp
 * - HTML reading and normalizing
 * - Path / zip-slip protection
 * <p>
 */
public final class NotionImportUtils {

    private NotionImportUtils() {
    }

    private static final Pattern PART_ZIP =  Pattern.compile("(?i).*part-\\d+\\.zip$");
    private static final Pattern NOTION_32HEX = Pattern.compile(
            "([0-9a-f]{32})(?=\\.html$)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Default max depth when searching Notion root index.html.
     */
    private static final int DEFAULT_MAX_DEPTH = 6;

    /**
     * If the uploaded zip is a Notion split-export (nested zips), this will:
     * - detect entries like part-1.zip, part-2.zip, ...
     * - extract each part zip locally
     * - merge their contents into a single new zip (mergedZip)
     * - return the merged zip path
     * <p>
     * If there are no part zips but exactly one nested zip at the top level, that zip is extracted and returned.
     * Otherwise returns original zipPath.
     */
    public static Path unwrapNotionNestedZipIfPresent(Path zipPath, String batchId) {
        List<String> nestedZips = listNestedZipEntries(zipPath);
        if (nestedZips.isEmpty()) return zipPath;

        // Parts sort numerically, so part-2 comes before part-10. A name with no usable number
        // sorts last, and the stable sort keeps such names in zip order.
        List<String> parts = nestedZips.stream()
                .filter(n -> PART_ZIP.matcher(n).matches())
                .sorted(Comparator.comparingInt(NotionImportUtils::extractPartNumberSafe))
                .toList();

        try {
            if (!parts.isEmpty()) {
                return mergeParts(zipPath, batchId, parts);
            }

            // If there's exactly one nested zip at the top level and no "part-x", treat it as the export itself
            // (a zip inside a folder is an attachment of a page).
            if (nestedZips.size() == 1 && !nestedZips.get(0).contains("/")) {
                return extractNestedZipToTempFile(zipPath, nestedZips.get(0));
            }

            return zipPath;
        } catch (IOException e) {
            // Be conservative: if we fail to detect/unwrap, do not break original pipeline.
            // Note: we silently fallback to original zip.
            return zipPath;
        }
    }

    private static Path mergeParts(Path zipPath, String batchId, List<String> parts) throws IOException {
        // tmpDir only stages merged contents and is always removed. The caller owns the returned
        // merged zip and must delete it.
        Path tmpDir = Files.createTempDirectory("notion-parts-" + batchId + "-");
        try {
            // 把每个 part-x.zip 先“解压到临时文件”，再把它们的内容合并到 tmpDir
            for (String partEntry : parts) {
                Path partZip = extractNestedZipToTempFile(zipPath, partEntry);
                try {
                    unzipIntoDir(partZip, tmpDir);
                } finally {
                    // Each extracted part is deleted right after unpacking, even if unpacking
                    // fails.
                    deleteFileQuietly(partZip);
                }
            }
            // 把合并后的目录打包成一个新的 zip，然后交给后续 unzipToTemp 处理
            Path mergedZip = Files.createTempFile("notion-merged-" + batchId + "-", ".zip");
            try {
                zipDir(tmpDir, mergedZip);
            } catch (IOException e) {
                // Removes a half-written merged zip before rethrowing.
                deleteFileQuietly(mergedZip);
                throw e;
            }
            return mergedZip;

        } finally {
            deleteQuietly(tmpDir);
        }
    }

    private static List<String> listNestedZipEntries(Path zipPath) {
        List<String> out = new ArrayList<>();
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                String name = entry.getName();
                // Collects .zip entries at any depth, including page attachments inside folders.
                if (shouldCollectNestedZip(entry, name)) {
                    out.add(name);
                }
            }
        } catch (IOException ignored) {
            // listNestedZipEntries is used only for detection; if it fails, treat as no nested zips.
        }
        return out;
    }

    private static boolean shouldCollectNestedZip(ZipEntry entry, String name) {
        if (entry.isDirectory() || name == null) {
            return false;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".zip");
    }

    private static Path extractNestedZipToTempFile(Path outerZip, String entryName) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(outerZip))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                String name = entry.getName();
                // The first entry with exactly this name is used.
                if (entryName.equals(name)) {
                    return copyEntryToTempFile(zis, entryName);
                }
            }
        }
        throw new IOException("Nested zip not found: " + entryName);
    }

    private static Path copyEntryToTempFile(InputStream entryStream, String entryName) throws IOException {
        // The temp file keeps the entry's own file name as its suffix, for example
        // "...-part-1.zip".
        Path tmp = Files.createTempFile("notion-nested-", "-" + Paths.get(entryName).getFileName());
        // createTempFile already made the file, so it is only truncated and written here.
        try (OutputStream os = Files.newOutputStream(tmp, StandardOpenOption.TRUNCATE_EXISTING)) {
            entryStream.transferTo(os);
        }
        return tmp;
    }

    private static void unzipIntoDir(Path zipPath, Path dstDir) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                unzipEntry(entry, zis, dstDir);
            }
        }
    }

    private static void unzipEntry(ZipEntry entry, ZipInputStream zis, Path dstDir) throws IOException {
        String name = entry.getName();
        if (name == null) return;

        Path out = dstDir.resolve(name).normalize();
        // An entry whose normalized path leaves dstDir, such as "../x.html", is skipped without
        // failing the unzip.
        if (!out.startsWith(dstDir)) {
            // zip-slip protection
            return;
        }

        if (entry.isDirectory()) {
            Files.createDirectories(out);
            return;
        }

        Path parent = out.getParent();
        if (parent != null) Files.createDirectories(parent);
        // Later entries with the same path overwrite earlier ones. When merging, the part order
        // therefore decides which part wins.
        Files.copy(zis, out, StandardCopyOption.REPLACE_EXISTING);
    }

    private static void zipDir(Path srcDir, Path zipOut) throws IOException {
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zipOut));
             Stream<Path> walk = Files.walk(srcDir)) {
            walk
                    .filter(path -> Files.isRegularFile(path))
                    .forEach(p -> addFileToZipSafe(srcDir, p, zos));
        } catch (UncheckedIOException e) {
            // Unwraps the IOException raised inside the stream lambda so callers handle a single
            // checked type.
            throw e.getCause();
        }
    }

    private static void addFileToZipSafe(Path srcDir, Path file, ZipOutputStream zos) {
        // Zip entry names must use "/" even where the platform separator is "\".
        String rel = srcDir.relativize(file).toString().replace("\\", "/");
        ZipEntry ze = new ZipEntry(rel);
        try {
            zos.putNextEntry(ze);
            Files.copy(file, zos);
            zos.closeEntry();
        } catch (IOException e) {
            // a half-written entry would corrupt the merged zip: fail the merge
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Only the text after the last "part-" counts, and non-digits are dropped. Examples:
     * "Export/Part-12.zip" gives 12, "part-3a.zip" gives 3, and "part-.zip" or a number too big
     * for an int gives Integer.MAX_VALUE.
     */
    private static int extractPartNumberSafe(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        int idx = lower.lastIndexOf("part-");
        if (idx < 0) return Integer.MAX_VALUE;

        idx += "part-".length();
        int end = lower.indexOf(".zip", idx);
        if (end < 0) end = lower.length();

        String num = lower.substring(idx, end).replaceAll("\\D", "");
        if (num.isBlank()) return Integer.MAX_VALUE;
        try {
            return Integer.parseInt(num);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    private static void deleteFileQuietly(Path path) {
        if (path == null) return;
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
            // best-effort cleanup
        }
    }

    /**
     * Unzip the given zip file into a new temp directory under java.io.tmpdir.
     *
     * @param zipPath uploaded zip path
     * @param batchId used for directory naming
     * @return temp root directory containing extracted files
     */
    public static Path unzipToTemp(Path zipPath, String batchId) {
        Path tmp = null;
        try {
            tmp = Files.createTempDirectory("notion-import-" + batchId + "-");
            unzipIntoDir(zipPath, tmp);
            return tmp;
        } catch (IOException e) {
            // tmp is null if the temp directory could not be created, and deleteQuietly accepts
            // null.
            deleteQuietly(tmp);
            throw new RuntimeException("Failed to unzip notion archive", e);
        }
    }

    /**
     * Best-effort recursive delete (ignore failures).
     */
    public static void deleteQuietly(Path dir) {
        // Does nothing for null or a missing path.
        if (dir == null || !Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order deletes children before their parent directories.
            walk.sorted(Comparator.reverseOrder())
                    .forEach(NotionImportUtils::deletePathQuietly);
        } catch (IOException ignored) {
            // ignore cleanup failures
        }
    }

    private static void deletePathQuietly(Path p) {
        try {
            Files.deleteIfExists(p);
        } catch (IOException ignored) {
            // best-effort cleanup
        }
    }

    /**
     * Read file content with UTF-8.
     */
    public static String readUtf8(Path file) {
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Failed to read file " + file, e);
        }
    }

    /**
     * Strip URL fragment (#...) and query (?...) from an href.
     * Example:
     * "A.html?x=1#y" -> "A.html"
     */
    public static String stripAnchorAndQuery(String s) {
        if (s == null) return null;
        // The query is cut first, then the fragment. Example: "A.html#x?y" gives "A.html".
        int q = s.indexOf('?');
        String out = (q >= 0) ? s.substring(0, q) : s;
        int h = out.indexOf('#');
        out = (h >= 0) ? out.substring(0, h) : out;
        return out.trim();
    }

    /**
     * Identify external or special protocol links that should not be treated as local file paths.
     */
    public static boolean isExternalOrSpecial(String href) {
        // Null counts as external, so callers never treat it as a local path.
        if (href == null) return true;
        String h = href.toLowerCase(Locale.ROOT);
        return h.startsWith("http://")
                || h.startsWith("https://")
                || h.startsWith("data:")
                || h.startsWith("mailto:")
                || h.startsWith("tel:");
    }

    /**
     * Normalize Notion href for stable matching:
     * - strip query/fragment
     * - drop a leading "./"
     * - decode percent-encoding (best effort)
     * Example:
     * "PATH%20A/B.html?x=1#top" -> "PATH A/B.html"
     */
    public static String normalizeNotionHref(String href) {
        if (href == null) return null;

        String s = stripAnchorAndQuery(href);
        if (s == null) return null;

        // Normalize common prefixes
        if (s.startsWith("./")) {
            s = s.substring(2);
        }

        // Decode percent-encoding.
        try {
            // Pre-encoding "+" keeps it literal, because URLDecoder does form decoding and would
            // turn it into a space. Example: "A+B%20C.html" becomes "A+B C.html".
            s = URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8); // "+" is literal in a path
        } catch (IllegalArgumentException ignored) {
            // leave as-is
            // URLDecoder may throw on malformed sequences.
        }
        return s.trim();
    }

    /**
     * Extract Notion page id from filename.
     * Pattern: "Something 0123456789abcdef0123456789abcdef.html"
     * Fallback: the whole file name (without ".html") parsed as a UUID,
     * otherwise a random UUID.
     */
    public static String extractNotionId(String htmlName) {
        if (htmlName == null) return UUID.randomUUID().toString();
        String n = htmlName.trim();
        // The 32 hex digits must sit directly before a final ".html". The id is returned
        // lower-cased.
        Matcher m = NOTION_32HEX.matcher(n);
        if (m.find()) {
            return m.group(1).toLowerCase(Locale.ROOT);
        }
        // fallback: try strict UUID (rare)
        try {
            // Removes every ".html" occurrence, not only the suffix.
            return UUID.fromString(n.replace(".html", "")).toString();
        } catch (IllegalArgumentException ignored) {
            // If none match, generate a random UUID as a fallback.
        }
        // A random id differs on each call, so the same file name does not map to a stable id.
        return UUID.randomUUID().toString();
    }

    /**
     * Find the Notion root "index.html" (the workspace sitemap) by scanning files.
     */
    public static Path resolveNotionRootIndex(Path extractRoot) {
        return resolveNotionRootIndex(extractRoot, DEFAULT_MAX_DEPTH);
    }

    public static Path resolveNotionRootIndex(Path extractRoot, int maxDepth) {
        // Depth counts from extractRoot. Returns null if nothing matches or the walk fails, and
        // which match comes first follows walk order.
        try (Stream<Path> walk = Files.walk(extractRoot, maxDepth)) {
            return walk
                    .filter(path -> Files.isRegularFile(path))
                    .filter(p -> "index.html".equalsIgnoreCase(p.getFileName().toString()))
                    .filter(NotionImportUtils::isNotionRootIndex)
                    .findFirst()
                    .orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean isNotionRootIndex(Path p) {
        try {
            String html = Files.readString(p, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
            // Both markers must appear. The whole file is read to check.
            return html.contains("workspace details") && html.contains("workspace identifier");
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Detect Notion assets folder entries (paths containing "_files/").
     */
    public static boolean looksLikeNotionFilesDir(String lowerPath) {
        // Lower-cases again in case the caller passes a mixed-case path.
        return lowerPath != null && lowerPath.toLowerCase(Locale.ROOT).contains("_files/");
    }

    /**
     * Read up to maxBytes bytes from an InputStream and decode as UTF-8 (best-effort).
     */
    public static String readEntryPrefixUtf8(InputStream in, int maxBytes) {
        try {
            // Initial capacity is capped at 16 KiB however large maxBytes is.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.min(maxBytes, 16 * 1024));
            byte[] buf = new byte[8192];
            int total = 0;

            // maxBytes of 0 returns "" without reading. The stream is never closed here.
            while (total < maxBytes) {
                int toRead = Math.min(buf.length, maxBytes - total);
                // read may return fewer bytes than asked, so the loop continues until maxBytes or
                // end of stream.
                int n = in.read(buf, 0, toRead);
                if (n < 0) break;
                baos.write(buf, 0, n);
                total += n;
            }
            // A multi-byte character cut at the limit decodes as a replacement character.
            return baos.toString(StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            return "";
        }
    }
}
