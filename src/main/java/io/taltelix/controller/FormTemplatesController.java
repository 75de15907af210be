/*
 * Serves the form-template REST endpoints under /v1/forms/templates: listing categories, listing
 * and searching templates, fetching one template, and instantiating a template for the calling
 * user, all limited to the USER or ADMIN role. Each read handler picks a language with
 * resolveLanguage and passes it to FormTemplateCatalogService together with the raw
 * Accept-Language header. The instantiate handler instead writes the resolved language into the
 * request body before calling FormTemplateInstantiateService. Every handler reports a caught
 * exception to Sentry. The two list handlers then answer 500 with an error code specific to the
 * endpoint, while the by-id and instantiate handlers rethrow.
 */
package io.taltelix.controller;

import io.taltelix.payload.ApiErrorResponse;
import io.taltelix.payload.forms.templates.FormTemplateCategoryListResponseDto;
import io.taltelix.payload.forms.templates.FormTemplateDetailDto;
import io.taltelix.payload.forms.templates.FormTemplateInstantiateRequestDto;
import io.taltelix.payload.forms.templates.FormTemplateInstantiateResponseDto;
import io.taltelix.payload.forms.templates.FormTemplateListResponseDto;
import io.taltelix.security.CurrentUser;
import io.taltelix.security.UserPrincipal;
import io.taltelix.service.FormTemplateCatalogService;
import io.taltelix.service.FormTemplateInstantiateService;
import io.taltelix.service.LanguageResolverService;
import io.sentry.Sentry;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/forms/templates")
@RequiredArgsConstructor
public class FormTemplatesController {

    /**
     * Every caught failure in the list handlers sends this same text, so a client tells the
     * failures apart only by the error code, ERR_FORM_TPL_CAT or ERR_FORM_TPL_LIST.
     */
    private static final String INTERNAL_ERROR_MESSAGE = "An error occurred while processing the request.";

    private final FormTemplateCatalogService formTemplateCatalogService;
    private final FormTemplateInstantiateService formTemplateInstantiateService;
    private final LanguageResolverService languageResolverService;

    @GetMapping("/categories")
    @PreAuthorize("hasAnyRole('USER', 'ADMIN')")
    public ResponseEntity<Object> getCategories(
            @RequestParam(required = false) String lang,
            @RequestHeader(value = "Accept-Language", required = false) String acceptLanguage,
            HttpServletRequest request) {
        try {
            // The language is resolved before the service call, and the header value goes along
            // unchanged; it is null when the client sent no Accept-Language.
            FormTemplateCategoryListResponseDto response = formTemplateCatalogService.getCategories(
                    resolveLanguage(lang, request),
                    acceptLanguage
            );
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            // Because the catch takes any Exception, every failure is reported to Sentry first and
            // then becomes the same 500 body, whatever its cause.
            Sentry.captureException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, INTERNAL_ERROR_MESSAGE, "ERR_FORM_TPL_CAT"));
        }
    }

    @GetMapping
    @PreAuthorize("hasAnyRole('USER', 'ADMIN')")
    public ResponseEntity<Object> getTemplates(
            @RequestParam(required = false) String category,
            @RequestParam(required = false) String q,
            @RequestParam(required = false) Integer limit,
            @RequestParam(required = false) Integer offset,
            @RequestParam(required = false) String lang,
            @RequestHeader(value = "Accept-Language", required = false) String acceptLanguage,
            HttpServletRequest request) {
        try {
            // The filters, limit and offset are passed as received and are null when omitted, so
            // any defaults or bounds on paging come from the service, not from this handler.
            FormTemplateListResponseDto response = formTemplateCatalogService.getTemplates(
                    category,
                    q,
                    limit,
                    offset,
                    resolveLanguage(lang, request),
                    acceptLanguage
            );
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            Sentry.captureException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, INTERNAL_ERROR_MESSAGE, "ERR_FORM_TPL_LIST"));
        }
    }

    @GetMapping("/{templateId}")
    @PreAuthorize("hasAnyRole('USER', 'ADMIN')")
    public ResponseEntity<FormTemplateDetailDto> getTemplateById(
            @PathVariable UUID templateId,
            @RequestParam(required = false) String lang,
            @RequestHeader(value = "Accept-Language", required = false) String acceptLanguage,
            HttpServletRequest request) {
        try {
            FormTemplateDetailDto response = formTemplateCatalogService.getTemplate(
                    templateId,
                    resolveLanguage(lang, request),
                    acceptLanguage
            );
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            Sentry.captureException(e);
            // The rethrow compiles without a throws clause because the try block can throw only
            // unchecked exceptions. The status the client sees therefore depends on exception
            // handling outside this method, not on a fixed 500.
            throw e;
        }
    }

    @PostMapping("/{templateId}/instantiate")
    @PreAuthorize("hasAnyRole('USER', 'ADMIN')")
    public ResponseEntity<FormTemplateInstantiateResponseDto> instantiateTemplate(
            @PathVariable UUID templateId,
            @RequestBody FormTemplateInstantiateRequestDto request,
            @CurrentUser UserPrincipal currentUser,
            HttpServletRequest httpServletRequest) {
        try {
            // The resolved language is filled in only when a body exists and its lang is null,
            // empty or blank, so a lang sent in the body wins. Passing null here forces the
            // settings lookup. A null body reaches the service unchanged.
            if (request != null && !StringUtils.hasText(request.getLang())) {
                request.setLang(resolveLanguage(null, httpServletRequest));
            }

            FormTemplateInstantiateResponseDto response = formTemplateInstantiateService.instantiate(
                    templateId,
                    request,
                    currentUser
            );
            // Success answers 201 Created rather than 200, unlike the read endpoints.
            return ResponseEntity.status(HttpStatus.CREATED).body(response);
        } catch (Exception e) {
            Sentry.captureException(e);
            throw e;
        }
    }

    // Explicit language wins; otherwise fall back to the language from settings
    private String resolveLanguage(String requestedLanguage, HttpServletRequest request) {
        // hasText treats null, "" and whitespace-only values alike, so lang="  " also falls
        // through to the settings lookup.
        if (StringUtils.hasText(requestedLanguage)) {
            return requestedLanguage;
        }
        return languageResolverService.resolveFromSettings(request);
    }
}
