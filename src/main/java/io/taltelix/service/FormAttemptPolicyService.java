/*
 * Decides whether a user may start a form under its single-submission rule, checking stored
 * submissions first and, for timed forms only, existing sessions.
 */
package io.taltelix.service;

import io.taltelix.model.entity.Form;
import io.taltelix.repository.FormDataRepository;
import io.taltelix.repository.FormSessionRepository;

import java.util.UUID;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class FormAttemptPolicyService {

    public enum AttemptStatus {
        ALLOWED,
        ALREADY_STARTED,
        ALREADY_SUBMITTED
    }

    private final FormDataRepository formDataRepository;
    private final FormSessionRepository formSessionRepository;

    public AttemptStatus resolve(Form form, UUID formId, Long userId) {
        // Anonymous users and forms without the single-submission flag are always allowed; the
        // repositories are queried by the formId argument, not by the form object.
        boolean effectiveSingleLimit = form.isSingleSubmissionOnly() && userId != null;
        if (!effectiveSingleLimit) return AttemptStatus.ALLOWED;

        if (formDataRepository.existsByFormIdAndUserId(formId, userId)) {
            return AttemptStatus.ALREADY_SUBMITTED;
        }

        if (isTimed(form) && formSessionRepository.existsByFormIdAndUserId(formId, userId)) {
            return AttemptStatus.ALREADY_STARTED;
        }

        return AttemptStatus.ALLOWED;
    }

    private boolean isTimed(Form form) {
        // A form counts as timed only with the flag on and a positive limit; with a null or zero
        // limit an earlier session never blocks a new attempt.
        return form.isTimeLimitEnabled() && form.getTimeLimitSeconds() != null && form.getTimeLimitSeconds() > 0;
    }
}
