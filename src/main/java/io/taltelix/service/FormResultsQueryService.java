/*
 * Serves a form's submissions to actors allowed to read answers. Both public methods first pass
 * requireReadableActiveForm, which gives 404 for missing or soft-deleted forms and 403 without
 * canReadAnswers. getRawData works out which control ids are still active from the form's
 * configuration. It then turns each stored submission JSON into a row that carries the
 * submission's id, formId and submittedAt, plus meta.deletedControlIds listing answer keys whose
 * controls are gone. getResults only adds the access check before delegating to
 * FormResultsService.
 */
package io.taltelix.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltelix.exception.ApiOperationException;
import io.taltelix.model.entity.Form;
import io.taltelix.model.entity.FormData;
import io.taltelix.payload.forms.results.FormResultsResponseDto;
import io.taltelix.repository.FormRepository;
import io.taltelix.repository.FormResultsReadRepository;
import io.taltelix.security.FormAcl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
@Service
public class FormResultsQueryService {
  /**
   * These keys belong to the row itself, so they are never reported as answers to deleted
   * controls.
   */
  private static final Set<String> RESERVED_FIELDS =
      Set.of("id", "formId", "submittedAt", "meta", "_schemaHash", "_schemaSnapshot");

  private final FormRepository formRepository;
  private final FormResultsReadRepository formResultsReadRepository;
  private final FormResultsService formResultsService;
  private final ObjectMapper objectMapper;
  private final FormAcl formAcl;

  @Transactional(readOnly = true)
  public List<Map<String, Object>> getRawData(UUID formId, Long actorId) {
    Form form = requireReadableActiveForm(formId, actorId);

    // Falls back to the editor configuration whenever the UI configuration yields no ids, which
    // includes unparsable or blank JSON, since parsing then returns an empty set.
    Set<String> activeControlIds = parseActiveControlIds(form.getUiConfig());
    if (activeControlIds.isEmpty()) {
      activeControlIds = parseActiveControlIds(form.getEditorConfig());
    }

    List<FormData> dataList = formResultsReadRepository.findByFormId(formId);
    // A form with no submissions is reported as 404 instead of returning an empty list.
    if (dataList.isEmpty()) {
      throw failure(HttpStatus.NOT_FOUND, "Form data not found", "ERR404");
    }

    List<Map<String, Object>> rows = new ArrayList<>(dataList.size());
    for (FormData data : dataList) {
      rows.add(toRawDataRow(data, activeControlIds));
    }
    return rows;
  }

  @Transactional(readOnly = true)
  public FormResultsResponseDto getResults(UUID id, boolean includeDeleted, Long actorId) {
    requireReadableActiveForm(id, actorId);
    return formResultsService.getResults(id, includeDeleted);
  }

  private Form requireReadableActiveForm(UUID formId, Long actorId) {
    Form form = formRepository.findById(formId)
        .orElseThrow(() -> failure(HttpStatus.NOT_FOUND, "Form not found", "ERR404"));
    if (form.getDeletedAt() != null || form.isDeleted()) {
      throw failure(HttpStatus.NOT_FOUND, "Form not found", "ERR404");
    }
    if (!formAcl.canReadAnswers(formId, actorId)) {
      throw failure(HttpStatus.FORBIDDEN, "Access denied", "ERR403");
    }
    return form;
  }

  private Map<String, Object> toRawDataRow(FormData data, Set<String> activeControlIds) {
    try {
      Map<String, Object> parsed = objectMapper.readValue(
          data.getData(),
          new TypeReference<Map<String, Object>>() {}
      );

      // Computed from the stored keys before id, formId and submittedAt are written. For example,
      // keys {"id","c1","c9"} with active {"c1"} give ["c9"]. If neither configuration lists any
      // control, every non-reserved key is reported as deleted.
      Set<String> deletedControlIds = parsed.keySet().stream()
          .filter(field -> !RESERVED_FIELDS.contains(field) && !activeControlIds.contains(field))
          .collect(Collectors.toCollection(LinkedHashSet::new));

      // The copy keeps the stored key order, and the puts below overwrite any stored id, formId or
      // submittedAt with the values from the FormData record.
      Map<String, Object> row = new LinkedHashMap<>(parsed);
      row.put("id", data.getId());
      row.put("formId", data.getFormId());
      row.put("submittedAt", data.getSubmittedAt());

      Map<String, Object> meta = new HashMap<>();
      Object existingMeta = row.get("meta");
      // A stored meta map is copied with its keys turned into strings; a meta value that is not a
      // map is dropped and replaced.
      if (existingMeta instanceof Map<?, ?> metaMap) {
        metaMap.forEach((key, value) -> meta.put(String.valueOf(key), value));
      }
      meta.put("deletedControlIds", deletedControlIds);
      row.put("meta", meta);
      return row;
    } catch (Exception e) {
      throw failure(HttpStatus.INTERNAL_SERVER_ERROR, "An error occurred while processing the request.", "ERR500");
    }
  }

  /**
   * Reads steps[].controls[].id. A deleted step hides all of its controls, and controls that are
   * deleted or have no non-null id are skipped. Malformed JSON yields an empty set, not an error.
   */
  private Set<String> parseActiveControlIds(String configJson) {
    try {
      if (configJson == null || configJson.isBlank()) {
        return Collections.emptySet();
      }
      JsonNode steps = objectMapper.readTree(configJson).path("steps");
      Set<String> ids = new LinkedHashSet<>();
      if (!steps.isArray()) {
        return ids;
      }

      for (JsonNode step : steps) {
        if (isDeleted(step)) continue;
        JsonNode controls = step.path("controls");
        if (!controls.isArray()) continue;
        for (JsonNode control : controls) {
          if (isDeleted(control) || !control.hasNonNull("id")) continue;
          ids.add(control.get("id").asText());
        }
      }
      return ids;
    } catch (Exception ignored) {
      return Collections.emptySet();
    }
  }

  private boolean isDeleted(JsonNode node) {
    // Either flag marks the node deleted; a missing key counts as false.
    return node.path("isDeleted").asBoolean(false) || node.path("deleted").asBoolean(false);
  }

  private FormResultsQueryException failure(HttpStatus status, String message, String errorCode) {
    return new FormResultsQueryException(status, message, errorCode);
  }

  public static final class FormResultsQueryException extends ApiOperationException {
    public FormResultsQueryException(HttpStatus status, String message, String errorCode) {
      super(status, message, errorCode);
    }
  }
}
