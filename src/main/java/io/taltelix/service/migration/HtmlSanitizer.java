package io.taltelix.service.migration;

import io.taltelix.service.ContentSanitizationService;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.stereotype.Component;

@Component
public class HtmlSanitizer {

    /** ключ картинки/вложения после rewrite */
    private static final String ATTR_SRC = "src";
    /** серверный атрибут для изображений (берём значение, если src пуст) */
    private static final String ATTR_DATA_IMAGE_SRC = "data-image-src";

    private final ContentSanitizationService contentSanitizationService;

    public HtmlSanitizer(ContentSanitizationService contentSanitizationService) {
        this.contentSanitizationService = contentSanitizationService;
    }

    /**
     * Возвращает безопасный HTML фрагмент для вставки в &lt;body&gt;.
     * Дополнительно нормализует img (src/data-image-src) перед и после санитайза.
     */
    public String sanitize(String html) {
        if (html == null || html.isBlank()) {
            return html;
        }

        // 0) предобработка
        Document pre = Jsoup.parseBodyFragment(html);
        for (Element img : pre.select("img")) {
            normalizeImgAttrs(img);
        }

        // 1) санитайз
        String cleaned = contentSanitizationService.sanitizeHtml(pre.body().html());

        // 2) пост-обработка
        Document post = Jsoup.parseBodyFragment(cleaned);
        for (Element img : post.select("img")) {
            normalizeImgAttrs(img);
        }

        return post.body().html();
    }

    private static void normalizeImgAttrs(Element img) {
        String src = attrTrim(img, ATTR_SRC);
        String dataSrc = attrTrim(img, ATTR_DATA_IMAGE_SRC);

        // если src пуст — подставляем из data-image-src
        if (src.isEmpty() && !dataSrc.isEmpty()) {
            img.attr(ATTR_SRC, dataSrc);
            src = dataSrc;
        }
        // если data-image-src пуст — дублируем src
        if (dataSrc.isEmpty() && !src.isEmpty()) {
            img.attr(ATTR_DATA_IMAGE_SRC, src);
        }
    }

    private static String attrTrim(Element el, String attr) {
        return el.hasAttr(attr) ? el.attr(attr).trim() : "";
    }
}
