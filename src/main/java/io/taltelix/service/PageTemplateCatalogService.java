/*
 * Serves a read-only catalog of active page templates and their categories, with text localized
 * for each request. Every public method first reduces the explicit lang parameter or the
 * Accept-Language header to one lowercase language code. It then turns each i18n map into a single
 * string through localize's fallback chain. Listing filters by search text in memory, after
 * localization, and then cuts out a page. The detail view looks up one active template by id and
 * picks its preview HTML from the localized payload.
 */
package io.taltelix.service;

import io.taltelix.model.entity.PageTemplate;
import io.taltelix.model.entity.PageTemplateCategory;
import io.taltelix.payload.templates.TemplateCardImageDto;
import io.taltelix.payload.templates.TemplateCategoryDto;
import io.taltelix.payload.templates.TemplateCategoryListResponseDto;
import io.taltelix.payload.templates.TemplateDetailDto;
import io.taltelix.payload.templates.TemplateListItemDto;
import io.taltelix.payload.templates.TemplateListResponseDto;
import io.taltelix.repository.PageTemplateCategoryRepository;
import io.taltelix.repository.PageTemplateRepository;
import io.taltelix.service.templates.TemplateAssetResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ResponseStatusException;

@Service
@RequiredArgsConstructor
public class PageTemplateCatalogService {

    private final PageTemplateCategoryRepository pageTemplateCategoryRepository;
    private final PageTemplateRepository pageTemplateRepository;
    private final TemplateAssetResolver templateAssetResolver;

    /**
     * Categories are not paged, so every row the repository returns is mapped, with its title and
     * description localized to the resolved language.
     */
    public TemplateCategoryListResponseDto getCategories(String lang, String acceptLanguage) {
        String resolvedLang = resolveLanguage(lang, acceptLanguage);
        List<TemplateCategoryDto> items = pageTemplateCategoryRepository
                .findByIsActiveTrueOrderBySortOrderAscSlugAsc()
                .stream()
                .map(category -> new TemplateCategoryDto(
                        category.getId(),
                        category.getSlug(),
                        localize(category.getTitleI18n(), resolvedLang),
                        localize(category.getDescriptionI18n(), resolvedLang),
                        category.getSortOrder()
                ))
                .toList();

        return new TemplateCategoryListResponseDto(items);
    }

    public TemplateListResponseDto getTemplates(String category, String q, Integer limit, Integer offset, String lang, String acceptLanguage) {
        String resolvedLang = resolveLanguage(lang, acceptLanguage);
        int normalizedLimit = normalizeLimit(limit);
        // A null or negative offset becomes 0; the limit is clamped separately by normalizeLimit.
        int normalizedOffset = Math.max(offset != null ? offset : 0, 0);

        List<PageTemplate> source = StringUtils.hasText(category)
                ? pageTemplateRepository.findByCategory_SlugAndIsActiveTrueOrderBySortOrderAscSlugAsc(category)
                : pageTemplateRepository.findByIsActiveTrueOrderBySortOrderAscSlugAsc();

        // The query is trimmed and lower-cased with Locale.ROOT, so matching does not depend on
        // the server's default locale.
        String query = StringUtils.hasText(q) ? q.trim().toLowerCase(Locale.ROOT) : null;

        List<TemplateListItemDto> filtered = new ArrayList<>();
        for (PageTemplate template : source) {
            String title = localize(template.getTitleI18n(), resolvedLang);
            String summary = localize(template.getSummaryI18n(), resolvedLang);

            if (query != null) {
                // The search runs only on the localized title and summary joined by a space, so a
                // query can span both: title "Shop" and summary "Landing" match "p la". Text that
                // exists only in other languages is never searched.
                String haystack = (title + " " + summary).toLowerCase(Locale.ROOT);
                if (!haystack.contains(query)) {
                    continue;
                }
            }

            filtered.add(toListItem(template, title, summary, resolvedLang));
        }

        // An offset past the end gives an empty page rather than an exception: with 5 matches,
        // offset 10 and limit 20, from and to are both 5. The reported total is the filtered
        // count, not the size of the source list.
        int from = Math.min(normalizedOffset, filtered.size());
        int to = Math.min(from + normalizedLimit, filtered.size());
        // subList returns a view backed by filtered, not a separate copy.
        List<TemplateListItemDto> page = filtered.subList(from, to);

        return new TemplateListResponseDto(
                new TemplateListResponseDto.PaginationDto(normalizedLimit, normalizedOffset, filtered.size()),
                page
        );
    }

    public TemplateDetailDto getTemplate(UUID templateId, String lang, String acceptLanguage) {
        String resolvedLang = resolveLanguage(lang, acceptLanguage);
        // An unknown id and an inactive template both produce the same 404.
        PageTemplate template = pageTemplateRepository.findByIdAndIsActiveTrue(templateId)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Template not found"));

        String title = localize(template.getTitleI18n(), resolvedLang);
        String summary = localize(template.getSummaryI18n(), resolvedLang);
        PageTemplateCategory category = template.getCategory();

        TemplateListItemDto.CategoryRefDto categoryRef = new TemplateListItemDto.CategoryRefDto(
                category.getId(),
                category.getSlug(),
                localize(category.getTitleI18n(), resolvedLang)
        );

        // The payload is fetched once for the resolved language and used both for the preview HTML
        // and for the response body.
        Map<String, Object> payload = template.getPagePayload(resolvedLang);

        return new TemplateDetailDto(
                template.getId(),
                template.getSlug(),
                categoryRef,
                title,
                summary,
                resolvePreviewHtml(template, payload),
                payload
        );
    }

    /**
     * Uses the non-blank string at payload.content.html when one exists; any other shape, a blank
     * value or a null payload falls back to the template's stored previewHtml.
     */
    private String resolvePreviewHtml(PageTemplate template, Map<String, Object> payload) {
        if (payload != null) {
            Object contentRaw = payload.get("content");
            if (contentRaw instanceof Map<?, ?> content) {
                Object htmlRaw = content.get("html");
                if (htmlRaw instanceof String html && StringUtils.hasText(html)) {
                    return html;
                }
            }
        }
        return template.getPreviewHtml();
    }

    private TemplateListItemDto toListItem(PageTemplate template, String title, String summary, String lang) {
        PageTemplateCategory category = template.getCategory();
        TemplateListItemDto.CategoryRefDto categoryRef = new TemplateListItemDto.CategoryRefDto(
                category.getId(),
                category.getSlug(),
                localize(category.getTitleI18n(), lang)
        );
        TemplateCardImageDto cardImage = templateAssetResolver.resolveCardImage(template.getCardImageUrl());

        return new TemplateListItemDto(
                template.getId(),
                template.getSlug(),
                categoryRef,
                title,
                summary,
                cardImage.getSrc(),
                cardImage,
                template.isFeatured()
        );
    }

    /**
     * A null limit gives 20, zero or a negative value gives 1, and anything above 40 is capped:
     * 100 becomes 40.
     */
    static int normalizeLimit(Integer limit) {
        if (limit == null) {
            return 20;
        }
        if (limit < 1) {
            return 1;
        }
        return Math.min(limit, 40);
    }

    /**
     * An explicit lang always wins over the header. Only the first comma-separated header entry is
     * used, so quality weights never reorder the choices. With neither present, the code falls
     * back to "ru".
     */
    static String resolveLanguage(String lang, String acceptLanguage) {
        if (StringUtils.hasText(lang)) {
            return normalizeLanguage(lang);
        }
        if (StringUtils.hasText(acceptLanguage)) {
            String first = acceptLanguage.split(",")[0];
            return normalizeLanguage(first);
        }
        return "ru";
    }

    /**
     * Drops any ";q=..." parameter, then any region after '-' or '_', then lower-cases: "
     * en-US;q=0.9" becomes "en". If nothing is left after the parameter is removed, the result is
     * "ru".
     */
    static String normalizeLanguage(String lang) {
        String normalized = lang.trim();
        if (normalized.contains(";")) {
            normalized = normalized.substring(0, normalized.indexOf(';')).trim();
        }
        if (normalized.isEmpty()) {
            return "ru";
        }
        if (normalized.contains("-")) {
            normalized = normalized.substring(0, normalized.indexOf('-'));
        }
        if (normalized.contains("_")) {
            normalized = normalized.substring(0, normalized.indexOf('_'));
        }
        return normalized.toLowerCase(Locale.ROOT);
    }

    /**
     * The fallback order is the requested language, then "ru", then "en", then the first non-blank
     * string in the map's iteration order. Values that are not strings are skipped, and an empty
     * string comes back when nothing qualifies.
     */
    static String localize(Map<String, Object> i18n, String lang) {
        if (i18n == null || i18n.isEmpty()) {
            return "";
        }

        Object exact = i18n.get(lang);
        if (exact instanceof String exactText && StringUtils.hasText(exactText)) {
            return exactText;
        }

        Object ru = i18n.get("ru");
        if (ru instanceof String ruText && StringUtils.hasText(ruText)) {
            return ruText;
        }

        Object en = i18n.get("en");
        if (en instanceof String enText && StringUtils.hasText(enText)) {
            return enText;
        }

        for (Object value : i18n.values()) {
            if (value instanceof String anyText && StringUtils.hasText(anyText)) {
                return anyText;
            }
        }

        return "";
    }
}
