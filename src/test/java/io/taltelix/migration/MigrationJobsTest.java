/*
 * End-to-end tests of the migration import endpoints, driven through MockMvc as a newly registered
 * user. Single files go to /pages/import, zip exports go to /pages/import-zip with a source hint,
 * and several files go to /pages/import-batch. Imports finish in the background, so importOne and
 * importZip take the returned jobId and poll it through awaitJob until the status leaves PENDING
 * and RUNNING. Results are checked by loading the created pages from PageRepository and reading
 * the "html" entry of their content, with child finding a page by title under a given parent.
 */
package io.taltelix.migration;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltelix.model.entity.Page;
import io.taltelix.repository.FileMetadataRepository;
import io.taltelix.repository.ImportJobRepository;
import io.taltelix.repository.PageRepository;
import io.taltelix.support.IntegrationTest;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class MigrationJobsTest extends IntegrationTest {

    @Autowired
    private PageRepository pageRepository;
    @Autowired
    private ImportJobRepository importJobRepository;
    @Autowired
    private FileMetadataRepository fileMetadataRepository;

    /**
     * Set again before each test from a fresh registration, so no test sees pages made by another.
     */
    private String token;
    private String workspaceId;

    @BeforeEach
    void user() throws Exception {
        token = register("Importer");
        // The workspace every import in the test is sent to.
        workspaceId = me(token).get("activeWorkspaceId").asText();
    }

    @Test
    void importsHtmlPdfAndDocxAsPagesKeepingTheOriginal() throws Exception {
        // The script element is removed while the text around it stays.
        String html = html(importOne("note.html", "<h2>Hello</h2><p>Html body</p><script>x()</script>".getBytes()));
        assertThat(html).contains("Html body").doesNotContain("script");

        String pdf = html(importOne("report.pdf", Samples.pdf("Quarterly numbers")));
        // The page links the kept original through /v1/files/ followed by a 36-character UUID file
        // id.
        assertThat(pdf).contains("Quarterly numbers").containsPattern("href=\"/v1/files/[0-9a-f-]{36}\"");

        String docx = html(importOne("spec.docx", Samples.docx("Scope", "Plain paragraph", "Cell value")));
        // The Heading1 paragraph becomes an h1, the table cell becomes a td, and the page links
        // the stored original.
        assertThat(docx).contains("<h1>Scope</h1>", "Plain paragraph", "<td>Cell value</td>", "/v1/files/");
    }

    @Test
    void keepsDocxPicturesWhoseContentTypeCarriesAQuotedParameter() throws Exception {
        // The picture's content type carries an XML-escaped quoted parameter, name="pic.png"; the
        // image must still come out as an inline base64 data URI whose media type starts with
        // image/png;.
        String docx = html(importOne("pic.docx", Samples.docxWithPicture("image/png;name=&quot;pic.png&quot;")));
        assertThat(docx).containsPattern("src=\"data:image/png;[^\"]*;base64,");
    }

    @Test
    void jobStatusOfAPageIdIsForUsersWhoSeeThePage() throws Exception {
        // A page id, not a job id, is sent to the job endpoint; the owner gets status DONE, and
        // another user gets 403.
        String pageId = me(token).get("workspaces").get(0).get("pages").get(0).get("id").asText();
        mvc.perform(as(token, get("/v1/migration/import-jobs/" + pageId))).andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value("DONE"));
        mvc.perform(as(register("Stranger"), get("/v1/migration/import-jobs/" + pageId))).andExpect(status().isForbidden());
    }

    @Test
    void rejectsUnsupportedEmptyAndBrokenFiles() throws Exception {
        // Each rejection comes straight from the upload request as a 400 with a code: a .txt type,
        // an empty HTML file (ERR36), and bytes that are no real PDF or DOCX.
        mvc.perform(as(token, multipart("/v1/migration/pages/import").file(file("notes.txt", "x".getBytes()))
                        .param("workspaceId", workspaceId)))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.code").value("ERR_IMPORT_TYPE"));
        mvc.perform(as(token, multipart("/v1/migration/pages/import").file(file("empty.html", new byte[0]))
                        .param("workspaceId", workspaceId)))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.code").value("ERR36"));
        mvc.perform(as(token, multipart("/v1/migration/pages/import").file(file("broken.pdf", "nope".getBytes()))
                        .param("workspaceId", workspaceId)))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.code").value("ERR_IMPORT_PDF_INVALID"));
        mvc.perform(as(token, multipart("/v1/migration/pages/import").file(file("broken.docx", "nope".getBytes()))
                        .param("workspaceId", workspaceId)))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.code").value("ERR_IMPORT_DOCX_INVALID"));
    }

    @Test
    void importsNotionExportAsPageTreeWithLinksAndAssetsRewritten() throws Exception {
        // The same export is imported once with auto-detection and once with the source named, and
        // both must give the same tree.
        for (String source : List.of("AUTO", "NOTION")) {
            JsonNode job = importZip(Samples.notionEntries(), source);
            assertThat(job.get("pagesCreated").asInt()).isEqualTo(3);
            assertThat(job.get("assetsStored").asInt()).isEqualTo(1);
            // The export's top pages hang under the returned root page, and each nested page hangs
            // under its parent.
            Page start = child(UUID.fromString(job.get("rootPageId").asText()), "Getting Started");
            Page sub = child(start.getId(), "Child Page");
            // Links between exported pages become /pages/<id> of the created pages, in both
            // directions, and the image becomes a stored file URL.
            assertThat(html(start)).contains("Welcome text", "href=\"/pages/" + sub.getId() + "\"")
                    .containsPattern("src=\"/v1/files/[0-9a-f-]{36}\"");
            assertThat(html(sub)).contains("href=\"/pages/" + start.getId() + "\"");
        }
    }

    @Test
    void importsNotionExportHoldingOneAttachedZip() throws Exception {
        Map<String, Object> entries = Samples.notionEntries();
        // Adds a zip file inside the page folder; the page count stays 3, so the attached zip adds
        // no pages.
        entries.put("Getting Started 0123456789abcdef0123456789abcdef/report.zip", Samples.zip(Map.of("a.txt", "x")));
        JsonNode job = importZip(entries, "NOTION");
        assertThat(job.get("pagesCreated").asInt()).isEqualTo(3);
        assertThat(html(child(UUID.fromString(job.get("rootPageId").asText()), "Getting Started"))).contains("Welcome text");
    }

    @Test
    void importsConfluenceExportAsPageTree() throws Exception {
        for (String source : List.of("AUTO", "CONFLUENCE")) {
            JsonNode job = importZip(Samples.confluenceEntries(), source);
            // Two pages from the sample, Home under the root and Setup under Home, following the
            // index's nesting.
            assertThat(job.get("pagesCreated").asInt()).isEqualTo(2);
            Page home = child(UUID.fromString(job.get("rootPageId").asText()), "Home");
            Page setup = child(home.getId(), "Setup");
            assertThat(html(home)).contains("Home text", "href=\"/pages/" + setup.getId() + "\"", "src=\"/v1/files/");
            assertThat(html(setup)).contains("Setup text");
        }
    }

    @Test
    void importsPlainHtmlZipAsPagesUnderOneRoot() throws Exception {
        for (String source : List.of("AUTO", "GENERIC")) {
            JsonNode job = importZip(Samples.genericEntries(), source);
            // A plain zip has no index, so titles come from the file base names "first" and
            // "second", and the image path must be replaced.
            assertThat(job.get("pagesCreated").asInt()).isEqualTo(2);
            assertThat(job.get("assetsStored").asInt()).isEqualTo(1);
            UUID root = UUID.fromString(job.get("rootPageId").asText());
            Page second = child(root, "second");
            assertThat(html(child(root, "first"))).contains("First text", "href=\"/pages/" + second.getId() + "\"",
                    "src=\"/v1/files/").doesNotContain("img/pic.png");
        }
    }

    @Test
    void rewritesLinksFromASubfolderPageToParentAndSiblingFolders() throws Exception {
        // The linking page sits one folder deeper, so both "../" targets must resolve against the
        // export's site folder, to the index page and to the image.
        JsonNode job = importZip(Map.of("site/index.html", "<p>Home</p>",
                "site/docs/guide.html", "<p>Guide</p><a href=\"../index.html\">home</a><img src=\"../img/pic.png\">",
                "site/img/pic.png", Samples.PNG), "GENERIC");
        UUID root = UUID.fromString(job.get("rootPageId").asText());
        assertThat(html(child(root, "guide"))).contains("href=\"/pages/" + child(root, "index").getId() + "\"",
                "src=\"/v1/files/").doesNotContain("../");
    }

    @Test
    void importsBatchUnderAParentAndReportsEachItem() throws Exception {
        // A single HTML import supplies the parent page that the batch items are placed under.
        String parentId = importOne("parent.html", "<p>Parent</p>".getBytes()).get("rootPageId").asText();
        String body = mvc.perform(as(token, multipart("/v1/migration/pages/import-batch")
                        .file(new MockMultipartFile("files", "a.html", "text/html", "<p>A text</p>".getBytes()))
                        .file(new MockMultipartFile("files", "export.zip", "application/zip", Samples.zip(Samples.genericEntries())))
                        .file(new MockMultipartFile("files", "notes.txt", "text/plain", "x".getBytes()))
                        .param("parentId", parentId)))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        JsonNode upload = read(body);
        // The upload answers at once with one item per file, in upload order; notes.txt already
        // fails there on its type.
        assertThat(upload.get("items")).hasSize(3);
        assertThat(upload.get("items").get(2).get("status").asText()).isEqualTo("ERROR");

        JsonNode batch = null;
        // Polls for up to 20 seconds, pausing 100 ms after each poll that still reads RUNNING; on
        // timeout, batch holds the last status read.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            batch = read(mvc.perform(as(token, get("/v1/migration/import-batches/" + upload.get("batchId").asText())))
                    .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
            if (!"RUNNING".equals(batch.get("status").asText())) break;
        }
        // One failed item turns the batch result into DONE_WITH_ERRORS rather than DONE.
        assertThat(batch.get("status").asText()).isEqualTo("DONE_WITH_ERRORS");
        assertThat(batch.get("items").get(0).get("status").asText()).isEqualTo("DONE");
        // Items 0 and 1, the HTML file and the zip, both produced pages that now sit directly
        // under the given parent.
        assertThat(pageRepository.findByParentPage_Id(UUID.fromString(parentId))).extracting(Page::getId).contains(
                UUID.fromString(batch.get("items").get(0).get("pageId").asText()),
                UUID.fromString(batch.get("items").get(1).get("pageId").asText()));
        assertThat(batch.get("items").get(2).get("message").asText()).isEqualTo("Unsupported file type");
    }

    private JsonNode importOne(String name, byte[] bytes) throws Exception {
        String body = mvc.perform(as(token, multipart("/v1/migration/pages/import").file(file(name, bytes))
                        .param("workspaceId", workspaceId)))
                .andExpect(status().isAccepted()).andReturn().getResponse().getContentAsString();
        // The response holds only the job id; pages are checked after the job reaches DONE.
        JsonNode job = awaitJob(read(body).get("jobId").asText());
        assertThat(job.get("pagesCreated").asInt()).isEqualTo(1);
        // Follows job id to ImportJob row to fileId to FileMetadata, showing the uploaded original
        // was stored.
        assertThat(fileMetadataRepository.findById(importJobRepository.findById(
                UUID.fromString(job.get("id").asText())).orElseThrow().getFileId())).isPresent();
        return job;
    }

    private JsonNode importZip(Map<String, Object> entries, String source) throws Exception {
        String body = mvc.perform(as(token, multipart("/v1/migration/pages/import-zip")
                        .file(new MockMultipartFile("file", "export.zip", "application/zip", Samples.zip(entries)))
                        .param("workspaceId", workspaceId).param("source", source)))
                .andExpect(status().isAccepted()).andReturn().getResponse().getContentAsString();
        return awaitJob(read(body).get("jobId").asText());
    }

    /** Polls GET import-jobs/{id} until the background job has finished (bounded wait). */
    private JsonNode awaitJob(String jobId) throws Exception {
        // At least one poll always runs because the deadline starts 20 seconds ahead; on timeout,
        // the DONE assertion fails and prints the whole last job.
        JsonNode job = null;
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            job = read(mvc.perform(as(token, get("/v1/migration/import-jobs/" + jobId)))
                    .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
            if (!List.of("PENDING", "RUNNING").contains(job.get("status").asText())) break;
        }
        assertThat(job.get("status").asText()).as(job.toString()).isEqualTo("DONE");
        return job;
    }

    private String html(JsonNode job) {
        // For a single-file import the root page is the one created page.
        return html(pageRepository.findById(UUID.fromString(job.get("rootPageId").asText())).orElseThrow());
    }

    private static String html(Page page) {
        // String.valueOf turns a missing "html" entry into "null", so a missing entry fails the
        // content assertions rather than throwing here.
        return String.valueOf(page.getContent().get("html"));
    }

    private Page child(UUID parentId, String title) {
        // Fails with the wanted title as the message when no child of the parent has it.
        return pageRepository.findByParentPage_Id(parentId).stream()
                .filter(p -> title.equals(p.getTitle())).findFirst().orElseThrow(() -> new AssertionError(title));
    }

    private static MockMultipartFile file(String name, byte[] bytes) {
        // A generic content type, so these uploads are typed by the extension of the file name.
        return new MockMultipartFile("file", name, "application/octet-stream", bytes);
    }
}
