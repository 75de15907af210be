/*
 * Parses an exported HTML index page into a tree of nodes, each holding a link title and href. It
 * looks for the root list in two ways. First it tries a ul near a heading whose whole text is one
 * of the known page-list titles. If that fails, it takes the ul with the most links ending in
 * .html or .htm. From that list it builds nodes recursively, and it returns an empty list when the
 * document has no ul at all.
 */
package io.taltelix.service.migration.confluence;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.stereotype.Component;

@Component
public class ConfluenceIndexParser {

    /**
     * UNICODE_CASE is added so that the Cyrillic titles also match without regard to case.
     */
    private static final int CI_UNICODE = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;

    // распознаём заголовок колонки дерева
    private static final List<Pattern> TOC_TITLES = List.of(
            Pattern.compile("^\\s*Available Pages\\s*:?\\s*$", CI_UNICODE),
            Pattern.compile("^\\s*Pages\\s*:?\\s*$", CI_UNICODE),
            Pattern.compile("^\\s*All Pages\\s*:?\\s*$", CI_UNICODE),
            Pattern.compile("^\\s*Список страниц\\s*:?\\s*$", CI_UNICODE),
            Pattern.compile("^\\s*Доступные страницы\\s*:?\\s*$", CI_UNICODE)
    );

    /**
     * Top-level nodes come back in document order, and an index without any ul yields an empty
     * list.
     */
    public List<ConfluenceIndexNode> parseIndex(String indexHtml) {
        Document doc = Jsoup.parse(indexHtml);

        Element rootUl = findTocRootUl(doc);
        if (rootUl == null) return List.of();
        return parseUl(rootUl);
    }

    /** Сначала ищем ul рядом с TOC-заголовком, иначе — самый «плотный» ul. */
    private Element findTocRootUl(Document doc) {
        // A list found through a heading wins even if a denser list exists elsewhere in the page.
        Element byHeader = findUlAfterTocHeader(doc);
        if (byHeader != null) return byHeader;
        return findMostLikelyTocUl(doc);
    }

    private Element findUlAfterTocHeader(Document doc) {
        // All h1 to h3 headings are tried first, then the section titles. The first matching
        // heading that yields a ul ends the search.
        List<Element> headers = new ArrayList<>();
        headers.addAll(doc.select("h1, h2, h3"));
        headers.addAll(doc.select(".pageSectionHeader .pageSectionTitle"));

        for (Element h : headers) {
            String text = h.text() == null ? "" : h.text().trim();
            // The whole trimmed text must match, with an optional trailing colon, so "Available
            // Pages:" matches but "Available Pages (12)" does not.
            if (!matchesAnyTitle(text)) continue;

            // The scope is the enclosing .pageSection if there is one, otherwise the heading
            // itself.
            Element scope = h;
            Element section = h.closest(".pageSection");
            if (section != null) scope = section;

            Element ul = findFirstUlNearHeader(h);
            if (ul != null) return ul;

            Element inside = scope.selectFirst("> ul");
            if (inside != null) return inside;

            // The descendant search can still find a ul nested inside a wrapper element, which the
            // direct-child queries miss.
            Element anyInside = scope.selectFirst("ul");
            if (anyInside != null) return anyInside;
        }
        return null;
    }

    private boolean matchesAnyTitle(String text) {
        if (text == null) return false;
        for (Pattern p : TOC_TITLES) {
            if (p.matcher(text).matches()) return true;
        }
        return false;
    }

    private Element findFirstUlNearHeader(Element header) {
        // сначала прямой ul внутри той же секции
        Element section = header.closest(".pageSection");
        if (section != null) {
            Element direct = section.selectFirst("> ul");
            if (direct != null) return direct;
        }

        // затем ближайший следующий ul после заголовка
        Element sib = header.nextElementSibling();
        // Only later siblings are scanned and non-ul elements are skipped: with siblings p, div,
        // ul, the ul is returned. Lists nested inside those siblings are not seen.
        while (sib != null && !"ul".equalsIgnoreCase(sib.tagName())) {
            sib = sib.nextElementSibling();
        }
        if (sib != null) return sib;

        // затем ближайший следующий ul после блока заголовка
        Element headerBox = header.closest(".pageSectionHeader");
        if (headerBox != null) {
            Element s = headerBox.nextElementSibling();
            while (s != null && !"ul".equalsIgnoreCase(s.tagName())) {
                s = s.nextElementSibling();
            }
            if (s != null) return s;
        }
        return null;
    }

    /** Самый «плотный» ul по количеству ссылок на .html */
    private Element findMostLikelyTocUl(Document doc) {
        // Links are counted across all descendants, so an outer list scores at least as high as
        // any list nested in it. On a tie Stream.max keeps the earlier element, which is the outer
        // list. Null is returned only when the document has no ul.
        return doc.select("ul").stream()
                .max(Comparator.comparingInt(ul -> ul.select("a[href$=.html], a[href$=.htm]").size()))
                .orElse(null);
    }

    /** Рекурсивный разбор. */
    private List<ConfluenceIndexNode> parseUl(Element ul) {
        List<ConfluenceIndexNode> out = new ArrayList<>();
        // Only direct li children are read, and an li without its own link is dropped together
        // with everything nested under it.
        for (Element li : ul.select("> li")) {
            ConfluenceIndexNode n = parseLi(li);
            if (n != null) out.add(n);
        }
        return out;
    }

    private ConfluenceIndexNode parseLi(Element li) {
        // The link must be a direct child of the li; a link wrapped in another element causes the
        // whole subtree to be skipped.
        Element a = li.selectFirst("> a[href]");
        if (a == null) {
            // нет ссылки у этого li — узел не создаём
            return null;
        }

        ConfluenceIndexNode node = new ConfluenceIndexNode();
        node.setTitle(a.text().trim());
        // The href is kept as written, usually relative to the index page, only trimmed.
        node.setHref(a.attr("href").trim());

        // дети (вложенные <ul>)
        for (Element childLi : li.select("> ul > li")) {
            ConfluenceIndexNode child = parseLi(childLi);
            if (child != null) node.getChildren().add(child);
        }

        return node;
    }
}
