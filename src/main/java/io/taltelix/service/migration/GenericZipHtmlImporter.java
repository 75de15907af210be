/*
 * Imports a ZIP of HTML files as a tree of pages. importZip extracts the archive into a temporary
 * directory and creates a root page under the optional parent. It then makes an empty child page
 * for every .html/.htm file before filling any of them, so links can point to pages that come
 * later in the order. A second pass sanitizes each file and rewrites its img, link and a
 * references: links to imported HTML files become page links through the shared path-to-page map,
 * and other local files are uploaded through StoredFileService. The temporary directory is removed
 * whether the import succeeds or fails.
 */
package io.taltelix.service.migration;

import io.taltelix.model.entity.Page;
import io.taltelix.model.entity.Workspace;
import io.taltelix.model.enums.FileNamespace;
import io.taltelix.model.enums.ImportSource;
import io.taltelix.payload.ImportBatchResultDto;
import io.taltelix.payload.StoredFileResultDto;
import io.taltelix.repository.PageRepository;
import io.taltelix.repository.WorkspaceRepository;
import io.taltelix.service.StoredFileService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.RequiredArgsConstructor;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@RequiredArgsConstructor
public class GenericZipHtmlImporter implements ZipArchiveImporter {

    private final PageRepository pageRepository;
    private final WorkspaceRepository workspaceRepository;
    private final StoredFileService storedFileService;
    private final HtmlSanitizer htmlSanitizer;

    @Override
    public boolean supports(ImportSource source) {
        return source == ImportSource.GENERIC;
    }

    @Override
    @Transactional
    public ImportBatchResultDto importZip(final UUID workspaceId,
                                          final UUID parentId,
                                          final String title,
                                          final Path zipPath,
                                          final Long userId,
                                          ImportProgressReporter reporter) {
        // Resolve workspace and parent
        Workspace ws = workspaceRepository.findById(workspaceId)
                .orElseThrow(() -> new IllegalArgumentException("Workspace not found"));
        // A null parentId leaves the root page without a parent page.
        Page parent = null;
        if (parentId != null) {
            parent = pageRepository.findById(parentId)
                    .orElseThrow(() -> new IllegalArgumentException("Parent page not found"));
        }

        // The first 8 characters of a random UUID. The value names the temp directory, the default
        // root title and the storage folder "imports/<batchId>/assets".
        final String batchId = UUID.randomUUID().toString().substring(0, 8);
        Path tempDir = null;
        int pagesCreated = 0;
        int assetsStored = 0;

        try {
            // Assigned before extraction, so the finally block still deletes a half-extracted
            // directory.
            tempDir = Files.createTempDirectory("pages-import-" + batchId + "-");
            unzip(zipPath, tempDir);

            // Create root folder page
            final String rootTitle = (title != null && !title.isBlank()) ? title : ("Imported batch " + batchId);
            // The title is escaped inside the placeholder HTML, so a title such as "A<b>" shows as
            // text.
            final Page rootPage = createPage(ws, parent, rootTitle, Map.of("html", "<p>Batch import: " + escape(rootTitle) + "</p>"));
            final UUID rootPageId = rootPage.getId();

            // Find all .html/.htm files
            List<Path> htmlFiles = findHtmlFiles(tempDir);
            // Stable sort for predictable ordering
            htmlFiles.sort(Comparator.comparing(Path::toString));
            if (reporter != null) {
                reporter.setTotal(htmlFiles.size());
            }

            // Create the pages first so that links between them can point to the created pages
            Map<Path, Page> pages = new LinkedHashMap<>();
            // Keys are normalized paths under tempDir. rewriteAndStoreAssets builds assetPath the
            // same way (base directory plus href, then normalized), so a link from "a/x.html" to
            // "../b.html" finds the page for "b.html".
            for (Path htmlFile : htmlFiles) {
                pages.put(htmlFile.normalize(), createPage(ws, rootPage, deriveTitle(htmlFile.getFileName().toString()), Map.of("html", "")));
            }

            for (Path htmlFile : htmlFiles) {
                // Files.readString throws on bytes that are not valid UTF-8, and the whole import
                // then fails.
                String rawHtml = Files.readString(htmlFile, StandardCharsets.UTF_8);
                // The rewrite runs on the sanitizer's output, so only references that survive
                // sanitization are rewritten.
                String safeHtml = htmlSanitizer.sanitize(rawHtml);

                // Rewrite img[src], link[href] and a[href] assets to uploads
                RewriteResult rewrite = rewriteAndStoreAssets(safeHtml, htmlFile.getParent(), tempDir, batchId, userId, pages);
                assetsStored += rewrite.assetsStored;

                // Fill the child page under root
                Page page = pages.get(htmlFile.normalize());
                // Replaces the empty placeholder content set in the first pass.
                page.setContent(Map.of("html", rewrite.html));
                pageRepository.save(page);
                pagesCreated++;
                if (reporter != null) {
                    reporter.pageProcessed(1, rewrite.assetsStored);
                }
            }

            return new ImportBatchResultDto(rootPageId, batchId, pagesCreated, assetsStored);
        } catch (Exception ex) {
            // Wraps IOException, the SecurityException from unzip and any other failure. A
            // RuntimeException leaving this @Transactional method marks the transaction for
            // rollback by Spring's default rule.
            throw new RuntimeException("Failed to import zip: " + ex.getMessage(), ex);
        } finally {
            if (tempDir != null) {
                try {
                    // Cleanup errors are swallowed so they cannot replace the result or the
                    // original exception.
                    deleteRecursively(tempDir);
                } catch (Exception ignore) {
                }
            }
        }
    }

    private Page createPage(Workspace ws, Page parent, String title, Map<String, Object> content) {
        Page p = new Page();
        p.setTitle(title);
        p.setWorkspace(ws);
        p.setParentPage(parent);

        p.setContent(content);

        p.setFavorite(new ArrayList<>());
        p.setCreatedAt(new Date());
        p.setUpdatedAt(new Date());

        // Runs of whitespace or "/" become "-", and an 8-character random suffix follows. For
        // example, "My notes/v2" becomes "My-notes-v2-" plus the suffix.
        String ref = title.trim().replaceAll("[\\s/]+", "-") + "-" + UUID.randomUUID().toString().substring(0, 8);
        p.setReference(ref);

        p.setOrder(0);
        p.setIscrypted(false);
        // Visibility is inherited. Children of the root page are public only when the root page
        // was made public from its parent.
        if (parent != null && parent.isPublic()) {
            p.setPublic(true);
        }
        return pageRepository.save(p);
    }

    private static void unzip(Path zipPath, Path targetDir) throws IOException {
        try (InputStream is = Files.newInputStream(zipPath); ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is))) {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                String name = e.getName().replace("\\", "/");
                // Stripping a leading slash keeps "/x.html" from resolving as an absolute path
                // outside targetDir.
                if (name.startsWith("/")) name = name.substring(1);
                Path out = targetDir.resolve(name).normalize();
                // A "../" entry that escapes targetDir after normalize aborts the whole import.
                if (!out.startsWith(targetDir)) {
                    throw new SecurityException("Zip path traversal: " + name);
                }
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    // Copies only the current entry's bytes. REPLACE_EXISTING means that when an
                    // entry name repeats, the last one wins.
                    Files.copy(zis, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static List<Path> findHtmlFiles(Path dir) throws IOException {
        List<Path> res = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(dir)) {
            // Walks all subdirectories. The extension check ignores case, so "INDEX.HTM" matches.
            walk.filter(candidate -> Files.isRegularFile(candidate))
                    .forEach(p -> {
                        String n = p.getFileName().toString().toLowerCase();
                        if (n.endsWith(".html") || n.endsWith(".htm")) {
                            res.add(p);
                        }
                    });
        }
        return res;
    }

    private RewriteResult rewriteAndStoreAssets(String html, Path baseDir, Path rootDir, String batchId, Long userId, Map<Path, Page> pages) {
        // The fragment is wrapped in a body element, which is why only the body's inner HTML is
        // returned at the end.
        Document doc = Jsoup.parseBodyFragment(html);

        // Collect elements to rewrite
        List<AttrRef> refs = new ArrayList<>();
        // References are collected first, in the order img, link, a, and rewritten afterwards.
        Elements imgs = doc.select("img[src]");
        for (Element el : imgs) {
            refs.add(new AttrRef(el, "src"));
        }
        Elements links = doc.select("link[href]");
        for (Element el : links) {
            refs.add(new AttrRef(el, "href"));
        }
        Elements as = doc.select("a[href]");
        for (Element el : as) {
            refs.add(new AttrRef(el, "href"));
        }

        int stored = 0;
        for (AttrRef ref : refs) {
            String url = ref.el.attr(ref.attr);
            if (url == null || url.isBlank()) continue;
            String low = url.toLowerCase();
            if (low.startsWith("http://") || low.startsWith("https://") || low.startsWith("data:") || low.startsWith("mailto:") || low.startsWith("#")) {
                continue; // external/special
            }
            // strip query and hash
            String clean = HtmlAssetsRewriter.decode(stripQueryAndHash(url));
            Path assetPath = baseDir.resolve(clean).normalize();
            // Relative hrefs such as "../../etc/x" that leave the extraction root are left
            // untouched.
            if (!assetPath.startsWith(rootDir.normalize())) {
                // path traversal outside the archive - skip
                continue;
            }
            // Missing files and directories keep their original attribute.
            if (!Files.exists(assetPath) || Files.isDirectory(assetPath)) continue;
            // Links to imported HTML files point to the created page instead of an uploaded copy.
            // This holds for img and link elements as well as a.
            if (pages.containsKey(assetPath)) {
                ref.el.attr(ref.attr, "/pages/" + pages.get(assetPath).getId());
                continue;
            }
            // A failed read or store leaves the original reference in place and is not counted.
            try {
                byte[] bytes = Files.readAllBytes(assetPath);
                String filename = assetPath.getFileName().toString();
                // probeContentType may return null, and octet-stream is then used.
                String contentType = Files.probeContentType(assetPath);
                if (contentType == null || contentType.isBlank()) contentType = "application/octet-stream";
                // Nothing is cached, so a file referenced twice is stored twice and counted twice.
                StoredFileResultDto storedRes = storedFileService.storeBytes(bytes, filename, contentType, true, userId, FileNamespace.PAGES, "imports/" + batchId + "/assets", "import");
                ref.el.attr(ref.attr, storedRes.getDownloadUrl());
                // data-image-src is updated only when it held exactly the same original string as
                // the rewritten attribute.
                if (ref.el.attr("data-image-src").equals(url)) ref.el.attr("data-image-src", storedRes.getDownloadUrl());
                stored++;
            } catch (Exception ignore) {
                // If it fails, keep original src
            }
        }

        // Extract inner HTML of body to avoid adding <html> <body> tags
        String outHtml = doc.body().html();
        return new RewriteResult(outHtml, stored);
    }

    /**
     * Cuts at whichever of "?" or "#" comes first. For example, "a.png#x?y" becomes "a.png".
     */
    private static String stripQueryAndHash(String s) {
        int q = s.indexOf('?');
        int h = s.indexOf('#');
        int cut = -1;
        if (q >= 0 && h >= 0) cut = Math.min(q, h); else if (q >= 0) cut = q; else if (h >= 0) cut = h;
        return cut >= 0 ? s.substring(0, cut) : s;
    }

    /**
     * Drops the last extension and turns "_" and "-" into spaces. For example,
     * "my_first-page.html" becomes "my first page". A leading dot is not treated as an extension,
     * and a name such as "_.html" yields "Imported page".
     */
    private static String deriveTitle(String filename) {
        String n = filename;
        int dot = n.lastIndexOf('.');
        if (dot > 0) n = n.substring(0, dot);
        n = n.replace('_', ' ').replace('-', ' ').trim();
        return n.isBlank() ? "Imported page" : n;
    }



    /**
     * "&" is replaced first so the entities added afterwards are not escaped again.
     */
    private static String escape(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void deleteRecursively(Path path) throws IOException {
        if (!Files.exists(path)) return;
        try (Stream<Path> walk = Files.walk(path)) {
            // Reverse order puts children before their directories, so each directory is empty
            // when it is deleted. Errors on single files are ignored.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try { Files.deleteIfExists(p); } catch (IOException ignore) {}
            });
        }
    }

    /**
     * Pairs an element with the attribute name that is written back after the upload.
     */
    private static class AttrRef {
        final Element el;
        final String attr;
        AttrRef(Element el, String attr) { this.el = el; this.attr = attr; }
    }

    /**
     * Rewritten body HTML and the number of assets actually stored for one file.
     */
    private static class RewriteResult {
        final String html;
        final int assetsStored;
        RewriteResult(String html, int assetsStored) { this.html = html; this.assetsStored = assetsStored; }
    }
}
