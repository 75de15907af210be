/*
 * storeOriginal saves the upload through StoredFileService and returns its name and download URL.
 * pdfToHtml and docxToHtml each return a string of HTML blocks and wrap read failures in
 * IllegalStateException. docxToHtml walks body elements in document order, groups consecutive
 * numbered paragraphs into one list, and hands tables to table. The text of every paragraph goes
 * through runs, which adds inline formatting and links and inlines pictures as base64 data URIs.
 * Text and attribute values pass through escape before they reach the output.
 */
package io.taltelix.service.migration;

import io.taltelix.model.enums.FileNamespace;
import io.taltelix.payload.StoredFileResultDto;
import io.taltelix.service.StoredFileService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;

import lombok.RequiredArgsConstructor;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHyperlink;
import org.apache.poi.xwpf.usermodel.XWPFHyperlinkRun;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPictureData;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.springframework.stereotype.Service;

/**
 * Turns DOCX (Apache POI XWPF) and PDF (PDFBox text) documents into HTML body fragments
 * and stores the uploaded original as a public page file.
 */
@Service
@RequiredArgsConstructor
public class DocumentToHtmlService {

    /**
     * Content type given to any upload whose name does not end in .pdf, checked
     * case-insensitively.
     */
    private static final String DOCX_CONTENT_TYPE =
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

    private final StoredFileService storedFileService;

    public record StoredAttachment(String name, String url) {
    }

    /**
     * A null or blank name falls back to "document", and only a name ending in .pdf in any case is
     * typed as PDF; for example "Report.PDF" gets application/pdf while "notes.doc" gets the DOCX
     * type.
     */
    public StoredAttachment storeOriginal(byte[] bytes, String originalFilename, Long userId, String importDir) {
        String name = (originalFilename == null || originalFilename.isBlank()) ? "document" : originalFilename;
        String contentType = name.toLowerCase().endsWith(".pdf") ? "application/pdf" : DOCX_CONTENT_TYPE;
        StoredFileResultDto dto = storedFileService.storeBytes(
                bytes, name, contentType, true, userId, FileNamespace.PAGES, importDir, "import");
        return new StoredAttachment(name, dto.getDownloadUrl());
    }

    public String pdfToHtml(byte[] pdf) {
        try (PDDocument doc = PDDocument.load(pdf)) {
            PDFTextStripper stripper = new PDFTextStripper();
            StringBuilder html = new StringBuilder();
            // Text is extracted one page at a time, with 1-based page numbers, so a paragraph
            // block never spans a page break.
            for (int page = 1; page <= doc.getNumberOfPages(); page++) {
                stripper.setStartPage(page);
                stripper.setEndPage(page);
                String text = stripper.getText(doc);
                // Splits on a blank line, meaning a line break, optional whitespace and then
                // another line break; several blank lines in a row also count as one separator.
                // For example "a\nb\n\nc" gives <p>a<br>b</p> and <p>c</p>.
                for (String block : text.split("\\R\\s*\\R")) {
                    if (block.isBlank()) continue;
                    // Escaping runs before line breaks become <br>, so the inserted tags are not
                    // escaped themselves.
                    html.append("<p>").append(escape(block.trim()).replaceAll("\\R", "<br>")).append("</p>\n");
                }
            }
            return html.toString();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read PDF", e);
        }
    }

    public String docxToHtml(byte[] docx) {
        try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(docx))) {
            StringBuilder html = new StringBuilder();
            // Holds the tag ("ul" or "ol") of the list now open in the output, or null when no
            // list is open.
            String openList = null;
            for (IBodyElement element : doc.getBodyElements()) {
                // Only paragraphs with a numbering id count as list items; other paragraphs and
                // tables get null, which closes any open list.
                String listTag = element instanceof XWPFParagraph p && p.getNumID() != null ? listTag(p) : null;
                // A list closes when the next element is not a list item or switches between ul
                // and ol, so a bullet list followed directly by a numbered one becomes two lists.
                if (openList != null && !openList.equals(listTag)) {
                    html.append("</").append(openList).append(">\n");
                    openList = null;
                }
                if (element instanceof XWPFParagraph p) {
                    if (listTag != null) {
                        if (openList == null) {
                            html.append('<').append(listTag).append(">\n");
                            openList = listTag;
                        }
                        html.append("<li>").append(runs(p, doc)).append("</li>\n");
                    } else {
                        String content = runs(p, doc);
                        // A non-list paragraph with only whitespace text and no picture is
                        // dropped, while a blank list item is still emitted as an empty li.
                        if (content.isBlank()) continue;
                        String tag = blockTag(p);
                        html.append('<').append(tag).append('>').append(content).append("</").append(tag).append(">\n");
                    }
                } else if (element instanceof XWPFTable table) {
                    html.append(table(table, doc));
                }
            }
            // Closes a list that runs to the end of the document.
            if (openList != null) html.append("</").append(openList).append(">\n");
            return html.toString();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read DOCX", e);
        }
    }

    /**
     * Each cell becomes one td whose paragraphs are joined by <br>; only the cell paragraphs are
     * read.
     */
    private String table(XWPFTable table, XWPFDocument doc) {
        StringBuilder html = new StringBuilder("<table>\n");
        for (XWPFTableRow row : table.getRows()) {
            html.append("<tr>");
            for (XWPFTableCell cell : row.getTableCells()) {
                html.append("<td>");
                boolean first = true;
                for (XWPFParagraph p : cell.getParagraphs()) {
                    if (!first) html.append("<br>");
                    html.append(runs(p, doc));
                    first = false;
                }
                html.append("</td>");
            }
            html.append("</tr>\n");
        }
        return html.append("</table>\n").toString();
    }

    /**
     * Builds the inline HTML of one paragraph run by run. A run with empty text skips formatting,
     * but its pictures are still appended after the text.
     */
    private String runs(XWPFParagraph paragraph, XWPFDocument doc) {
        StringBuilder out = new StringBuilder();
        for (XWPFRun run : paragraph.getRuns()) {
            String text = run.text();
            String piece = text == null ? "" : escape(text).replace("\n", "<br>");
            if (!piece.isEmpty()) {
                // Wrappers nest in a fixed order with strong innermost and a link outermost; a
                // bold, italic, linked run gives <a href=...><em><strong>text</strong></em></a>.
                if (run.isBold()) piece = "<strong>" + piece + "</strong>";
                if (run.isItalic()) piece = "<em>" + piece + "</em>";
                if (run.getUnderline() != null && run.getUnderline() != UnderlinePatterns.NONE) piece = "<u>" + piece + "</u>";
                if (run.isStrikeThrough()) piece = "<s>" + piece + "</s>";
                if (run instanceof XWPFHyperlinkRun link) {
                    XWPFHyperlink hyperlink = link.getHyperlink(doc);
                    if (hyperlink != null && hyperlink.getURL() != null) {
                        // The URL is escaped, so a quote inside it cannot end the href attribute.
                        piece = "<a href=\"" + escape(hyperlink.getURL()) + "\">" + piece + "</a>";
                    }
                }
            }
            out.append(piece);
            // Each embedded picture becomes an img with a base64 data URI built from its package
            // part content type and bytes; a picture with no data is skipped.
            for (XWPFPictureData picture : run.getEmbeddedPictures().stream().map(p -> p.getPictureData()).toList()) {
                if (picture == null) continue;
                out.append("<img src=\"data:").append(escape(picture.getPackagePart().getContentType())).append(";base64,")
                        .append(Base64.getEncoder().encodeToString(picture.getData())).append("\" alt=\"")
                        .append(escape(picture.getFileName())).append("\">");
            }
        }
        return out.toString();
    }

    /**
     * Maps styles such as "Title", "Heading 2" or "heading2" to h1 through h6. Anything else,
     * including "Heading10", "Heading0" or a missing style, becomes a plain p.
     */
    private static String blockTag(XWPFParagraph p) {
        String style = p.getStyle();
        if (style == null) return "p";
        String s = style.toLowerCase().replace(" ", "");
        if (s.equals("title")) return "h1";
        if (s.startsWith("heading") && s.length() == 8 && Character.isDigit(s.charAt(7))) {
            int level = s.charAt(7) - '0';
            if (level >= 1 && level <= 6) return "h" + level;
        }
        return "p";
    }

    /**
     * A missing number format is treated as bullets; any other format, such as decimal, gives an
     * ordered list.
     */
    private static String listTag(XWPFParagraph p) {
        String format = p.getNumFmt();
        return format == null || "bullet".equals(format) ? "ul" : "ol";
    }

    /**
     * Replaces & first so the entities added afterwards are not escaped twice; single quotes are
     * left as they are, and null becomes "".
     */
    private static String escape(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
