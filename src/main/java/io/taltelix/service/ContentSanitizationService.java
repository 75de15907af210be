/*
 * Strips script vectors from user content: sanitizeContent walks nested maps and lists in place
 * and replaces each string value. Strings under URL-like keys are filtered by protocol, strings
 * containing both angle brackets are cleaned as HTML, and any other string has javascript:
 * prefixes removed. sanitizeHtml runs Jsoup clean with a fixed tag and attribute allowlist,
 * extended per call with whatever data-* attribute names the input uses. It then re-parses the
 * output and removes foreignObject elements, iframes whose src fails the embed check, on*
 * attributes, and URL attributes whose scheme is not allowed.
 */
package io.taltelix.service;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.safety.Safelist;
import org.springframework.stereotype.Service;

@Service
public class ContentSanitizationService {
    /**
     * Allows whitespace between letters and any case, so "JaVa Script:" also matches; find() is
     * used with it, so a match anywhere in the string counts.
     */
    private static final Pattern JAVASCRIPT_URL = Pattern.compile("\\s*j\\s*a\\s*v\\s*a\\s*s\\s*c\\s*r\\s*i\\s*p\\s*t\\s*:", Pattern.CASE_INSENSITIVE);
    /**
     * Needs at least one letter after "on", so onclick matches but a bare "on" attribute does not.
     */
    private static final Pattern EVENT_HANDLER_ATTR = Pattern.compile("^on[a-z]+$", Pattern.CASE_INSENSITIVE);
    private static final Pattern DATA_ATTRIBUTE = Pattern.compile("^data-[a-z0-9_.:-]+$", Pattern.CASE_INSENSITIVE);
    /**
     * Built once when the class loads and shared by all calls; safelistWithDataAttributes copies
     * it so per-call additions never change it.
     */
    private static final Safelist SAFE_LIST = buildSafelist();

    /**
     * Only the iframe src is restricted by protocol here; other URL attributes are checked after
     * cleaning by isSafeUrlValue.
     */
    private static Safelist buildSafelist() {
        Safelist safelist = new Safelist();
        // Базовые текстовые теги
        safelist.addTags(
            "p", "div", "span", "br", "hr",
            "h1", "h2", "h3", "h4", "h5", "h6",
            "blockquote", "pre", "code",
            "ul", "ol", "li",
            "table", "thead", "tbody", "tfoot", "tr", "th", "td", "caption", "colgroup", "col",
            "strong", "em", "b", "i", "u", "s", "strike", "del", "ins",
            "sub", "sup", "small", "mark",
            "a", "img",
            "figure", "figcaption",
            "details", "summary",
            "abbr", "cite", "dfn", "kbd", "samp", "var",
            "dl", "dt", "dd",
            "section", "article", "aside", "header", "footer", "nav", "main",
            "ruby", "rt", "rp", "wbr",
            // Безопасная SVG графика (без script)
            "svg", "path", "circle", "rect", "line", "polyline", "polygon",
            "text", "g", "defs", "use", "symbol",
            "clippath",
            // Видео/аудио
            "video", "audio", "source", "track",
            "iframe"
        );
        
        // Атрибуты для тегов
        safelist.addAttributes("a", "href", "title", "target", "rel", "class", "id");
        safelist.addAttributes("img", "src", "alt", "title", "width", "height", "class", "loading");
        safelist.addAttributes("video", "src", "controls", "width", "height", "poster", "preload");
        safelist.addAttributes("audio", "src", "controls", "preload");
        safelist.addAttributes("source", "src", "type");
        safelist.addAttributes("track", "src", "kind", "srclang", "label", "default");
        safelist.addAttributes("iframe", "src", "width", "height", "style",
                "frameborder", "allowfullscreen", "data-lexical-platform", "data-lexical-videoid");
        safelist.addProtocols("iframe", "src", "https");
        safelist.addAttributes("th", "colspan", "rowspan", "scope");
        safelist.addAttributes("td", "colspan", "rowspan");
        safelist.addAttributes("col", "span");
        safelist.addAttributes("colgroup", "span");
        safelist.addAttributes("blockquote", "cite");
        safelist.addAttributes("abbr", "title");
        safelist.addAttributes("details", "open");
        safelist.addAttributes("ol", "start", "type", "reversed");
        safelist.addAttributes("li", "value");
        
        // Общие атрибуты для распространённых тегов
        String[] commonTags = {"p", "div", "span", "h1", "h2", "h3", "h4", "h5", "h6", 
                               "pre", "code", "blockquote", "table", "ul", "ol", "li",
                               "strong", "em", "b", "i", "u", "s", "del", "ins", "mark",
                               "figure", "figcaption", "section", "article", "aside", 
                               "header", "footer", "nav", "main", "details", "summary",
                               "tr", "td", "th", "thead", "tbody", "tfoot"};
        // Every tag in the list gets the same attribute set, including style and a fixed list of
        // data-* names.
        for (String tag : commonTags) {
            safelist.addAttributes(tag, "class", "id", "style",
                    "data-type", "data-value", "data-id", "data-label", "data-key",
                    "dir", "lang", "title");
        }
        // Атрибут data-emoji для эмодзи-узлов
        safelist.addAttributes("div", "data-emoji");
        // SVG атрибуты
        safelist.addAttributes("svg", "viewBox", "width", "height", "xmlns", "class", "id", "fill", "stroke");
        safelist.addAttributes("path", "d", "fill", "stroke", "stroke-width", "class", "id");
        safelist.addAttributes("circle", "cx", "cy", "r", "fill", "stroke", "class", "id");
        safelist.addAttributes("rect", "x", "y", "width", "height", "rx", "ry", "fill", "stroke", "class", "id");
        safelist.addAttributes("line", "x1", "y1", "x2", "y2", "stroke", "class", "id");
        safelist.addAttributes("text", "x", "y", "class", "id", "fill");
        safelist.addAttributes("g", "transform", "class", "id", "fill", "stroke");
        safelist.addAttributes("use", "href", "x", "y", "width", "height");
        
        return safelist;
    }

    /**
     * Рекурсивно очищает все текстовые значения в Map от XSS-векторов.
     * Обрабатывает как отдельные строки, так и HTML-фрагменты.
     */
    public Map<String, Object> sanitizeContent(Map<String, Object> content) {
        if (content == null) {
            return null;
        }
        sanitizeMap(content);
        return content;
    }

    @SuppressWarnings("unchecked")
    private void sanitizeMap(Map<String, Object> map) {
        // Replacing values through entry.setValue does not change the map's structure, so
        // iterating while writing is allowed.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) {
                entry.setValue(sanitizeString(entry.getKey(), (String) value));
            } else if (value instanceof Map) {
                sanitizeMap((Map<String, Object>) value);
            } else if (value instanceof List) {
                sanitizeList((List<Object>) value);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void sanitizeList(List<Object> list) {
        for (int i = 0; i < list.size(); i++) {
            Object item = list.get(i);
            if (item instanceof String) {
                // List items have no key, so the URL branch in sanitizeString never applies to
                // them and a URL in a list is handled as plain text.
                list.set(i, sanitizeString(null, (String) item));
            } else if (item instanceof Map) {
                sanitizeMap((Map<String, Object>) item);
            } else if (item instanceof List) {
                sanitizeList((List<Object>) item);
            }
        }
    }

    /**
     * The key decides the branch: href, src, url and action (compared ignoring case) are treated
     * as URLs, and all other keys are treated as text or HTML.
     */
    private String sanitizeString(String key, String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }

        // Специальная обработка для полей, которые должны остаться safe URL.
        if (key != null && (key.equalsIgnoreCase("href") || key.equalsIgnoreCase("src")
                || key.equalsIgnoreCase("url") || key.equalsIgnoreCase("action"))) {
            // Убираем опасные протоколы
            if (JAVASCRIPT_URL.matcher(value).find()) {
                return "";
            }
            // Убираем data: URI в href
            if (value.trim().toLowerCase().startsWith("data:") && key.equalsIgnoreCase("href")) {
                return "";
            }
            return value;
        }

        // Если строка содержит HTML теги, обрабатываем как HTML
        if (value.contains("<") && value.contains(">")) {
            return sanitizeHtml(value);
        }

        // Для простых текстовых полей убираем только опасные протоколы (пока удаление не соберёт новый)
        while (JAVASCRIPT_URL.matcher(value).find()) {
            value = value.replaceAll("(?i)\\s*j\\s*a\\s*v\\s*a\\s*s\\s*c\\s*r\\s*i\\s*p\\s*t\\s*:", "");
        }

        return value;
    }

    /**
     * Очищает HTML-контент от опасных тегов и атрибутов.
     * Использует whitelist подход - разрешены только известные безопасные теги.
     */
    public String sanitizeHtml(String html) {
        if (html == null || html.isEmpty()) {
            return html;
        }
        
        // The safelist used here is a per-call copy; prettyPrint(false) keeps the input's
        // whitespace and line layout instead of reindenting it.
        String cleaned = Jsoup.clean(html, "", safelistWithDataAttributes(html), new Document.OutputSettings().prettyPrint(false));

        // Re-parsing the cleaned text gives a DOM for the extra checks that the safelist cannot
        // express.
        Document doc = Jsoup.parseBodyFragment(cleaned);
        // foreignObject может содержать произвольный HTML — удаляем.
        doc.select("foreignObject, foreignobject").remove();
        // The whole iframe is removed, not just its src, when src is absent or fails the embed
        // check.
        doc.select("iframe").stream()
                .filter(iframe -> !iframe.hasAttr("src") || !isAllowedVideoEmbed(iframe.attr("src")))
                .forEach(Node::remove);

        for (Element el : doc.getAllElements()) {
            // Event-handler attributes are removed on every element, whatever the safelist
            // allowed.
            el.attributes().asList().stream()
                    .filter(attr -> EVENT_HANDLER_ATTR.matcher(attr.getKey()).matches())
                    .forEach(attr -> el.removeAttr(attr.getKey()));
            // Only the failing attribute is dropped; the element and its content stay.
            for (String attr : List.of("href", "src", "action", "formaction", "xlink:href")) {
                if (el.hasAttr(attr) && !isSafeUrlValue(el, attr, el.attr(attr))) {
                    el.removeAttr(attr);
                }
            }
        }

        return doc.body().html();
    }

    private static boolean isAllowedVideoEmbed(String rawValue) {
        if (rawValue == null || !rawValue.equals(rawValue.trim())) {
            return false;
        }

        try {
            URI uri = new URI(rawValue);
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getHost() == null
                    || uri.getRawUserInfo() != null
                    || uri.getPort() != -1
                    || uri.getRawFragment() != null) {
                return false;
            }

            String host = uri.getHost().toLowerCase(Locale.ROOT);
            String path = uri.getRawPath();
            String query = uri.getRawQuery();
            return switch (host) {
                case "www.youtube-nocookie.com" -> query == null
                        && path != null
                        && path.matches("/embed/[A-Za-z0-9_-]{6,64}");
                // The query must hold exactly oid and id in either order, e.g. "oid=-1&id=2"
                // passes but "oid=1&id=2&hd=1" fails.
                case "vk.com" -> "/video_ext.php".equals(path)
                        && query != null
                        && query.matches("(?:oid=-?\\d+&id=\\d+|id=\\d+&oid=-?\\d+)");
                case "rutube.ru" -> query == null
                        && path != null
                        && path.matches("/play/embed/[A-Za-z0-9_-]{1,128}/?");
                default -> false;
            };
        } catch (URISyntaxException ignored) {
            return false;
        }
    }

    /**
     * Each data-* name found anywhere in the input, lowercased, is allowed on all tags through
     * ":all", e.g. data-foo on a span survives clean.
     */
    private static Safelist safelistWithDataAttributes(String html) {
        Safelist safelist = new Safelist(SAFE_LIST);
        Document source = Jsoup.parseBodyFragment(html);
        source.getAllElements().stream()
                .flatMap(element -> element.attributes().asList().stream())
                .map(attribute -> attribute.getKey().toLowerCase(Locale.ROOT))
                .filter(attribute -> DATA_ATTRIBUTE.matcher(attribute).matches())
                .distinct()
                .forEach(attribute -> safelist.addAttributes(":all", attribute));
        return safelist;
    }

    /**
     * Null and blank values return true and keep the attribute; "//" is rejected, while "/", "./"
     * and "../" paths pass. A leading "#" passes only for href.
     */
    private static boolean isSafeUrlValue(Element el, String attr, String rawValue) {
        if (rawValue == null) {
            return true;
        }
        String value = rawValue.trim();
        if (value.isEmpty()) {
            return true;
        }

        String lower = value.toLowerCase(Locale.ROOT);
        if (lower.startsWith("//")) {
            return false;
        }
        if (lower.startsWith("/") || lower.startsWith("./") || lower.startsWith("../")) {
            return true;
        }
        if ("href".equals(attr) && lower.startsWith("#")) {
            return true;
        }

        int colon = value.indexOf(':');
        int slash = value.indexOf('/');
        int hash = value.indexOf('#');
        int q = value.indexOf('?');
        int firstTerminator = minPositive(slash, hash, q);
        // A scheme exists only when a colon comes before the first "/", "#" or "?", e.g.
        // "page?x=a:b" has q=4 and colon=8, so it has no scheme and passes. A leading colon
        // (colon=0) also counts as no scheme.
        boolean hasScheme = colon > 0 && (firstTerminator < 0 || colon < firstTerminator);
        if (!hasScheme) {
            return true;
        }

        String scheme = value.substring(0, colon).toLowerCase(Locale.ROOT);
        return switch (scheme) {
            case "http", "https" -> true;
            case "mailto", "tel" -> "href".equals(attr);
            // data: URIs pass only as the src of an img element; on video, audio or other tags
            // they are removed.
            case "data" -> "src".equals(attr) && "img".equalsIgnoreCase(el.tagName());
            default -> false; // javascript:, vbscript:, file: и прочие схемы.
        };
    }

    /**
     * Returns the smallest non-negative value, with 0 included, or -1 when every value is
     * negative, e.g. (5, -1, 3) gives 3.
     */
    private static int minPositive(int... values) {
        int min = Integer.MAX_VALUE;
        for (int v : values) {
            if (v >= 0 && v < min) {
                min = v;
            }
        }
        return min == Integer.MAX_VALUE ? -1 : min;
    }
}
