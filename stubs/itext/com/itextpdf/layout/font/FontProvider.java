/*
 * Stand-in, not iText: a minimal replacement of com.itextpdf.layout.font.FontProvider (iText is AGPL and is not
 * used here). It pairs a FontSet with the family used where the document names none that the set has; HtmlConverter
 * (stubs/itext) hands both to openhtmltopdf. Part of the stubs/itext source root (see README, "Stand-ins").
 */
package com.itextpdf.layout.font;

public class FontProvider {

    private final FontSet fontSet;
    private final String defaultFontFamily;

    public FontProvider(FontSet fontSet, String defaultFontFamily) {
        this.fontSet = fontSet;
        this.defaultFontFamily = defaultFontFamily;
    }

    public FontSet getFontSet() {
        return fontSet;
    }

    public String getDefaultFontFamily() {
        return defaultFontFamily;
    }
}
