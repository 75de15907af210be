package io.taltelix.service.migration;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

@Component
public class HtmlAssetsRewriter {

    // Attribute names
    private static final String ATTR_SRC = "src";
    private static final String ATTR_DATA_IMAGE_SRC = "data-image-src";
    private static final String ATTR_HREF = "href";

    /**
     * For ZIP/Multipart use cases: replace <img> sources and <a href> with URLs produced by the uploader.
     * The incoming HTML may reference assets by original file name (e.g. <img src="file.png">).
     */
    public String rewrite(String html,
                          List<MultipartFile> assetsOrNull,
                          Function<MultipartFile, String> uploaderToUrl) {

        List<MultipartFile> assets = (assetsOrNull != null) ? assetsOrNull : List.of();

        // Map original file names to MultipartFile (use original filename only)
        Map<String, MultipartFile> byName = mapByOriginalName(assets);

        Document doc = Jsoup.parse(html);

        // Replace on <img src> and <img data-image-src>
        for (Element img : doc.select("img")) {
            rewriteImgAttrMultipart(img, "src", byName, uploaderToUrl);
            rewriteImgAttrMultipart(img, "data-image-src", byName, uploaderToUrl);
            // This runs after both attributes are rewritten. When both are non-empty, neither is
            // touched, even if they differ.
            ensureImgSrcPresent(img);
        }

        // Rewrite <a href> for assets (docx, pdf, etc.)
        for (Element a : doc.select("a[href]")) {
            rewriteLinkMultipart(a, byName, uploaderToUrl);
        }

        // A full document is returned, including html/head/body wrappers.
        return doc.outerHtml();
    }

    /**
     * For file system import (unzipped folder):
     * - images: rewrite src/data-image-src to new uploaded URL (using uploaderToUrl)
     * - links to .html files: rewrite to the target page URL (using htmlHrefToPageUrl)
     * - links to other local files: upload and rewrite a[href] to uploaded URL
     *
     * @param html                  original HTML
     * @param htmlFilePath          path of this html file (to resolve relative paths)
     * @param extractRoot           root directory of extracted archive (to resolve actual files)
     * @param uploaderToUrl         maps a local file path to the created asset's URL
     * @param htmlHrefToPageUrl     maps an html href (without anchor and query) to the created page URL
     */
    public String rewriteFromFs(String html,
                                Path htmlFilePath,
                                Path extractRoot,
                                Function<Path, String> uploaderToUrl,
                                Map<String, String> htmlHrefToPageUrl) {

        Document doc = Jsoup.parse(html);

        // Images: src and data-image-src
        for (Element img : doc.select("img")) {
            rewriteAttrFs(img, "src", htmlFilePath, extractRoot, uploaderToUrl);
            rewriteAttrFs(img, "data-image-src", htmlFilePath, extractRoot, uploaderToUrl);
            ensureImgSrcPresent(img);
        }

        // Links: to .html pages or assets
        for (Element a : doc.select("a[href]")) {
            rewriteLinkFs(a, htmlFilePath, extractRoot, uploaderToUrl, htmlHrefToPageUrl);
        }

        return doc.outerHtml();
    }

    // =========================
    // Multipart helpers
    // =========================

    private static Map<String, MultipartFile> mapByOriginalName(List<MultipartFile> assets) {
        Map<String, MultipartFile> byName = new HashMap<>();
        for (MultipartFile f : assets) {
            if (f == null) continue;
            String name = f.getOriginalFilename();
            if (name != null && !name.isBlank()) {
                // When original names repeat, the last file wins.
                byName.put(name, f);
            }
        }
        return byName;
    }

    private static void rewriteImgAttrMultipart(Element img,
                                                String attr,
                                                Map<String, MultipartFile> byName,
                                                Function<MultipartFile, String> uploaderToUrl) {
        if (!img.hasAttr(attr)) return;
        String ref = img.attr(attr);
        // Matching uses only the last path segment, undecoded. "img/a.png" and "x/a.png" hit the
        // same upload, and "my%20a.png" does not match "my a.png".
        String fn = fileNameOnly(ref);
        if (fn.isBlank()) return;
        MultipartFile asset = byName.get(fn);
        if (asset != null) {
            // The uploader runs once per matching attribute, so a file named in both src and
            // data-image-src is passed twice.
            img.attr(attr, uploaderToUrl.apply(asset));
        }
    }

    private static void rewriteLinkMultipart(Element a,
                                             Map<String, MultipartFile> byName,
                                             Function<MultipartFile, String> uploaderToUrl) {
        String href = a.attr(ATTR_HREF);
        String fn = fileNameOnly(href);
        if (fn.isBlank()) return;
        MultipartFile asset = byName.get(fn);
        if (asset != null) {
            a.attr(ATTR_HREF, uploaderToUrl.apply(asset));
        }
    }

    /**
     * Ensures that regardless which attribute received the uploaded URL (src or data-image-src),
     * the other one is mirrored.
     */
    private static void ensureImgSrcPresent(Element img) {
        String src = attrTrim(img, ATTR_SRC);
        String dataSrc = attrTrim(img, ATTR_DATA_IMAGE_SRC);
        if (src.isEmpty() && !dataSrc.isEmpty()) {
            img.attr(ATTR_SRC, dataSrc);
        } else if (dataSrc.isEmpty() && !src.isEmpty()) {
            img.attr(ATTR_DATA_IMAGE_SRC, src);
        }
    }

    // =========================
    // File System helpers
    // =========================

    private static void rewriteAttrFs(Element el,
                                      String attr,
                                      Path htmlFilePath,
                                      Path extractRoot,
                                      Function<Path, String> uploaderToUrl) {
        if (!el.hasAttr(attr)) return;
        String ref = el.attr(attr).trim();
        if (ref.isEmpty() || isExternalOrSpecial(ref)) return;

        // Ignore anchors/queries
        String clean = stripAnchorAndQuery(ref);

        // References to HTML pages are not uploaded.
        if (clean.toLowerCase(Locale.ROOT).endsWith(".html")) return;

        Path p = resolveLocalFile(htmlFilePath, extractRoot, clean);
        if (p != null) {
            el.attr(attr, uploaderToUrl.apply(p));
        }
    }

    private static void rewriteLinkFs(Element a,
                                      Path htmlFilePath,
                                      Path extractRoot,
                                      Function<Path, String> uploaderToUrl,
                                      Map<String, String> htmlHrefToPageUrl) {
        String href = a.attr(ATTR_HREF).trim();
        if (href.isEmpty() || isExternalOrSpecial(href)) return;

        String clean = stripAnchorAndQuery(href);

        // If it points to another .html page -> map to created page URL
        if (clean.toLowerCase(Locale.ROOT).endsWith(".html")) {
            String url = htmlHrefToPageUrl.get(clean);
            // The href is tried as written first, then decoded and resolved relative to the export
            // root. For example, "../b%20c.html" from "docs/a.html" becomes the key "b c.html".
            if (url == null) url = htmlHrefToPageUrl.get(rootRelative(htmlFilePath, extractRoot, decode(clean)));
            if (url != null) {
                a.attr(ATTR_HREF, url);
            }
            return;
        }

        // Otherwise: local asset -> upload and point href to it
        Path p = resolveLocalFile(htmlFilePath, extractRoot, clean);
        if (p != null) {
            a.attr(ATTR_HREF, uploaderToUrl.apply(p));
            // Local assets open in a new tab without giving the opened page access to this window.
            a.attr("target", "_blank");
            a.attr("rel", "noopener");
        }
    }

    private static Path resolveLocalFile(Path htmlFilePath, Path root, String rel) {
        if (rel == null || rel.isBlank()) return null;

        // Absolute under root if starts with "/"
        Path abs;
        if (rel.startsWith("/")) {
            String trimmed = rel.replaceFirst("^/+", "");
            abs = root.resolve(trimmed).normalize().toAbsolutePath();
        } else {
            // Relative references resolve against the page's own folder, so htmlFilePath must have
            // a parent.
            abs = htmlFilePath.getParent().resolve(rel).normalize().toAbsolutePath();
        }
        Path rootAbs = root.toAbsolutePath().normalize();

        // Guard: must be under extractRoot
        if (!abs.startsWith(rootAbs)) return null;
        if (Files.exists(abs) && !Files.isDirectory(abs)) return abs;
        String decoded = decode(rel);
        // Each round decodes one level, so a double-encoded "%2520" takes two rounds. Recursion
        // stops once decoding changes nothing.
        return decoded.equals(rel) ? null : resolveLocalFile(htmlFilePath, root, decoded);
    }

    /** Percent-decoded href (exports such as Notion encode spaces in file names). */
    static String decode(String href) {
        try {
            // URLDecoder would turn "+" into a space. Pre-encoding it keeps a literal plus in file
            // names, and a malformed "%" sequence returns the input unchanged.
            return URLDecoder.decode(href.replace("+", "%2B"), StandardCharsets.UTF_8); // "+" is literal in a path
        } catch (IllegalArgumentException e) {
            return href;
        }
    }

    /** The href resolved against the current page and written relative to the export root ("dir/page.html"). */
    private static String rootRelative(Path htmlFilePath, Path root, String rel) {
        Path abs = rel.startsWith("/") ? root.resolve(rel.replaceFirst("^/+", "")) : htmlFilePath.getParent().resolve(rel);
        // Separators are normalized to "/" so the result matches the map keys on any platform.
        return root.toAbsolutePath().normalize().relativize(abs.toAbsolutePath().normalize()).toString().replace("\\", "/");
    }

    private static boolean isExternalOrSpecial(String href) {
        String h = href.toLowerCase(Locale.ROOT);
        return h.startsWith("http://")
                || h.startsWith("https://")
                || h.startsWith("data:")
                || h.startsWith("mailto:")
                || h.startsWith("tel:");
    }

    private static String stripAnchorAndQuery(String s) {
        String out = s;
        // The query is cut before the hash, so "a.html?x#y" and "a.html#s?t" both yield "a.html".
        int q = out.indexOf('?');
        if (q >= 0) out = out.substring(0, q);
        int h = out.indexOf('#');
        if (h >= 0) out = out.substring(0, h);
        return out;
    }

    private static String fileNameOnly(String pathOrUrl) {
        if (pathOrUrl == null) return "";
        String s = pathOrUrl.trim();

        // Strip query/hash
        int q = s.indexOf('?');
        if (q >= 0) s = s.substring(0, q);
        int h = s.indexOf('#');
        if (h >= 0) s = s.substring(0, h);

        // Keep only last segment
        int slash = s.lastIndexOf('/');
        if (slash >= 0) s = s.substring(slash + 1);
        return s.trim();
    }
    private static String attrTrim(Element el, String attr) {
        return el.hasAttr(attr) ? el.attr(attr).trim() : "";
    }
}
