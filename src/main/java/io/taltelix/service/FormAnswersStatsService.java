/*
 * Turns the tabular form results from FormResultsService into answer statistics: an overview with
 * one entry per results column, and a detail view for a single step. Each public method loads the
 * rows and columns once, then the private helpers walk every row and look up the step's value by
 * step id in the row's data map. A column's type string picks the block type, which decides
 * whether the detail view lists text cards per answered submission or chart buckets counting each
 * distinct value. hasAnyValue is the shared test for whether a row answered at all.
 */
package io.taltelix.service;

import io.taltelix.model.enums.AnswerBlockType;
import io.taltelix.payload.forms.answers.AnswersOverviewResponseDto;
import io.taltelix.payload.forms.answers.ChartBucketDto;
import io.taltelix.payload.forms.answers.StepAnswerCardDto;
import io.taltelix.payload.forms.answers.StepAnswersResponseDto;
import io.taltelix.payload.forms.answers.StepOverviewDto;
import io.taltelix.payload.forms.answers.SubmissionMetaDto;
import io.taltelix.payload.forms.answers.SubmissionUserDto;
import io.taltelix.payload.forms.results.FormResultsColumnDto;
import io.taltelix.payload.forms.results.FormResultsResponseDto;
import io.taltelix.payload.forms.results.FormSubmissionRowDto;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

@Service
@RequiredArgsConstructor
public class FormAnswersStatsService {

    private final FormResultsService formResultsService;

    /**
     * Type names are compared after trimming and case-sensitively; any type in neither set also
     * falls back to text cards.
     */
    private static final Set<String> TEXT_CARD_TYPES = Set.of(
            "text", "longText", "email", "phone", "location", "upload", "slider", "number", "date"
    );
    private static final Set<String> CHART_TYPES = Set.of(
            "yesNo", "choice", "options", "dropdown"
    );

    public AnswersOverviewResponseDto getOverview(UUID formId, boolean includeDeleted) {
        FormResultsResponseDto results = formResultsService.getResults(formId, includeDeleted);
        // A null row list is treated as zero submissions, so every step reports 0 answered.
        List<FormSubmissionRowDto> rows = safeRows(results.getRows());
        int totalSubmissions = rows.size();

        List<StepOverviewDto> steps = new ArrayList<>();
        List<FormResultsColumnDto> columns = results.getColumns();
        if (columns != null) {
            // Steps follow the column order; every step shares the same total, and counting scans
            // all rows once per column.
            for (FormResultsColumnDto col : columns) {
                String stepId = col.getStepId();
                int answered = countAnswered(rows, stepId);

                steps.add(new StepOverviewDto(
                        stepId,
                        col.getTitle(),
                        col.getType(),
                        col.isDeleted(),
                        col.getOrder(),
                        detectBlockType(col.getType()),
                        totalSubmissions,
                        answered
                ));
            }
        }

        return new AnswersOverviewResponseDto(formId.toString(), includeDeleted, totalSubmissions, steps);
    }

    public StepAnswersResponseDto getStepDetails(UUID formId, String stepId, boolean includeDeleted) {
        FormResultsResponseDto results = formResultsService.getResults(formId, includeDeleted);
        // The first column whose step id equals the requested one wins; a missing step is reported
        // as HTTP 404 via ResponseStatusException rather than the API exception type.
        FormResultsColumnDto col = findColumn(results.getColumns(), stepId);
        if (col == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Step not found in results columns: " + stepId);
        }

        List<FormSubmissionRowDto> rows = safeRows(results.getRows());
        AnswerBlockType blockType = detectBlockType(col.getType());

        StepAnswersResponseDto dto = new StepAnswersResponseDto();
        dto.setFormId(formId.toString());
        dto.setStepId(stepId);
        dto.setTitle(col.getTitle());
        dto.setType(col.getType());
        dto.setDeleted(col.isDeleted());
        dto.setBlockType(blockType);

        int totalSubmissions = rows.size();
        int answeredCount = countAnswered(rows, stepId);
        dto.setTotalSubmissions(totalSubmissions);
        dto.setAnsweredCount(answeredCount);

        // Exactly one of cards or buckets is filled; the other is set to an empty list rather than
        // left null.
        if (blockType == AnswerBlockType.TEXT_CARDS) {
            dto.setCards(buildTextCards(rows, stepId));
            dto.setBuckets(Collections.emptyList());
        } else {
            dto.setBuckets(buildBuckets(rows, stepId));
            dto.setCards(Collections.emptyList());
        }

        return dto;
    }

    private static FormResultsColumnDto findColumn(List<FormResultsColumnDto> columns, String stepId) {
        if (columns == null) return null;
        for (FormResultsColumnDto c : columns) {
            if (Objects.equals(c.getStepId(), stepId)) return c;
        }
        return null;
    }

    private AnswerBlockType detectBlockType(String type) {
        if (type == null) return AnswerBlockType.TEXT_CARDS;
        String t = type.trim();
        if (TEXT_CARD_TYPES.contains(t)) return AnswerBlockType.TEXT_CARDS;
        if (CHART_TYPES.contains(t)) return AnswerBlockType.CHART;
        // дефолт — карточки
        return AnswerBlockType.TEXT_CARDS;
    }

    private int countAnswered(List<FormSubmissionRowDto> rows, String stepId) {
        if (rows == null || rows.isEmpty()) return 0;
        int c = 0;
        for (FormSubmissionRowDto row : rows) {
            // A row with no data map, or no entry for the step, counts as unanswered.
            Object v = row.getData() != null ? row.getData().get(stepId) : null;
            if (hasAnyValue(v)) c++;
        }
        return c;
    }

    private List<StepAnswerCardDto> buildTextCards(List<FormSubmissionRowDto> rows, String stepId) {
        if (rows == null || rows.isEmpty()) return Collections.emptyList();
        List<StepAnswerCardDto> cards = new ArrayList<>();
        for (FormSubmissionRowDto row : rows) {
            Object v = row.getData() != null ? row.getData().get(stepId) : null;
            // Cards are only made for rows that pass hasAnyValue, so the card count equals
            // answeredCount.
            if (!hasAnyValue(v)) continue;

            String preview = toPreview(v);
            // Минимальная мета
            SubmissionMetaDto meta = new SubmissionMetaDto(
                    row.getSubmitId(),
                    row.getSubmittedAt(),
                    null,
                    null,
                    row.getSubmittedBy() != null
                            ? new SubmissionUserDto(row.getSubmittedBy().getUserId(), row.getSubmittedBy().getName(),
                                    row.getSubmittedBy().getEmail(), row.getSubmittedBy().getAvatarUrl())
                            : new SubmissionUserDto(null, "Не авторизован", null, null)
            );
            // The card keeps the raw value alongside the shortened preview.
            cards.add(new StepAnswerCardDto(preview, v, meta));
        }
        return cards;
    }

    private List<ChartBucketDto> buildBuckets(List<FormSubmissionRowDto> rows, String stepId) {
        if (rows == null || rows.isEmpty()) return Collections.emptyList();

        // LinkedHashMap keeps buckets in the order each value was first seen, not sorted by count
        // or label.
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (FormSubmissionRowDto row : rows) {
            Object v = row.getData() != null ? row.getData().get(stepId) : null;
            if (!hasAnyValue(v)) continue;

            // A multi-select answer adds one to each of its items, so bucket totals can exceed
            // answeredCount: rows ["a","b"], "a" and "b" give a=2, b=2 from three answers. Values
            // are keyed by String.valueOf, so a null item becomes the key "null".
            if (v instanceof Collection<?> col) {
                for (Object item : col) {
                    counts.merge(String.valueOf(item), 1, Integer::sum);
                }
            } else {
                counts.merge(String.valueOf(v), 1, Integer::sum);
            }
        }

        List<ChartBucketDto> buckets = new ArrayList<>();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            buckets.add(new ChartBucketDto(e.getKey(), e.getValue()));
        }
        return buckets;
    }

    private static List<FormSubmissionRowDto> safeRows(List<FormSubmissionRowDto> rows) {
        return rows == null ? Collections.emptyList() : rows;
    }

    /**
     * Blank strings and empty collections, maps and arrays count as unanswered; numbers and
     * booleans always count, including 0 and false, and so does any other non-null object.
     */
    private boolean hasAnyValue(Object v) {
        if (v == null) return false;
        if (v instanceof String s) return !s.isBlank();
        if (v instanceof Collection<?> c) return !c.isEmpty();
        if (v instanceof Map<?, ?> m) return !m.isEmpty();
        if (v instanceof Number) return true;
        if (v instanceof Boolean) return true;

        if (v.getClass().isArray()) {
            return Array.getLength(v) > 0;
        }

        return true;
    }

    private String toPreview(Object v) {
        if (v == null) return "";
        if (v instanceof String s) {
            String t = s.trim();
            // Trimmed strings longer than 120 characters are cut to their first 120 plus "...", so
            // a 130-character answer becomes 123 characters; non-strings use String.valueOf
            // without a limit.
            return (t.length() <= 120) ? t : (t.substring(0, 120) + "...");
        }
        return String.valueOf(v);
    }
}
