/*
 * Guards read access to a form's answer statistics: each public query first asks FormAcl whether
 * the actor may read the form's answers and, only if so, delegates to FormAnswersStatsService. A
 * refusal is raised as the nested FormAnswersQueryException with HTTP 403 and code ERR403. Both
 * queries run inside a read-only transaction that spans the check and the aggregation.
 */
package io.taltelix.service;

import io.taltelix.exception.ApiOperationException;
import io.taltelix.payload.forms.answers.AnswersOverviewResponseDto;
import io.taltelix.payload.forms.answers.StepAnswersResponseDto;
import io.taltelix.security.FormAcl;

import java.util.UUID;

import lombok.RequiredArgsConstructor;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class FormAnswersQueryService {

    private final FormAcl formAcl;
    private final FormAnswersStatsService formAnswersStatsService;

    @Transactional(readOnly = true)
    public AnswersOverviewResponseDto getOverview(UUID formId, boolean includeDeleted, Long actorId) {
        // The permission check runs before any results are loaded, so a refused actor triggers no
        // stats work.
        assertCanReadAnswers(formId, actorId);
        return formAnswersStatsService.getOverview(formId, includeDeleted);
    }

    @Transactional(readOnly = true)
    public StepAnswersResponseDto getStepDetails(UUID formId, String stepId, boolean includeDeleted, Long actorId) {
        assertCanReadAnswers(formId, actorId);
        return formAnswersStatsService.getStepDetails(formId, stepId, includeDeleted);
    }

    private void assertCanReadAnswers(UUID formId, Long actorId) {
        if (!formAcl.canReadAnswers(formId, actorId)) {
            throw new FormAnswersQueryException(HttpStatus.FORBIDDEN, "You don't have permission to view this form", "ERR403");
        }
    }

    public static final class FormAnswersQueryException extends ApiOperationException {
        public FormAnswersQueryException(HttpStatus status, String message, String code) {
            super(status, message, code);
        }
    }
}
