/*
 * Builds the test inputs: a one-page PDF with PDFBox, small DOCX files with Apache POI, zip bytes
 * from a name-to-content map, and three export layouts as ordered maps. The export maps are
 * LinkedHashMaps, so zip entry order follows insertion and callers can add entries before zipping.
 * Page names are kept percent-encoded for hrefs and decoded for zip entry names.
 */
package io.taltelix.migration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;

/** Small documents and exports in the shapes the import code reads, built in memory. */
final class Samples {

    /**
     * Percent-encoded page names, each ending in a 32-hex-character suffix; hrefs use them as they
     * are, and entry names go through decode.
     */
    static final String NOTION_A = "Getting%20Started%200123456789abcdef0123456789abcdef";
    static final String NOTION_B = "Child%20Page%20fedcba9876543210fedcba9876543210";
    /**
     * Twelve bytes used wherever the exports need an image file; the tests only check that it is
     * stored and linked.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 0};

    private Samples() {
    }

    static byte[] pdf(String text) throws IOException {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(PDType1Font.HELVETICA, 12);
                // Starts the text one inch (72 points) from the left edge and 700 points from the
                // bottom of the page.
                cs.newLineAtOffset(72, 700);
                cs.showText(text);
                cs.endText();
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    static byte[] docx(String heading, String paragraph, String cell) throws IOException {
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            XWPFParagraph h = doc.createParagraph();
            // Uses the Heading1 style, which the DOCX import test expects to come out as an h1.
            h.setStyle("Heading1");
            h.createRun().setText(heading);
            XWPFParagraph p = doc.createParagraph();
            p.createRun().setText(paragraph);
            // A second, empty run that only sets bold.
            p.createRun().setBold(true);
            XWPFTable table = doc.createTable(1, 1);
            table.getRow(0).getCell(0).setText(cell);
            doc.write(out);
            return out.toByteArray();
        }
    }

    /** A DOCX holding one PNG picture whose part content type is {@code contentType} (XML-escaped). */
    static byte[] docxWithPicture(String contentType) throws Exception {
        Map<String, Object> parts = new LinkedHashMap<>();
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // 9525 EMU per side is one pixel at 96 dpi, so the picture is drawn one pixel square.
            doc.createParagraph().createRun().addPicture(new ByteArrayInputStream(PNG), Document.PICTURE_TYPE_PNG, "pic.png", 9525, 9525);
            doc.write(out);
            // Reads the written DOCX back as a zip so that one of its parts can be edited as text.
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) parts.put(e.getName(), in.readAllBytes());
            }
        }
        // Replaces the quoted image/png value in [Content_Types].xml verbatim, so the caller must
        // pass an XML-escaped value; the part becomes a String, which zip writes as UTF-8.
        parts.computeIfPresent("[Content_Types].xml", (name, xml) -> new String((byte[]) xml, StandardCharsets.UTF_8)
                .replace("\"image/png\"", "\"" + contentType + "\""));
        return zip(parts);
    }

    static byte[] zip(Map<String, ?> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, ?> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                Object v = e.getValue();
                // Byte arrays are written raw, and any other value as its toString in UTF-8.
                zip.write(v instanceof byte[] b ? b : v.toString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Notion HTML export: workspace index, a page with a sub-page folder (spaces %-encoded), a group. */
    static Map<String, Object> notionEntries() {
        Map<String, Object> m = new LinkedHashMap<>();
        // Nested ul lists carry the page tree; Team has an anchor with no href, which the parser
        // treats as a group.
        m.put("index.html", "<html><body><h1>Workspace details</h1><p>Workspace identifier: acme</p><ul>"
                + "<li><ul><a href=\"" + NOTION_A + ".html\">Getting Started</a>"
                + "<li><ul><a href=\"" + NOTION_A + "/" + NOTION_B + ".html\">Child Page</a></ul></li></ul></li>"
                + "<li><ul><a>Team</a></ul></li></ul></body></html>");
        // The entry name uses real spaces, while the links inside keep the %20 form.
        m.put(decode(NOTION_A) + ".html", "<html><body><h1>Getting Started</h1><p>Welcome text</p>"
                + "<a href=\"" + NOTION_A + "/" + NOTION_B + ".html\">child</a>"
                + "<img src=\"" + NOTION_A + "/pic.png\"></body></html>");
        m.put(decode(NOTION_A) + "/" + decode(NOTION_B) + ".html",
                "<html><body><p>Child text</p><a href=\"../" + NOTION_A + ".html\">back</a></body></html>");
        m.put(decode(NOTION_A) + "/pic.png", PNG);
        return m;
    }

    /** Confluence space export: index with "Available Pages", numbered pages, attachments and styles. */
    static Map<String, Object> confluenceEntries() {
        Map<String, Object> m = new LinkedHashMap<>();
        // Index with an "Available Pages" section listing Home with Setup nested under it, plus a
        // stylesheet link and a footer.
        m.put("DOC/index.html", "<html><head><link rel=\"stylesheet\" href=\"styles/site.css\"></head><body>"
                + "<div id=\"main-content\"><div class=\"pageSection\"><div class=\"pageSectionHeader\">"
                + "<h2 class=\"pageSectionTitle\">Available Pages:</h2></div>"
                + "<ul><li><a href=\"Home_65537.html\">Home</a><ul><li><a href=\"Setup_65538.html\">Setup</a></li></ul></li></ul>"
                + "</div></div><div class=\"footer\">Document generated by Confluence</div></body></html>");
        m.put("DOC/Home_65537.html", "<html><body><div id=\"main-content\"><p>Home text</p>"
                + "<a href=\"Setup_65538.html\">setup</a><img src=\"attachments/65537/pic.png\"></div></body></html>");
        m.put("DOC/Setup_65538.html", "<html><body><div id=\"main-content\"><p>Setup text</p></div></body></html>");
        // The attachment sits under a folder named after the number in Home's file name, which
        // Home's img src points to.
        m.put("DOC/attachments/65537/pic.png", PNG);
        // A non-page entry that must not become a page, since the Confluence tests expect two
        // pages.
        m.put("DOC/styles/site.css", "body{}");
        return m;
    }

    /** A plain zip of HTML pages linking each other and an image. */
    static Map<String, Object> genericEntries() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("site/first.html", "<html><body><p>First text</p><a href=\"second.html\">next</a>"
                + "<img src=\"img/pic.png\"></body></html>");
        m.put("site/second.html", "<html><body><p>Second text</p></body></html>");
        m.put("site/img/pic.png", PNG);
        return m;
    }

    private static String decode(String s) {
        // Only %20 is turned back into a space; any other escape stays as it is.
        return s.replace("%20", " ");
    }
}
