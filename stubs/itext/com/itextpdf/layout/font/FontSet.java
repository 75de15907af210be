/*
 * Stand-in, not iText: a minimal replacement of com.itextpdf.layout.font.FontSet (iText is AGPL and is not used
 * here). addFont keeps the TrueType/OpenType bytes together with the family name, weight and style read from the
 * font file itself (name and OS/2 tables, via PDFBox's fontbox); HtmlConverter (stubs/itext) registers them with
 * openhtmltopdf. Part of the stubs/itext source root (see README, "Stand-ins").
 */
package com.itextpdf.layout.font;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.fontbox.ttf.NamingTable;
import org.apache.fontbox.ttf.OS2WindowsMetricsTable;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;

public class FontSet {

    /** One font of the set: its bytes and what its file says it is. */
    public record FontEntry(byte[] data, String family, int weight, boolean italic) {
    }

    private final List<FontEntry> fonts = new ArrayList<>();

    /**
     * Adds a font from its bytes. Returns false when the bytes are no readable TrueType/OpenType font
     * or the same font is already in the set.
     */
    public synchronized boolean addFont(byte[] fontData, String encoding) {
        final FontEntry entry;
        try {
            entry = describe(fontData);
        } catch (IOException | RuntimeException e) {
            return false;
        }
        if (entry.family() == null || entry.family().isBlank()) return false;
        for (FontEntry existing : fonts) {
            if (java.util.Arrays.equals(existing.data(), fontData)) return false;
        }
        fonts.add(entry);
        return true;
    }

    public synchronized List<FontEntry> getFonts() {
        return Collections.unmodifiableList(new ArrayList<>(fonts));
    }

    private static FontEntry describe(byte[] fontData) throws IOException {
        try (TrueTypeFont font = new TTFParser(false, true).parse(new ByteArrayInputStream(fontData))) {
            final NamingTable naming = font.getNaming();
            // Typographic family (name ID 16) groups weights such as "DM Mono Medium" under "DM Mono".
            String family = naming == null ? null : naming.getName(16, 3, 1, 0x409);
            if (family == null && naming != null) family = naming.getFontFamily();

            final OS2WindowsMetricsTable os2 = font.getOS2Windows();
            int weight = os2 == null ? 400 : os2.getWeightClass();
            if (weight < 100 || weight > 900) weight = 400;
            boolean italic = os2 != null && (os2.getFsSelection() & 0x01) != 0;
            if (!italic && font.getHeader() != null) italic = (font.getHeader().getMacStyle() & 0x02) != 0;
            return new FontEntry(fontData, family, weight, italic);
        }
    }
}
