package io.taltelix.service.migration.confluence;

import io.taltelix.service.migration.notion.NotionImportUtils;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for the Confluence HTML export import (the Confluence counterpart of NotionImportUtils, whose
 * archive and file helpers it shares).
 */
public final class ConfluenceImportUtils {

    private static final Pattern CONFLUENCE_ID = Pattern.compile("(\\d{5,})(?=\\.html?$)", Pattern.CASE_INSENSITIVE);

    private ConfluenceImportUtils() {
    }

    public static Path unzipToTemp(Path zipPath, String batchId) {
        return NotionImportUtils.unzipToTemp(zipPath, "confluence-" + batchId);
    }

    public static String readUtf8(Path file) {
        return NotionImportUtils.readUtf8(file);
    }

    public static void deleteQuietly(Path dir) {
        NotionImportUtils.deleteQuietly(dir);
    }

    public static String stripAnchorAndQuery(String s) {
        return NotionImportUtils.stripAnchorAndQuery(s);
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
