/*
 * Unit tests of the import helpers with no Spring context: file-type resolution, upload
 * validation, zip source detection, parsing of Notion and Confluence index pages, and rewriting of
 * links and assets in HTML. Inputs come from Samples and are zipped into a JUnit temp directory
 * wherever a file path is needed.
 */
package io.taltelix.migration;

import io.taltelix.model.enums.ImportSource;
import io.taltelix.model.enums.ImportType;
import io.taltelix.service.migration.HtmlAssetsRewriter;
import io.taltelix.service.migration.ImportFileTypeResolver;
import io.taltelix.service.migration.ImportValidationException;
import io.taltelix.service.migration.ImportValidationService;
import io.taltelix.service.migration.SimpleZipSourceDetector;
import io.taltelix.service.migration.confluence.ConfluenceIndexNode;
import io.taltelix.service.migration.confluence.ConfluenceIndexParser;
import io.taltelix.service.migration.notion.NotionIndexNode;
import io.taltelix.service.migration.notion.NotionIndexParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockMultipartFile;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class MigrationRulesTest {

    /**
     * A fresh directory for each test, created and removed by JUnit.
     */
    @TempDir
    Path tmp;

    @Test
    void resolvesFileTypeByExtensionThenContentType() {
        // Extension match ignores case; "scan" has no extension and "doc.bin" has an unknown one,
        // so the content type decides; text/plain matches nothing and gives null.
        assertThat(ImportFileTypeResolver.resolveOrNull(new MockMultipartFile("f", "A.HTM", null, new byte[1])))
                .isEqualTo(ImportType.HTML);
        assertThat(ImportFileTypeResolver.resolveOrNull(new MockMultipartFile("f", "scan", "application/pdf", new byte[1])))
                .isEqualTo(ImportType.PDF);
        assertThat(ImportFileTypeResolver.resolveOrNull(new MockMultipartFile("f", "doc.bin",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document", new byte[1])))
                .isEqualTo(ImportType.DOCX);
        assertThat(ImportFileTypeResolver.resolveOrNull(new MockMultipartFile("f", "a.txt", "text/plain", new byte[1]))).isNull();
        assertThat(ImportFileTypeResolver.isZip("Export.ZIP")).isTrue();
    }

    @Test
    void validationAcceptsRealDocumentsAndNamesTheBrokenOnes() throws Exception {
        ImportValidationService validation = new ImportValidationService();
        validation.validateOrThrow(ImportType.PDF, Samples.pdf("ok"), "a.pdf");
        validation.validateOrThrow(ImportType.DOCX, Samples.docx("h", "p", "c"), "a.docx");
        // HTML bytes pass without being inspected.
        validation.validateOrThrow(ImportType.HTML, "not checked".getBytes(), "a.html");
        // The check follows the declared type, so a valid PDF sent as DOCX fails with the DOCX
        // code.
        assertThatThrownBy(() -> validation.validateOrThrow(ImportType.DOCX, Samples.pdf("x"), "a.docx"))
                .isInstanceOfSatisfying(ImportValidationException.class,
                        e -> assertThat(e.getCode()).isEqualTo("ERR_IMPORT_DOCX_INVALID"));
    }

    @Test
    void detectsZipSourceFromIndexSignalsAndStructure() throws Exception {
        SimpleZipSourceDetector detector = new SimpleZipSourceDetector();
        assertThat(detector.detect(write("n.zip", Samples.notionEntries()))).isEqualTo(ImportSource.NOTION);
        assertThat(detector.detect(write("c.zip", Samples.confluenceEntries()))).isEqualTo(ImportSource.CONFLUENCE);
        assertThat(detector.detect(write("g.zip", Samples.genericEntries()))).isEqualTo(ImportSource.GENERIC);
        // Notion container: the export zipped once more as part-1.zip
        Path container = write("outer.zip", Map.of("part-1.zip", Samples.zip(Samples.notionEntries())));
        assertThat(detector.detect(container)).isEqualTo(ImportSource.NOTION);
        // Confluence recognised by its file layout alone (index without signals)
        assertThat(detector.detect(write("s.zip", Map.of("index.html", "<ul></ul>", "Page_123456.html", "x",
                "attachments/1/a.png", "x")))).isEqualTo(ImportSource.CONFLUENCE);
    }

    @Test
    void parsesNotionIndexIntoPagesGroupsAndExternalLinks() {
        String index = (String) Samples.notionEntries().get("index.html");
        List<NotionIndexNode> tree = new NotionIndexParser().parseIndex(
                index.replace("<li><ul><a>Team</a>", "<li><ul><a>Team</a><li><ul><a href=\"https://notion.so/x\">Ext</a></ul></li>"));
        assertThat(tree).extracting(NotionIndexNode::getTitle).containsExactly("Getting Started", "Team");
        NotionIndexNode start = tree.get(0);
        assertThat(start.getType()).isEqualTo(NotionIndexNode.Type.PAGE);
        // The index href is percent-encoded, yet it comes back with spaces, so the parser decodes
        // hrefs.
        assertThat(start.getHref()).isEqualTo("Getting Started 0123456789abcdef0123456789abcdef.html");
        assertThat(start.getChildren().get(0).getHref()).endsWith("/Child Page fedcba9876543210fedcba9876543210.html");
        assertThat(tree.get(1).getType()).isEqualTo(NotionIndexNode.Type.GROUP);
        assertThat(tree.get(1).getChildren().get(0).getType()).isEqualTo(NotionIndexNode.Type.EXTERNAL);
    }

    @Test
    void parsesConfluenceIndexFromAvailablePagesOrDensestList() {
        List<ConfluenceIndexNode> tree = new ConfluenceIndexParser().parseIndex(
                (String) Samples.confluenceEntries().get("DOC/index.html"));
        // Only the pages under the "Available Pages" heading are read, with their nesting kept.
        assertThat(tree).extracting(ConfluenceIndexNode::getHref).containsExactly("Home_65537.html");
        assertThat(tree.get(0).getChildren()).extracting(ConfluenceIndexNode::getTitle).containsExactly("Setup");

        List<ConfluenceIndexNode> fallback = new ConfluenceIndexParser().parseIndex(
                "<ul><li><a href='x'>nav</a></li></ul><ul><li><a href='A_11111.html'>A</a></li><li><a href='B_22222.html'>B</a></li></ul>");
        assertThat(fallback).extracting(ConfluenceIndexNode::getTitle).containsExactly("A", "B");
    }

    @Test
    void rewritesEncodedPageLinksRelativeToTheExportRootAndUploadsLocalAssets() throws Exception {
        Path page = tmp.resolve("Dir A/Page.html");
        Files.createDirectories(page.getParent());
        Files.write(tmp.resolve("Dir A/My pic.png"), Samples.PNG);
        Files.write(tmp.resolve("notes.pdf"), new byte[]{1});
        // Cases: encoded page link with a fragment, parent-folder link, link to a page not in the
        // map, encoded image, non-HTML local file, and external URL.
        String html = "<a href=\"Other%20Page.html#top\">o</a><a href=\"../Root.html\">r</a><a href=\"missing.html\">m</a>"
                + "<img src=\"My%20pic.png\"><a href=\"../notes.pdf\">pdf</a><a href=\"https://x.org/a.png\">ext</a>";

        // Takes the HTML, the page's own path, the export root, an uploader mapping a local file
        // to its URL (here its file name), and a map from root-relative decoded paths to page
        // URLs.
        String out = new HtmlAssetsRewriter().rewriteFromFs(html, page, tmp,
                p -> "/v1/files/" + p.getFileName(),
                Map.of("Dir A/Other Page.html", "/pages/1", "Root.html", "/pages/2"));

        // "Other%20Page.html#top" in Dir A becomes key "Dir A/Other Page.html", losing its
        // fragment; unknown and external targets are left as they were.
        assertThat(out).contains("href=\"/pages/1\"", "href=\"/pages/2\"", "href=\"missing.html\"",
                "src=\"/v1/files/My pic.png\"", "href=\"/v1/files/notes.pdf\"", "href=\"https://x.org/a.png\"");
    }

    private Path write(String name, Map<String, ?> entries) throws Exception {
        // Writes the zipped entries as a file in the temp directory and returns its path.
        return Files.write(tmp.resolve(name), Samples.zip(entries));
    }
}
