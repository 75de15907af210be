/*
 * Imports a Confluence HTML export archive into a workspace as a tree of pages. importZip extracts
 * the archive, finds index.html and saves a root page. If the parsed index yields a tree, it first
 * creates empty pages for every node and then fills each one from its html file. Otherwise it
 * creates one flat page per html file under the root. Every body goes through htmlAssetsRewriter,
 * which uploads referenced files through a per-batch cache and counter, and then through
 * htmlSanitizer before it is stored. The extracted directory is deleted in a finally block on
 * every path that leaves the try.
 */
package io.taltelix.service.migration.confluence;

import io.taltelix.model.entity.Page;
import io.taltelix.model.entity.Workspace;
import io.taltelix.model.enums.FileNamespace;
import io.taltelix.model.enums.ImportSource;
import io.taltelix.payload.ImportBatchResultDto;
import io.taltelix.payload.StoredFileResultDto;
import io.taltelix.repository.PageCommandRepository;
import io.taltelix.repository.PageRepository;
import io.taltelix.repository.WorkspaceRepository;
import io.taltelix.service.StoredFileService;
import io.taltelix.service.migration.HtmlAssetsRewriter;
import io.taltelix.service.migration.HtmlSanitizer;
import io.taltelix.service.migration.ImportProgressReporter;
import io.taltelix.service.migration.ZipArchiveImporter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.stereotype.Component;

/**
 * Chosen for an import only when supports reports the CONFLUENCE source.
 */
@Component
@RequiredArgsConstructor
public class ConfluenceZipImporter implements ZipArchiveImporter {

    private final WorkspaceRepository workspaceRepository;
    private final PageRepository pageRepository;
    private final PageCommandRepository pageCommandRepository;
    private final StoredFileService storedFileService;
    private final HtmlAssetsRewriter htmlAssetsRewriter;
    private final ConfluenceIndexParser confluenceIndexParser;
    private final HtmlSanitizer htmlSanitizer;


    @Override
    public boolean supports(ImportSource source) {
        return source == ImportSource.CONFLUENCE;
    }

    @Override
    public ImportBatchResultDto importZip(
            UUID workspaceId,
            UUID parentId,
            String title,
            Path zipPath,
            Long userId,
            ImportProgressReporter reporter
    ) {
        // The first 8 characters of a random UUID, for example "3f2a9c1e", give the root reference
        // "import-3f2a9c1e" and the upload directory "imports/3f2a9c1e".
        final String batchId = UUID.randomUUID().toString().substring(0, 8);
        final String importDir = "imports/" + batchId;

        // Extraction runs before the try, so the finally block only runs for a directory that was
        // actually returned.
        final Path extractRoot = ConfluenceImportUtils.unzipToTemp(zipPath, batchId);

        try {
            final Path index = resolveIndexHtml(extractRoot);
            if (index == null) {
                throw new ConfluenceImportException("index.html not found in confluence export");
            }
            // The directory of the found index is the base for resolving page file names and asset
            // paths, so an export nested in a subfolder still resolves.
            final Path baseDir = index.getParent();

            final Workspace ws = workspaceRepository.findById(workspaceId)
                    .orElseThrow(() -> new ConfluenceImportException("workspace not found: " + workspaceId));

            // The root is saved before the tree is parsed, so it exists in both the tree and the
            // flat path, and its id is the one returned in the result.
            final Page root = createRootPage(ws, parentId, title, batchId);

            // Shared by all pages and the root, so an asset referenced from several pages is
            // uploaded and counted once per batch.
            final Map<String, String> assetUrlCache = new HashMap<>();
            // AtomicInteger lets the upload lambdas, which need effectively final captures,
            // increment the shared count.
            final AtomicInteger assetsStoredRef = new AtomicInteger(0);

            final String indexHtml = ConfluenceImportUtils.readUtf8(index);

            // 1) Parse tree
            final List<ConfluenceIndexNode> tree = confluenceIndexParser.parseIndex(indexHtml);
            // A null or empty tree sends the whole import to the flat mode, which builds its own
            // pages and result.
            if (tree == null || tree.isEmpty()) {
                // no page tree in index.html: fall back to a flat import of all html files
                return importAsFlatHtmlFallback(root, ws, batchId, importDir, baseDir, userId, reporter,
                        assetUrlCache, assetsStoredRef);
            }

            // 2) Create pages without content
            final Map<String, UUID> htmlNameToPageId = new HashMap<>();
            // Insertion order is the depth-first creation order, so content is filled and progress
            // is reported in tree order.
            final Map<UUID, String> pageIdToHtmlName = new LinkedHashMap<>();

            // All pages are saved before any content is written, so every page id is known when
            // links between pages are rewritten, including links to pages later in the tree.
            int pagesCreated = createPagesRec(tree, root, ws, batchId, htmlNameToPageId, pageIdToHtmlName);

            // Each html name maps to an in-app URL, for example "12345.html" to "/pages/" plus
            // that page's id. The rewriter uses these for cross-page links.
            final Map<String, String> htmlHrefToPageUrl = new HashMap<>();
            for (var e : htmlNameToPageId.entrySet()) {
                htmlHrefToPageUrl.put(e.getKey(), "/pages/" + e.getValue());
            }

            // The total is the number of created pages, matching one pageProcessed call per loop
            // iteration below.
            if (reporter != null) reporter.setTotal(pageIdToHtmlName.size());

            // 3) For each created page fill content from its html file
            final Path normalizedBaseDir = baseDir.toAbsolutePath().normalize();
            for (var entry : pageIdToHtmlName.entrySet()) {
                final UUID pageId = entry.getKey();
                final String htmlName = entry.getValue();

                final Path htmlFile = baseDir.resolve(htmlName);
                // A name that resolves outside baseDir, such as "../x.html", gets no content. It
                // is still reported as processed so progress can reach the total.
                if (!htmlFile.toAbsolutePath().normalize().startsWith(normalizedBaseDir)) {
                    if (reporter != null) reporter.pageProcessed(1, 0);
                    continue;
                }
                if (!Files.exists(htmlFile)) {
                    // страница есть в index, но файла нет — пропускаем контент, не ломаем импорт
                    if (reporter != null) reporter.pageProcessed(1, 0);
                    continue;
                }

                final String html = ConfluenceImportUtils.readUtf8(htmlFile);
                final Document doc = Jsoup.parse(html);

                // Prefers the inner html of the #main-content element, otherwise the whole body.
                final Element main = doc.selectFirst("#main-content");
                final String bodyHtml = (main != null) ? main.html() : doc.body().html();

                // A snapshot of the counter, so the delta below counts only uploads triggered by
                // this page. Cache hits do not increment the counter.
                final int beforeAssets = assetsStoredRef.get();

                // 1) rewrite assets + html links
                String rewritten = htmlAssetsRewriter.rewriteFromFs(
                        bodyHtml,
                        htmlFile,
                        baseDir,
                        filePath -> uploadFilePathCached(filePath, baseDir, userId, importDir, assetUrlCache, assetsStoredRef),
                        htmlHrefToPageUrl
                );

                // 2) sanitize final html
                rewritten = htmlSanitizer.sanitize(rewritten);

                // 3) store content
                pageCommandRepository.updateContent(pageId, Map.of("html", rewritten));

                final int deltaAssets = assetsStoredRef.get() - beforeAssets;
                if (reporter != null) reporter.pageProcessed(1, deltaAssets);
            }

            // 4) optionally update root page content from index.html
            fillRootFromIndex(root.getId(), indexHtml, index, baseDir, userId, importDir, assetUrlCache, assetsStoredRef);

            // The asset count also includes uploads made while filling the root from index.html.
            return new ImportBatchResultDto(root.getId(), batchId, pagesCreated, assetsStoredRef.get());

        } finally {
            ConfluenceImportUtils.deleteQuietly(extractRoot);
        }
    }

    /**
     * Replaces the root's placeholder with the index body, with assets rewritten but no page-link
     * map. Any exception is caught and ignored, so the root keeps its "Import started…" content
     * and the import still returns a result.
     */
    private void fillRootFromIndex(
            UUID rootId,
            String indexHtml,
            Path indexFile,
            Path baseDir,
            Long userId,
            String importDir,
            Map<String, String> assetUrlCache,
            AtomicInteger assetsStoredRef
    ) {
        try {
            final Document doc = Jsoup.parse(indexHtml);
            final Element main = doc.selectFirst("#main-content");
            final String bodyHtml = (main != null) ? main.html() : doc.body().html();

            String rewritten = htmlAssetsRewriter.rewriteFromFs(
                    bodyHtml,
                    indexFile,
                    baseDir,
                    filePath -> uploadFilePathCached(filePath, baseDir, userId, importDir, assetUrlCache, assetsStoredRef),
                    Map.of()
            );

            rewritten = htmlSanitizer.sanitize(rewritten);

            pageCommandRepository.updateContent(rootId, Map.of("html", rewritten));
        } catch (Exception ignore) {

        }
    }

    /**
     * Checks index.html at the extraction root first, then walks up to 6 levels deep for a
     * case-insensitive match and takes the first hit in walk order. An IOException yields null,
     * which importZip turns into a ConfluenceImportException.
     */
    private Path resolveIndexHtml(Path extractRoot) {
        final Path direct = extractRoot.resolve("index.html");
        if (Files.exists(direct)) return direct;

        // fallback: scan for index.html
        try (Stream<Path> walk = Files.walk(extractRoot, 6)) {
            return walk.filter(Files::isRegularFile)
                    .filter(p -> "index.html".equalsIgnoreCase(p.getFileName().toString()))
                    .findFirst()
                    .orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A null or blank title becomes "Imported Confluence". If parentId is given but not found, the
     * root is saved with no parent.
     */
    private Page createRootPage(Workspace ws, UUID parentId, String title, String batchId) {
        final Page root = new Page();
        root.setTitle((title != null && !title.isBlank()) ? title : "Imported Confluence");
        root.setWorkspace(ws);
        root.setCreatedAt(new Date());
        root.setUpdatedAt(new Date());
        root.setReference("import-" + batchId);
        root.setOrder(0);
        root.setIscrypted(false);

        // minimal content
        root.setContent(Map.of("html", "<p>Import started…</p>"));

        if (parentId != null) {
            pageRepository.findById(parentId).ifPresent(root::setParentPage);
        }

        return pageRepository.save(root);
    }

    /**
     * Walks the nodes depth-first and saves one page per usable node under the given parent, then
     * returns the count including descendants. Null nodes, hrefs that do not end in .html once
     * stripped, and index.html are skipped before recursion, so their children are never created.
     * If the same html name appears twice, both pages are filled from that file, but links map to
     * the later page.
     */
    private int createPagesRec(
            List<ConfluenceIndexNode> nodes,
            Page parent,
            Workspace ws,
            String batchId,
            Map<String, UUID> htmlNameToPageId,
            Map<UUID, String> pageIdToHtmlName
    ) {
        int created = 0;

        for (ConfluenceIndexNode n : nodes) {
            if (n == null) continue;

            final String htmlName = ConfluenceImportUtils.stripAnchorAndQuery(n.getHref());
            if (htmlName == null || !htmlName.toLowerCase().endsWith(".html")) continue;

            // skip index.html as page
            if ("index.html".equalsIgnoreCase(Path.of(htmlName).getFileName().toString())) continue;

            Page p = new Page();
            p.setTitle((n.getTitle() != null && !n.getTitle().isBlank()) ? n.getTitle() : "Imported page");
            p.setWorkspace(ws);
            p.setParentPage(parent);
            p.setCreatedAt(new Date());
            p.setUpdatedAt(new Date());

            // The reference joins the batch id with the value extractConfluenceId returns for the
            // file name.
            p.setReference("import-" + batchId + ":" + ConfluenceImportUtils.extractConfluenceId(htmlName));
            // Every imported page gets order 0, so siblings have no stored ordering from the
            // index.
            p.setOrder(0);
            p.setIscrypted(false);

            p = pageRepository.save(p);

            htmlNameToPageId.put(htmlName, p.getId());
            pageIdToHtmlName.put(p.getId(), htmlName);

            created++;

            // recursive children
            if (n.getChildren() != null && !n.getChildren().isEmpty()) {
                created += createPagesRec(n.getChildren(), p, ws, batchId, htmlNameToPageId, pageIdToHtmlName);
            }
        }

        return created;
    }

    /**
     * The cache key is the path relative to baseDir with forward slashes, for example
     * "attachments/1/a.png" for baseDir/attachments/1/a.png. The counter rises only when an upload
     * really happens.
     */
    private String uploadFilePathCached(Path filePath, Path baseDir, Long userId, String importDir,
                                        Map<String, String> cache, AtomicInteger assetsStoredRef) {

        // cache key: path relative to baseDir with forward slashes
        final String key = baseDir.toAbsolutePath().normalize().relativize(filePath.toAbsolutePath().normalize()).toString().replace("\\", "/");
        final String cached = cache.get(key);
        if (cached != null) return cached;

        final String url = uploadFilePath(filePath, userId, importDir);

        cache.put(key, url);
        assetsStoredRef.incrementAndGet();
        return url;
    }

    /**
     * Reads the whole file into memory. It uses the probed content type, or
     * "application/octet-stream" when probing returns null.
     */
    private String uploadFilePath(Path filePath, Long userId, String importDir) {
        try {
            final byte[] bytes = Files.readAllBytes(filePath);
            final String name = filePath.getFileName().toString();
            String contentType = Files.probeContentType(filePath);
            if (contentType == null) contentType = "application/octet-stream";

            final StoredFileResultDto dto =
                    storedFileService.storeBytes(bytes, name, contentType, true, userId, FileNamespace.PAGES, importDir, "import");

            return dto.getDownloadUrl();
        } catch (IOException e) {
            // The IOException is wrapped in an unchecked exception, so it can leave the upload
            // lambda passed to the rewriter.
            throw new ConfluenceAssetUploadException("Failed to upload asset: " + filePath.getFileName(), e);
        }
    }

    /**
     * Scans baseDir up to 2 levels for .html and .htm files and sorts them by path string for a
     * repeatable order. It creates one page per file directly under the root, with content set
     * before the single save. The file name serves as both the title and the reference suffix, and
     * links between pages are not mapped.
     */
    private ImportBatchResultDto importAsFlatHtmlFallback(
            Page root,
            Workspace ws,
            String batchId,
            String importDir,
            Path baseDir,
            Long userId,
            ImportProgressReporter reporter,
            Map<String, String> assetUrlCache,
            AtomicInteger assetsStoredRef
    ) {
        List<Path> htmlFiles;

        try (var walk = Files.walk(baseDir, 2)) {
            htmlFiles = walk.filter(Files::isRegularFile)
                    .filter(p -> {
                        final String n = p.getFileName().toString().toLowerCase();
                        // The name is lowercased first, so "Index.HTML" is also excluded.
                        return (n.endsWith(".html") || n.endsWith(".htm")) && !"index.html".equals(n);
                    })
                    .sorted(Comparator.comparing(Path::toString))
                    .toList();
        } catch (IOException e) {
            throw new ConfluenceImportException("Failed to scan html files", e);
        }

        if (reporter != null) reporter.setTotal(htmlFiles.size());

        int pagesCreated = 0;

        for (Path htmlFile : htmlFiles) {
            final String pageTitle = htmlFile.getFileName().toString();

            final String html = ConfluenceImportUtils.readUtf8(htmlFile);
            final Document doc = Jsoup.parse(html);

            final Element main = doc.selectFirst("#main-content");
            final String bodyHtml = (main != null) ? main.html() : doc.body().html();

            final int beforeAssets = assetsStoredRef.get();

            String rewritten = htmlAssetsRewriter.rewriteFromFs(
                    bodyHtml,
                    htmlFile,
                    baseDir,
                    filePath -> uploadFilePathCached(filePath, baseDir, userId, importDir, assetUrlCache, assetsStoredRef),
                    Map.of() // no cross-page map in fallback mode
            );

            rewritten = htmlSanitizer.sanitize(rewritten);

            Page p = new Page();
            p.setTitle(pageTitle);
            p.setWorkspace(ws);
            p.setParentPage(root);
            p.setCreatedAt(new Date());
            p.setUpdatedAt(new Date());
            p.setReference("import-" + batchId + ":" + pageTitle);
            p.setOrder(0);
            p.setIscrypted(false);
            p.setContent(Map.of("html", rewritten));

            pageRepository.save(p);
            pagesCreated++;

            final int deltaAssets = assetsStoredRef.get() - beforeAssets;
            if (reporter != null) reporter.pageProcessed(1, deltaAssets);
        }

        return new ImportBatchResultDto(root.getId(), batchId, pagesCreated, assetsStoredRef.get());
    }

    /**
     * Unchecked, so failures end importZip after the finally block has deleted the extracted
     * files.
     */
    public static class ConfluenceImportException extends RuntimeException {
        public ConfluenceImportException(String message) {
            super(message);
        }

        public ConfluenceImportException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * A subclass, so callers catching ConfluenceImportException also catch asset upload failures.
     */
    public static class ConfluenceAssetUploadException extends ConfluenceImportException {
        public ConfluenceAssetUploadException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
