/*
 * Serves the template catalog read-only, using PageTemplateCatalogService's static helpers for
 * language, text fallback and limit. The template list loads every active template, or those of
 * one category slug, and localizes title and summary. It then filters by the search text, builds
 * items with resolved card images, and pages the filtered list in memory. The detail view returns
 * the template's form payload and a preview config whose shipped asset image paths are swapped
 * through FormTemplatePreviewAssetResolver.
 */
package io.taltelix.service;

import io.taltelix.model.entity.FormTemplate;
import io.taltelix.model.entity.FormTemplateCategory;
import io.taltelix.payload.forms.templates.FormTemplateCategoryDto;
import io.taltelix.payload.forms.templates.FormTemplateCategoryListResponseDto;
import io.taltelix.payload.forms.templates.FormTemplateDetailDto;
import io.taltelix.payload.forms.templates.FormTemplateListItemDto;
import io.taltelix.payload.forms.templates.FormTemplateListResponseDto;
import io.taltelix.payload.templates.TemplateCardImageDto;
import io.taltelix.repository.FormTemplateCategoryRepository;
import io.taltelix.repository.FormTemplateRepository;
import io.taltelix.service.templates.FormTemplatePreviewAssetResolver;
import io.taltelix.service.templates.TemplateAssetResolver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ResponseStatusException;

/**
 * Form template catalog: categories, the filtered and paged list, and one template's detail. Same rules
 * as {@link PageTemplateCatalogService}: language lang → Accept-Language → "ru", texts falling back
 * lang → ru → en → any, limit 1..40 (default 20), offset counted in items.
 */
@Service
@RequiredArgsConstructor
public class FormTemplateCatalogService {

    /**
     * Only string values starting with this prefix are handed to the preview asset resolver; all
     * other strings pass through unchanged.
     */
    private static final String FORM_ASSET_PREFIX = "/templates/forms/";

    private final FormTemplateCategoryRepository formTemplateCategoryRepository;
    private final FormTemplateRepository formTemplateRepository;
    private final TemplateAssetResolver templateAssetResolver;
    private final FormTemplatePreviewAssetResolver formTemplatePreviewAssetResolver;

    public FormTemplateCategoryListResponseDto getCategories(String lang, String acceptLanguage) {
        String resolvedLang = PageTemplateCatalogService.resolveLanguage(lang, acceptLanguage);
        // Inactive categories are left out, and the order (sort order, then slug) comes from the
        // repository query.
        List<FormTemplateCategoryDto> items = formTemplateCategoryRepository
                .findByIsActiveTrueOrderBySortOrderAscSlugAsc()
                .stream()
                .map(category -> new FormTemplateCategoryDto(
                        category.getId(),
                        category.getSlug(),
                        PageTemplateCatalogService.localize(category.getTitleI18n(), resolvedLang),
                        PageTemplateCatalogService.localize(category.getDescriptionI18n(), resolvedLang),
                        category.getSortOrder()
                ))
                .toList();

        return new FormTemplateCategoryListResponseDto(items);
    }

    public FormTemplateListResponseDto getTemplates(String category, String q, Integer limit, Integer offset, String lang, String acceptLanguage) {
        String resolvedLang = PageTemplateCatalogService.resolveLanguage(lang, acceptLanguage);
        int normalizedLimit = PageTemplateCatalogService.normalizeLimit(limit);
        // A null or negative offset becomes 0. There is no upper bound, so an offset past the end
        // yields an empty page.
        int normalizedOffset = Math.max(offset != null ? offset : 0, 0);

        // A null, empty or whitespace-only category lists templates of all categories.
        List<FormTemplate> source = StringUtils.hasText(category)
                ? formTemplateRepository.findByCategory_SlugAndIsActiveTrueOrderBySortOrderAscSlugAsc(category)
                : formTemplateRepository.findByIsActiveTrueOrderBySortOrderAscSlugAsc();

        // The query is trimmed and lowercased with Locale.ROOT so matching does not depend on the
        // server locale; blank text disables filtering.
        String query = StringUtils.hasText(q) ? q.trim().toLowerCase(Locale.ROOT) : null;

        List<FormTemplateListItemDto> filtered = new ArrayList<>();
        for (FormTemplate template : source) {
            String title = PageTemplateCatalogService.localize(template.getTitleI18n(), resolvedLang);
            String summary = PageTemplateCatalogService.localize(template.getSummaryI18n(), resolvedLang);

            // Title and summary are joined with a space, so a query can span both. For example,
            // title "Contact form" and summary "Collect leads" match the query "form collect".
            if (query != null && !(title + " " + summary).toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }

            // Card images are resolved only for templates that pass the filter.
            TemplateCardImageDto cardImage = templateAssetResolver.resolveCardImage(template.getCardImageUrl());
            filtered.add(new FormTemplateListItemDto(
                    template.getId(),
                    template.getSlug(),
                    toCategoryRef(template.getCategory(), resolvedLang),
                    title,
                    summary,
                    cardImage.getSrc(),
                    cardImage,
                    template.isFeatured()
            ));
        }

        // Example: with 45 matches, limit 20 and offset 40, from is 40 and to is 45, giving 5
        // items. With offset 60, both are 45 and the page is empty, while the pagination still
        // reports offset 60 and total 45.
        int from = Math.min(normalizedOffset, filtered.size());
        int to = Math.min(from + normalizedLimit, filtered.size());

        // The total is the filtered count, not the repository count, and the page is a subList
        // view of the filtered list.
        return new FormTemplateListResponseDto(
                new FormTemplateListResponseDto.PaginationDto(normalizedLimit, normalizedOffset, filtered.size()),
                filtered.subList(from, to)
        );
    }

    public FormTemplateDetailDto getTemplate(UUID templateId, String lang, String acceptLanguage) {
        String resolvedLang = PageTemplateCatalogService.resolveLanguage(lang, acceptLanguage);
        // Inactive templates answer 404 just like missing ones.
        FormTemplate template = formTemplateRepository.findByIdAndIsActiveTrue(templateId)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Template not found"));

        Map<String, Object> payload = template.getFormPayload(resolvedLang);
        Map<String, Object> previewUiConfig = template.getPreviewUiConfig(resolvedLang);
        // When the template has no preview config for the language, the payload's uiConfig is
        // copied with its keys turned to strings, but only if it is a Map.
        if (previewUiConfig.isEmpty() && payload.get("uiConfig") instanceof Map<?, ?> uiConfig) {
            previewUiConfig = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : uiConfig.entrySet()) {
                previewUiConfig.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }

        // Only the preview config has its image paths rewritten; the payload is returned as given
        // by the template.
        return new FormTemplateDetailDto(
                template.getId(),
                template.getSlug(),
                toCategoryRef(template.getCategory(), resolvedLang),
                PageTemplateCatalogService.localize(template.getTitleI18n(), resolvedLang),
                PageTemplateCatalogService.localize(template.getSummaryI18n(), resolvedLang),
                templateAssetResolver.resolveCardImage(template.getCardImageUrl()).getSrc(),
                template.isFeatured(),
                resolvePreviewImages(previewUiConfig),
                payload
        );
    }

    private FormTemplateListItemDto.CategoryRefDto toCategoryRef(FormTemplateCategory category, String lang) {
        return new FormTemplateListItemDto.CategoryRefDto(
                category.getId(),
                category.getSlug(),
                PageTemplateCatalogService.localize(category.getTitleI18n(), lang)
        );
    }

    // Image paths of the shipped form assets inside the preview config point to their built versions
    @SuppressWarnings("unchecked")
    private <T> T resolvePreviewImages(T node) {
        // Maps are rebuilt as new LinkedHashMaps with stringified keys, keeping their order, so
        // the template's own config is not modified.
        if (node instanceof Map<?, ?> map) {
            Map<String, Object> resolved = new LinkedHashMap<>();
            map.forEach((key, value) -> resolved.put(String.valueOf(key), resolvePreviewImages(value)));
            return (T) resolved;
        }
        // Lists are rebuilt element by element, so nested maps and lists at any depth are walked.
        if (node instanceof List<?> list) {
            List<Object> resolved = new ArrayList<>(list.size());
            list.forEach(item -> resolved.add(resolvePreviewImages(item)));
            return (T) resolved;
        }
        // The cast to T is unchecked, so a matching string is replaced by whatever the resolver
        // returns for it.
        if (node instanceof String text && text.startsWith(FORM_ASSET_PREFIX)) {
            return (T) formTemplatePreviewAssetResolver.resolvePreviewImage(text);
        }
        return node;
    }
}
