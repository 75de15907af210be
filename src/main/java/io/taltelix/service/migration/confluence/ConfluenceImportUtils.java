package io.taltelix.service.migration.confluence;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Helpers for the Confluence HTML export import (the Confluence counterpart of NotionImportUtils).
 */
public final class ConfluenceImportUtils {

    private static final Pattern CONFLUENCE_ID = Pattern.compile("(\\d{5,})(?=\\.html?$)", Pattern.CASE_INSENSITIVE);

    private ConfluenceImportUtils() {
    }

    /** Unzip into a new temp directory, skipping entries that would land outside it. */
    public static Path unzipToTemp(Path zipPath, String batchId) {
        try {
            Path tmp = Files.createTempDirectory("confluence-import-" + batchId + "-");
            try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipPath))) {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    Path out = tmp.resolve(entry.getName()).normalize();
                    if (!out.startsWith(tmp)) continue;
                    if (entry.isDirectory()) {
                        Files.createDirectories(out);
                        continue;
                    }
                    Files.createDirectories(out.getParent());
                    Files.copy(zis, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return tmp;
        } catch (IOException e) {
            throw new RuntimeException("Failed to unzip confluence archive", e);
        }
    }

    public static String readUtf8(Path file) {
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Failed to read file " + file, e);
        }
    }

    /** Best-effort recursive delete. */
    public static void deleteQuietly(Path dir) {
        if (dir == null || !Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.deleteIfExists(p);
                } catch (IOException ignored) {
                    // best-effort cleanup
                }
            });
        } catch (IOException ignored) {
            // ignore cleanup failures
        }
    }

    public static String stripAnchorAndQuery(String s) {
        if (s == null) return null;
        int q = s.indexOf('?');
        String out = (q >= 0) ? s.substring(0, q) : s;
        int h = out.indexOf('#');
        out = (h >= 0) ? out.substring(0, h) : out;
        return out.trim();
    }

    /** Page id from an export file name: "Title_123456.html" or "123456.html"; else the base name. */
    public static String extractConfluenceId(String htmlName) {
        String name = Path.of(htmlName).getFileName().toString();
        Matcher m = CONFLUENCE_ID.matcher(name);
        if (m.find()) return m.group(1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
