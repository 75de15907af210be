/*
 * getResults loads the form and takes its columns from uiConfig, or from editorConfig when
 * uiConfig yields no controls. It then loads every submission and fetches all their senders in one
 * batch call. Each submission's JSON is reduced to answer keys. A key that matches no active
 * control is kept only when deleted columns are requested, and its column comes from that
 * submission's schema snapshot. The rows pass through the file metadata enricher, and the column
 * list follows: active controls first, in form order, then deleted ones. Unreadable JSON yields no
 * columns or no answers instead of an error.
 */
package io.taltelix.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltelix.model.entity.Form;
import io.taltelix.model.entity.FormData;
import io.taltelix.model.entity.User;
import io.taltelix.payload.forms.results.FormResultsColumnDto;
import io.taltelix.payload.forms.results.FormResultsResponseDto;
import io.taltelix.payload.forms.results.FormSubmissionRowDto;
import io.taltelix.payload.forms.results.FormSubmittedByDto;
import io.taltelix.repository.FormRepository;
import io.taltelix.repository.FormResultsReadRepository;
import io.taltelix.repository.UserRepository;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Builds the results table of a form: one column per control of the form's {@code steps[].controls[]}
 * (the column's {@code stepId} is the control id, the key in the submitted data) and one row per
 * submission, newest first. Controls removed from the form show as deleted columns only with
 * {@code includeDeleted}. Access checks are the callers'.
 */
@Service
@RequiredArgsConstructor
public class FormResultsService {

    /**
     * Keys in submitted data that are never answers, so they produce neither row values nor
     * deleted columns.
     */
    private static final Set<String> RESERVED_FIELDS =
            Set.of("id", "formId", "submittedAt", "meta", "_schemaHash", "_schemaSnapshot");

    private final FormRepository formRepository;
    private final FormResultsReadRepository formResultsReadRepository;
    private final FormResultsFileMetadataEnricher fileMetadataEnricher;
    private final UserRepository userRepository;
    private final ObjectMapper objectMapper;

    @Transactional(readOnly = true)
    public FormResultsResponseDto getResults(UUID formId, boolean includeDeleted) {
        Form form = formRepository.findById(formId)
                .orElseThrow(() -> new NoSuchElementException("Form not found"));

        List<FormResultControlMeta> active = new ArrayList<>();
        Map<String, FormResultControlMeta> deleted = new LinkedHashMap<>();
        parseControls(readTree(form.getUiConfig()), active, deleted);
        // editorConfig is read only when uiConfig has no controls with ids, active or deleted. For
        // example, an empty uiConfig together with three editor controls gives three columns.
        if (active.isEmpty() && deleted.isEmpty()) {
            parseControls(readTree(form.getEditorConfig()), active, deleted);
        }
        Set<String> activeIds = active.stream().map(c -> c.id).collect(Collectors.toSet());

        List<FormData> submissions = formResultsReadRepository.findByFormIdOrderBySubmittedAtDescIdDesc(formId);
        Map<Long, User> users = new HashMap<>();
        // Collects the distinct non-null sender ids so that all users load in one call; anonymous
        // submissions need no lookup.
        Set<Long> userIds = submissions.stream().map(FormData::getUserId).filter(Objects::nonNull).collect(Collectors.toSet());
        if (!userIds.isEmpty()) {
            userRepository.findAllById(userIds).forEach(u -> users.put(u.getId(), u));
        }

        List<FormSubmissionRowDto> rows = new ArrayList<>(submissions.size());
        for (FormData submission : submissions) {
            Map<String, Object> parsed = parseData(submission.getData());
            Map<String, Object> data = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : parsed.entrySet()) {
                String key = e.getKey();
                if (RESERVED_FIELDS.contains(key)) continue;
                // Answers for controls that are not active are dropped unless deleted columns are
                // requested. Controls already flagged deleted in the config keep that metadata.
                // Otherwise the first submission carrying the key sets its column, which is the
                // newest such submission because rows are sorted newest first.
                if (!activeIds.contains(key)) {
                    if (!includeDeleted) continue;
                    deleted.putIfAbsent(key, snapshotControl(parsed.get("_schemaSnapshot"), key));
                }
                data.put(key, e.getValue());
            }
            // A sender id with no matching user gives a null submittedBy, the same as an anonymous
            // submission.
            User user = submission.getUserId() != null ? users.get(submission.getUserId()) : null;
            rows.add(new FormSubmissionRowDto(
                    String.valueOf(submission.getId()),
                    formatDate(submission.getSubmittedAt()),
                    data,
                    user == null ? null : new FormSubmittedByDto(user.getId(), user.getName(), user.getEmail(), user.getProfilePictureUrl())
            ));
        }
        fileMetadataEnricher.enrich(rows);

        List<FormResultsColumnDto> columns = new ArrayList<>();
        for (FormResultControlMeta c : active) {
            // The order is the column's index in the list, and deleted columns continue after the
            // active ones; for example, three active and two deleted columns get orders 0 to 4.
            columns.add(new FormResultsColumnDto(c.id, c.title, c.type, false, columns.size()));
        }
        if (includeDeleted) {
            for (FormResultControlMeta c : deleted.values()) {
                // An id that is active and is also flagged deleted elsewhere appears once, as an
                // active column.
                if (activeIds.contains(c.id)) continue;
                columns.add(new FormResultsColumnDto(c.id, c.title, c.type, true, columns.size()));
            }
        }
        return new FormResultsResponseDto(columns, rows);
    }

    /** Controls of {@code steps[].controls[]}; those flagged {@code isDeleted}/{@code deleted} (or in such a step) go to {@code deleted}. */
    private void parseControls(JsonNode config, List<FormResultControlMeta> active, Map<String, FormResultControlMeta> deleted) {
        JsonNode steps = config.path("steps");
        if (!steps.isArray()) return;
        // The position counts every control with an id across all steps, deleted ones included;
        // for example, two controls in step one and one in step two get positions 0, 1 and 2.
        int position = 0;
        for (JsonNode step : steps) {
            JsonNode controls = step.path("controls");
            if (!controls.isArray()) continue;
            for (JsonNode control : controls) {
                // A control without a non-null id is skipped and does not advance the position.
                if (!control.hasNonNull("id")) continue;
                FormResultControlMeta meta = new FormResultControlMeta(control.get("id").asText(),
                        control.path("title").asText(null), control.path("type").asText(null), position++);
                if (isDeleted(step) || isDeleted(control)) {
                    deleted.putIfAbsent(meta.id, meta);
                } else {
                    active.add(meta);
                }
            }
        }
    }

    /** A control no longer in the form: its title and type from the submission's schema snapshot, else its id. */
    private FormResultControlMeta snapshotControl(Object snapshot, String controlId) {
        List<FormResultControlMeta> found = new ArrayList<>();
        Map<String, FormResultControlMeta> foundDeleted = new LinkedHashMap<>();
        // The snapshot may be JSON text or an already parsed value. A missing snapshot makes
        // valueToTree return null, which is replaced by an empty object, so no controls are found.
        JsonNode node = snapshot instanceof String s ? readTree(s) : objectMapper.valueToTree(snapshot);
        parseControls(node == null ? objectMapper.createObjectNode() : node, found, foundDeleted);
        // Active and deleted snapshot controls are searched alike, with active ones first.
        found.addAll(foundDeleted.values());
        return found.stream().filter(c -> controlId.equals(c.id)).findFirst()
                .orElse(new FormResultControlMeta(controlId, controlId, null, -1));
    }

    private boolean isDeleted(JsonNode node) {
        return node.path("isDeleted").asBoolean(false) || node.path("deleted").asBoolean(false);
    }

    private JsonNode readTree(String json) {
        try {
            // Null or blank text and unreadable JSON both become an empty object, so callers never
            // get null.
            if (json != null && !json.isBlank()) return objectMapper.readTree(json);
        } catch (Exception ignored) {
            // unreadable config: no columns from it
        }
        return objectMapper.createObjectNode();
    }

    private Map<String, Object> parseData(String json) {
        try {
            // Only text that starts with { is parsed, so an array, a scalar or a malformed object
            // gives an empty map and that submission has no answers.
            if (json != null && json.trim().startsWith("{")) {
                return objectMapper.readValue(json, new TypeReference<LinkedHashMap<String, Object>>() {});
            }
        } catch (Exception ignored) {
            // not an object: no answers
        }
        return new LinkedHashMap<>();
    }

    private static String formatDate(Date date) {
        if (date == null) return null;
        // Builds a new formatter on each call because SimpleDateFormat instances must not be
        // shared across threads; the date is printed in UTC with milliseconds and a literal Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
