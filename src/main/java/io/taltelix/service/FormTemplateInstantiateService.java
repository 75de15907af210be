/*
 * Turns an active template into a new form. The request body and caller are checked first. The
 * template's payload for the requested language is then read key by key into a
 * CreateFormRequestDto, and any name or icon overrides from the request are applied. The form is
 * saved through FormCreateService. The response carries the new form id, the template id and slug,
 * and the creation time as UTC text.
 */
package io.taltelix.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltelix.model.entity.Form;
import io.taltelix.model.entity.FormTemplate;
import io.taltelix.payload.CreateFormRequestDto;
import io.taltelix.payload.forms.templates.FormTemplateInstantiateRequestDto;
import io.taltelix.payload.forms.templates.FormTemplateInstantiateResponseDto;
import io.taltelix.repository.FormTemplateRepository;
import io.taltelix.security.UserPrincipal;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ResponseStatusException;

/**
 * Creates a form in the caller's chosen workspace from a template's payload for the request language
 * (name, icon, editorConfig, uiConfig, time limit and submission settings). The form is created through
 * {@link FormCreateService}, so the workspace rights and the order are the same as for a new blank form.
 */
@Service
@RequiredArgsConstructor
public class FormTemplateInstantiateService {

    /**
     * The literal 'Z' is correct only because the zone is fixed to UTC; output has millisecond
     * precision.
     */
    private static final DateTimeFormatter UTC_DATE_TIME_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final FormTemplateRepository formTemplateRepository;
    private final FormCreateService formCreateService;
    private final ObjectMapper objectMapper;

    @Transactional
    public FormTemplateInstantiateResponseDto instantiate(
            UUID templateId,
            FormTemplateInstantiateRequestDto request,
            UserPrincipal currentUser
    ) {
        // Both guards run before any repository access, so a missing body yields 400 and a missing
        // user 401 even for an unknown template.
        if (request == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Request body is required");
        }
        if (currentUser == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Authentication required");
        }

        FormTemplate template = formTemplateRepository.findByIdAndIsActiveTrue(templateId)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Template not found"));

        Map<String, Object> payload = template.getFormPayload(request.getLang());
        // An empty payload for the language is rejected with 400 before anything is created.
        if (payload.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Template payload is empty");
        }

        CreateFormRequestDto form = new CreateFormRequestDto();
        // Blank workspace text leaves the id null for FormCreateService to handle. UUID.fromString
        // throws IllegalArgumentException on malformed text, which is not mapped to a status here.
        form.setWorkspaceId(StringUtils.hasText(request.getWorkspaceId()) ? UUID.fromString(request.getWorkspaceId()) : null);
        form.setName(toStringOrNull(payload.get("name")));
        form.setIcon(toStringOrNull(payload.get("icon")));
        form.setEditorConfig(toJson(payload.get("editorConfig")));
        form.setUiConfig(toJson(payload.get("uiConfig")));
        form.setTimeLimitEnabled(toBoolean(payload.get("timeLimitEnabled")));
        // Any Number is truncated by intValue (90.7 becomes 90); a string or absent value leaves
        // the limit null.
        form.setTimeLimitSeconds(payload.get("timeLimitSeconds") instanceof Number n ? n.intValue() : null);
        form.setAuthRequired(toBoolean(payload.get("authRequired")));
        form.setSingleSubmissionOnly(toBoolean(payload.get("singleSubmissionOnly")));

        FormTemplateInstantiateRequestDto.Overrides overrides = request.getOverrides();
        if (overrides != null) {
            // The name override applies only when it has text, but any non-null icon override
            // applies, including an empty string.
            if (StringUtils.hasText(overrides.getName())) {
                form.setName(overrides.getName());
            }
            if (overrides.getIcon() != null) {
                form.setIcon(overrides.getIcon());
            }
        }

        // The form is created inside this method's transaction.
        Form saved = formCreateService.create(form, currentUser);

        return new FormTemplateInstantiateResponseDto(
                saved.getId(),
                template.getId(),
                template.getSlug(),
                saved.getCreatedAt() != null ? UTC_DATE_TIME_FORMATTER.format(saved.getCreatedAt().toInstant()) : null
        );
    }

    // Configs are stored as JSON text on the form; the template holds them as JSON objects (or text)
    private String toJson(Object value) {
        // Strings are passed through unchanged as already-serialized JSON, and null stays null.
        if (value == null || value instanceof String) {
            return (String) value;
        }
        try {
            return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Template config is not valid JSON");
        }
    }

    private String toStringOrNull(Object value) {
        // String.valueOf turns non-text values such as numbers into text.
        return value != null ? String.valueOf(value) : null;
    }

    private Boolean toBoolean(Object value) {
        // Non-Boolean values go through their text: "true" in any case gives true, and anything
        // else, including an absent key ("null"), gives false, so the result is never null.
        return value instanceof Boolean b ? b : Boolean.parseBoolean(String.valueOf(value));
    }
}
