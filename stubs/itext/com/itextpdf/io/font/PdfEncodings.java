/*
 * Stand-in, not iText: a minimal replacement of com.itextpdf.io.font.PdfEncodings (iText is AGPL and is not used here).
 * Only the constant PagePdfExportService uses. Part of the stubs/itext source root (see README, "Stand-ins").
 */
package com.itextpdf.io.font;

public final class PdfEncodings {

    /** Unicode (CID) font encoding; the replacement always embeds fonts this way. */
    public static final String IDENTITY_H = "Identity-H";

    private PdfEncodings() {
    }
}
