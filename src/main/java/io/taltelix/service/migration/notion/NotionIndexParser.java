package io.taltelix.service.migration.notion;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.stereotype.Component;

/**
 * NotionIndexParser
 * <p>
 * Parse Notion exported workspace sitemap/index.html into a {@link NotionIndexNode} tree.
 * </p>
 */
@Component
public class NotionIndexParser {

    public List<NotionIndexNode> parseIndex(String indexHtml) {
        Document doc = Jsoup.parse(indexHtml);

        Element rootUl = doc.selectFirst("body > ul");
        if (rootUl == null) rootUl = doc.selectFirst("ul");
        if (rootUl == null) return List.of();

        return parseUl(rootUl);
    }

    private List<NotionIndexNode> parseUl(Element ul) {
        List<NotionIndexNode> out = new ArrayList<>();
        for (Element li : ul.select("> li")) {
            Element innerUl = li.selectFirst("> ul");
            if (innerUl == null) continue;

            NotionIndexNode node = parseNotionNodeUl(innerUl);
            if (node != null) out.add(node);
        }
        return out;
    }

    /**
     * A "nodeUl" must look like:
     * <ul>
     * <a href="...">Title</a>          -> direct child link (node metadata)
     * <li><ul>child node ul</ul></li>   -> children
     * </ul>
     */
    private NotionIndexNode parseNotionNodeUl(Element nodeUl) {
        // strict: nodeUl 下必须直接有 a
        Element a = nodeUl.selectFirst("> a");
        if (a == null) return null;

        String title = a.text() == null ? "" : a.text().trim();
        String href = a.hasAttr("href") ? a.attr("href") : null;

        NotionIndexNode n = new NotionIndexNode();
        n.setTitle(title);

        // href: 有 href 才是 PAGE（或 EXTERNAL）；无 href 才是 GROUP
        if (href != null && !href.isBlank()) {
            String normHref = NotionImportUtils.normalizeNotionHref(href);
            if (NotionImportUtils.isExternalOrSpecial(normHref) || normHref.toLowerCase().contains("notion.so/")) {
                n.setType(NotionIndexNode.Type.EXTERNAL);
                n.setHref(normHref);
            } else {
                n.setType(NotionIndexNode.Type.PAGE);
                n.setHref(normHref);
            }
        } else {
            n.setType(NotionIndexNode.Type.GROUP);
            n.setHref(null);
        }

        // 子节点：直接在 nodeUl 下面的 li > ul
        for (Element childLi : nodeUl.select("> li")) {
            Element childUl = childLi.selectFirst("> ul");
            if (childUl == null) continue;

            NotionIndexNode child = parseNotionNodeUl(childUl);
            if (child != null) n.getChildren().add(child);
        }

        return n;
    }
}
