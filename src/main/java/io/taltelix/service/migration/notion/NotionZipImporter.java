/*
 * Imports a Notion HTML export ZIP into a workspace as a tree of pages hung under one newly
 * created root page. The archive is unwrapped if nested, extracted to a temp directory, and its
 * root index.html is parsed into a node tree. Pages are created depth-first from that tree first,
 * and only then is each page's HTML body filled in. Filling a page uploads its local assets,
 * points links to /pages/<uuid>, sanitizes the result and stores it as {"html": ...}. If the tree
 * is empty, a flat fallback makes one child page per HTML file instead. An asset cache and counter
 * are shared by every page of the batch, and the temp files are removed in the finally block.
 */
package io.taltelix.service.migration.notion;

import io.taltelix.model.entity.Page;
import io.taltelix.model.entity.Workspace;
import io.taltelix.model.enums.FileNamespace;
import io.taltelix.model.enums.ImportSource;
import io.taltelix.payload.ImportBatchResultDto;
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

import lombok.RequiredArgsConstructor;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.springframework.stereotype.Component;

/**
 * Принимает ZIP из Notion (HTML+assets), разворачивает структуру как
 * папка-страница с вложенными дочерними страницами.
 *
 * ВАЖНО: type=GROUP в индексе — это папка (создаётся как Page без контента).
 */
@Component
@RequiredArgsConstructor
public class NotionZipImporter implements ZipArchiveImporter {

    private final WorkspaceRepository workspaceRepository;
    private final PageRepository pageRepository;
    private final PageCommandRepository pageCommandRepository;
    private final StoredFileService storedFileService;

    private final HtmlAssetsRewriter htmlAssetsRewriter;
    private final NotionIndexParser notionIndexParser;
    private final HtmlSanitizer htmlSanitizer;

    @Override
    public boolean supports(ImportSource source) {
        // Only the NOTION source is handled; any other value returns false.
        return source == ImportSource.NOTION;
    }

    @Override
    public ImportBatchResultDto importZip(UUID workspaceId,
                                          UUID parentId,
                                          String title,
                                          Path zipPath,
                                          Long userId,
                                          ImportProgressReporter reporter) {
        // The batch id is the first 8 characters of a random UUID, for example "3f2a9c1b". It
        // makes the import directory "imports/3f2a9c1b" and prefixes every page reference.
        final String batchId = UUID.randomUUID().toString().substring(0, 8);
        final String importDir = "imports/" + batchId;

        // The result may be a different path from zipPath. The finally block deletes it only in
        // that case, so the caller's own ZIP is left alone.
        Path effectiveZip = NotionImportUtils.unwrapNotionNestedZipIfPresent(zipPath, batchId);
        // This stays null if unzipping throws, and the finally block passes it along as it is.
        Path extractRoot  = null;

        try {
            extractRoot = NotionImportUtils.unzipToTemp(effectiveZip, batchId);
            final Path index = NotionImportUtils.resolveNotionRootIndex(extractRoot);
            if (index == null) throw new NotionImportException("index.html not found in notion export");
            // All hrefs and asset paths are resolved against the directory holding the index, not
            // the extraction root.
            final Path baseDir = index.getParent();

            final Workspace ws = workspaceRepository.findById(workspaceId)
                    .orElseThrow(() -> new NotionImportException("workspace not found: " + workspaceId));

            // The root page is saved before the index is parsed, so both the tree path and the
            // flat path can attach children to it.
            final Page root = createRootPage(ws, parentId, title, batchId);

            // The cache key is the asset path relative to baseDir with forward slashes. It is
            // shared by all pages and the root fill, so a file linked from several pages is
            // uploaded once.
            final Map<String, String> assetUrlCache = new HashMap<>(); // rel -> url
            // An AtomicInteger is used because the upload lambdas below can only capture
            // effectively final variables but still need to increment a counter.
            final AtomicInteger assetsStoredRef = new AtomicInteger(0);

            final String indexHtml = NotionImportUtils.readUtf8(index);
            final List<NotionIndexNode> tree = notionIndexParser.parseIndex(indexHtml);

            if (tree == null || tree.isEmpty()) {
                // In fallback mode the root is filled from the index before the flat pages are
                // created.
                fillRootFromIndex(root.getId(), indexHtml, index, baseDir, userId, importDir, assetUrlCache, assetsStoredRef);
                return importAsFlatHtmlFallback(root, ws, batchId, importDir, baseDir, userId,
                        reporter, assetUrlCache, assetsStoredRef);
            }

            // ---- создаём дерево страниц: mapping <html, pageId>
            Map<String, UUID> htmlNameToPageId = new HashMap<>();
            // A LinkedHashMap keeps the depth-first creation order, so content is filled and
            // progress is reported in that order.
            Map<UUID, String> pageIdToHtmlName = new LinkedHashMap<>();
            // The returned count includes GROUP folders. pageIdToHtmlName holds only pages with an
            // HTML file, and it alone sets the reporter total.
            int pagesCreated = createPagesRec(tree, root, ws, batchId, htmlNameToPageId, pageIdToHtmlName);

            // html-ссылки -> URL созданных страниц: "/pages/<uuid>"
            Map<String, String> htmlHrefToPageUrl = new HashMap<>();
            for (var e : htmlNameToPageId.entrySet()) {
                // For example, "Notes abc123.html" maps to "/pages/" followed by that page's UUID.
                htmlHrefToPageUrl.put(e.getKey(), "/pages/" + e.getValue());
            }

            if (reporter != null) {
                reporter.setTotal(pageIdToHtmlName.size());
            }

            // ---- заполняем контент для каждой созданной страницы
            for (var entry : pageIdToHtmlName.entrySet()) {
                UUID pageId = entry.getKey();
                String htmlName = entry.getValue();

                Path htmlFile = baseDir.resolve(htmlName);
                // A href that resolves outside baseDir, such as "../x.html", or a missing file is
                // skipped. It is still reported as processed so progress can reach the total.
                if (!isInsideBaseDir(htmlFile, baseDir) || !Files.exists(htmlFile)) {
                    if (reporter != null) reporter.pageProcessed(1, 0);
                    continue;
                }

                String html = NotionImportUtils.readUtf8(htmlFile);
                Document doc = Jsoup.parse(html);
                // Only the body's inner HTML is stored, so head content is dropped.
                String bodyHtml = (doc.body() != null) ? doc.body().html() : html;

                // локальные ассеты -> загруженные URL
                final int beforeAssets = assetsStoredRef.get();
                // The rewriter gets the upload callback for local files and the href-to-page-URL
                // map for links between pages.
                String rewritten = htmlAssetsRewriter.rewriteFromFs(
                        bodyHtml, htmlFile, baseDir,
                        (p) -> uploadFilePathCached(p, baseDir, userId, importDir, assetUrlCache, assetsStoredRef),
                        htmlHrefToPageUrl
                );

                // Sanitizing runs after rewriting, so the replaced URLs also pass through the
                // sanitizer.
                rewritten = htmlSanitizer.sanitize(rewritten);

                // пишем контент в страницу в формате {"html": "..."}
                pageCommandRepository.updateContent(pageId, Map.of("html", rewritten));

                int deltaAssets = assetsStoredRef.get() - beforeAssets;
                if (reporter != null) {
                    reporter.pageProcessed(1, deltaAssets);
                }
            }

            // ---- заполним root страницу (индекс)
            fillRootFromIndex(root.getId(), indexHtml, index, baseDir, userId, importDir, assetUrlCache, assetsStoredRef);

            return new ImportBatchResultDto(root.getId(), batchId, pagesCreated, assetsStoredRef.get());

        } finally {
            // The extracted tree is removed whether the import succeeded or threw.
            NotionImportUtils.deleteQuietly(extractRoot);
            if (!effectiveZip.equals(zipPath)) {
                // Failure to delete the unwrapped inner ZIP is ignored so it cannot hide the real
                // result or exception.
                try { Files.deleteIfExists(effectiveZip); } catch (Exception ignore) {}
            }
        }
    }

    // =========================================================
    // Shared: page create/fill
    // =========================================================

    private Page createRootPage(Workspace ws, UUID parentId, String title, String batchId) {
        Page root = new Page();
        // A null or blank title falls back to "Imported Notion".
        root.setTitle((title == null || title.isBlank()) ? "Imported Notion" : title);
        root.setWorkspace(ws);
        root.setCreatedAt(new Date());
        root.setUpdatedAt(new Date());
        root.setReference("import-" + batchId);
        root.setOrder(0);
        root.setIscrypted(false);
        // формат: {"html": "..."}
        root.setContent(Map.of("html", "<p>Import started…</p>"));

        if (parentId != null) {
            // An unknown parentId is ignored, and the root is then saved without a parent.
            pageRepository.findById(parentId).ifPresent(root::setParentPage);
        }

        return pageRepository.save(root);
    }

    /**
     * Создание страниц по дереву.
     * GROUP => создаём Page-папку (контента нет), дальше у неё могут быть children (страницы)
     */
    private int createPagesRec(List<NotionIndexNode> nodes,
                               Page parent,
                               Workspace ws,
                               String batchId,
                               Map<String, UUID> htmlNameToPageId,
                               Map<UUID, String> pageIdToHtmlName) {

        // Returns the number of pages saved in this subtree, folders included.
        int created = 0;

        for (var n : nodes) {
            if (n == null) continue;

            // GROUP = папка, создаём Page без контента
            if (n.getType() == NotionIndexNode.Type.GROUP) {
                Page folder = new Page();
                folder.setTitle((n.getTitle() == null || n.getTitle().isBlank()) ? "Folder" : n.getTitle());
                folder.setWorkspace(ws);
                folder.setParentPage(parent);
                folder.setCreatedAt(new Date());
                folder.setUpdatedAt(new Date());
                // Groups have no HTML name, so a random UUID keeps their references distinct.
                folder.setReference("import-" + batchId + ":group:" + UUID.randomUUID());
                folder.setOrder(0);
                folder.setIscrypted(false);
                folder.setContent(Map.of("html", "")); // папка без контента

                folder = pageRepository.save(folder);
                created++;

                if (n.getChildren() != null && !n.getChildren().isEmpty()) {
                    // Children of a folder are attached to the saved folder, so nesting follows
                    // the index tree.
                    created += createPagesRec(n.getChildren(), folder, ws, batchId, htmlNameToPageId, pageIdToHtmlName);
                }

                continue;
            }

            // EXTERNAL nodes are skipped together with any children they have.
            if (n.getType() == NotionIndexNode.Type.EXTERNAL) continue;

            String htmlName = NotionImportUtils.normalizeNotionHref(n.getHref());
            // Nodes whose href does not end in .html (case-insensitive) are skipped, and their
            // children are dropped with them.
            if (htmlName == null || !htmlName.toLowerCase().endsWith(".html")) continue;
            // An entry pointing to any index.html is skipped so the root index never becomes a
            // second page.
            if ("index.html".equalsIgnoreCase(Path.of(htmlName).getFileName().toString())) continue;

            Page p = new Page();
            p.setTitle((n.getTitle() == null || n.getTitle().isBlank()) ? "Imported page" : n.getTitle());
            p.setWorkspace(ws);
            p.setParentPage(parent);
            p.setCreatedAt(new Date());
            p.setUpdatedAt(new Date());
            p.setReference("import-" + batchId + ":" + NotionImportUtils.extractNotionId(htmlName));
            p.setOrder(0);
            p.setIscrypted(false);

            // The page is saved first because its generated id is needed for both maps.
            p = pageRepository.save(p);

            // If two nodes share one htmlName, this put overwrites, so links go to the later page.
            // pageIdToHtmlName keeps both pages, and both get the same file's content.
            htmlNameToPageId.put(htmlName, p.getId());
            pageIdToHtmlName.put(p.getId(), htmlName);
            created++;

            if (n.getChildren() != null && !n.getChildren().isEmpty()) {
                created += createPagesRec(n.getChildren(), p, ws, batchId, htmlNameToPageId, pageIdToHtmlName);
            }
        }

        return created;
    }

    private void fillRootFromIndex(UUID rootId,
                                   String indexHtml,
                                   Path indexFile,
                                   Path baseDir,
                                   Long userId,
                                   String importDir,
                                   Map<String, String> assetUrlCache,
                                   AtomicInteger assetsStoredRef) {

        // Any exception here, upload failures included, is swallowed, so a broken index never
        // aborts the import.
        try {
            Document doc = Jsoup.parse(indexHtml);
            String bodyHtml = (doc.body() != null) ? doc.body().html() : indexHtml;

            // ссылки на страницы здесь не переписываются
            String rewritten = htmlAssetsRewriter.rewriteFromFs(
                    bodyHtml, indexFile, baseDir,
                    (p) -> uploadFilePathCached(p, baseDir, userId, importDir, assetUrlCache, assetsStoredRef),
                    Map.of()
            );

            rewritten = htmlSanitizer.sanitize(rewritten);

            pageCommandRepository.updateContent(rootId, Map.of("html", rewritten));
        } catch (Exception ignore) {
            // root-страница не критична
        }
    }

    // =========================================================
    // Flat fallback (если дерево индекса пустое)
    // =========================================================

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
        // A depth of 2 covers baseDir and one level below: baseDir/a/b.html is found,
        // baseDir/a/b/c.html is not.
        try (var walk = Files.walk(baseDir, 2)) {
            htmlFiles = walk.filter(Files::isRegularFile)
                    .filter(p -> {
                        String n = p.getFileName().toString().toLowerCase();
                        // The name is lowercased first, so "Index.html" is excluded too. Unlike
                        // the tree path, .htm files are accepted here.
                        return (n.endsWith(".html") || n.endsWith(".htm")) && !"index.html".equals(n);
                    })
                    .sorted(Comparator.comparing(Path::toString))
                    .toList();
        } catch (IOException e) {
            // IOException is wrapped unchecked, so it propagates out of importZip after cleanup.
            throw new NotionImportException("Failed to scan html files", e);
        }

        if (reporter != null) reporter.setTotal(htmlFiles.size());

        int pagesCreated = 0;

        for (Path htmlFile : htmlFiles) {
            // The title is the file name including its extension.
            String pageTitle = htmlFile.getFileName().toString();

            String html = NotionImportUtils.readUtf8(htmlFile);
            Document doc = Jsoup.parse(html);
            String bodyHtml = (doc.body() != null) ? doc.body().html() : html;

            final int beforeAssets = assetsStoredRef.get();

            String rewritten = htmlAssetsRewriter.rewriteFromFs(
                    bodyHtml, htmlFile, baseDir,
                    (p) -> uploadFilePathCached(p, baseDir, userId, importDir, assetUrlCache, assetsStoredRef),
                    Map.of()
            );

            rewritten = htmlSanitizer.sanitize(rewritten);

            Page p = new Page();
            p.setTitle(pageTitle);
            p.setWorkspace(ws);
            p.setParentPage(root);
            p.setCreatedAt(new Date());
            p.setUpdatedAt(new Date());
            // Two files with the same name in different directories get the same reference.
            p.setReference("import-" + batchId + ":" + pageTitle);
            p.setOrder(0);
            p.setIscrypted(false);

            // формат: {"html": "..."}
            p.setContent(Map.of("html", rewritten));

            // Content is set before the single save here, while the tree path saves first and
            // calls updateContent later.
            pageRepository.save(p);
            pagesCreated++;

            int deltaAssets = assetsStoredRef.get() - beforeAssets;
            if (reporter != null) {
                reporter.pageProcessed(1, deltaAssets);
            }
        }

        return new ImportBatchResultDto(root.getId(), batchId, pagesCreated, assetsStoredRef.get());
    }

    // =========================================================
    // Uploads
    // =========================================================

    private String uploadFilePathCached(Path filePath,
                                        Path baseDir,
                                        Long userId,
                                        String importDir,
                                        Map<String, String> cache,
                                        AtomicInteger assetsStoredRef) {
        // A path outside baseDir fails with a null cause instead of being uploaded.
        if (!isInsideBaseDir(filePath, baseDir)) {
            throw new NotionAssetUploadException("Failed to upload asset: " + filePath.getFileName(), null);
        }

        // For example, baseDir /tmp/x/Export and file /tmp/x/Export/Page/img.png give the key
        // "Page/img.png". Backslashes are replaced so Windows separators produce the same key.
        String key = baseDir.toAbsolutePath().normalize()
                .relativize(filePath.toAbsolutePath().normalize())
                .toString().replace("\\", "/");

        String cached = cache.get(key);
        if (cached != null) return cached;

        // The cache entry and the counter change only after the upload returns. A failed upload is
        // not cached and is retried on the next reference.
        String url = uploadFilePath(filePath, userId, importDir);
        cache.put(key, url);
        assetsStoredRef.incrementAndGet();
        return url;
    }

    private static boolean isInsideBaseDir(Path path, Path baseDir) {
        Path base = baseDir.toAbsolutePath().normalize();
        // normalize collapses ".." before the check, and Path.startsWith compares whole name
        // elements, so /a/bc does not count as inside /a/b.
        return path.toAbsolutePath().normalize().startsWith(base);
    }

    private String uploadFilePath(Path filePath, Long userId, String importDir) {
        try {
            byte[] bytes = Files.readAllBytes(filePath);
            String name = filePath.getFileName().toString();
            // probeContentType can return null for unknown types, and then the generic binary type
            // is used.
            String contentType = Files.probeContentType(filePath);
            if (contentType == null) contentType = "application/octet-stream";

            // The whole file is read into memory and stored under the PAGES namespace inside this
            // batch's import directory.
            var dto = storedFileService.storeBytes(
                    bytes,
                    name,
                    contentType,
                    true,
                    userId,
                    FileNamespace.PAGES,
                    importDir,
                    "import"
            );

            // The returned download URL is what the rewriter writes into the page HTML.
            return dto.getDownloadUrl();
        } catch (IOException e) {
            throw new NotionAssetUploadException("Failed to upload asset: " + filePath.getFileName(), e);
        }
    }

    // =========================================================
    // Exceptions (внутренние)
    // =========================================================

    public static class NotionImportException extends RuntimeException {
        /**
         * These exceptions are unchecked and pass out of importZip after the finally cleanup has
         * run.
         */
        public NotionImportException(String message) { super(message); }
        public NotionImportException(String message, Throwable cause) { super(message, cause); }
    }

    /**
     * Because this subclasses NotionImportException, a handler for that type also catches asset
     * upload failures.
     */
    public static class NotionAssetUploadException extends NotionImportException {
        public NotionAssetUploadException(String message, Throwable cause) { super(message, cause); }
    }
}
