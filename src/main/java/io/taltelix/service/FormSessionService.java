/*
 * Starts, checks, completes and looks up timed form sessions, all stored through
 * FormSessionRepository. startSessions first rejects forms without a positive time limit. It then
 * reuses the newest incomplete session for the same form and device when that session has the same
 * user and its deadline has not passed. Otherwise it saves a new session. isExpired measures
 * against the stored deadline, markCompleted stamps the completion time, and getSessionOrThrow
 * only finds a session under the form it belongs to.
 */
package io.taltelix.service;

import io.taltelix.model.entity.Form;
import io.taltelix.model.entity.FormSession;
import io.taltelix.payload.StartFormRequest;
import io.taltelix.repository.FormRepository;
import io.taltelix.repository.FormSessionRepository;

import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Timed attempts at public forms: a session starts with a deadline of start + the form's time limit,
 * expires after it and is completed on submit.
 */
@Service
@RequiredArgsConstructor
public class FormSessionService {

    private final FormRepository formRepository;
    private final FormSessionRepository formSessionRepository;

    /**
     * Starts (or resumes the device's open, unexpired) session of a timed form.
     *
     * @throws IllegalArgumentException when the form has no time limit
     */
    @Transactional
    public StartFormRequest startSessions(UUID formId, Long userId, String deviceUid) {
        Form form = formRepository.findById(formId)
                .orElseThrow(() -> new NoSuchElementException("Form not found"));
        Integer limit = form.getTimeLimitSeconds();
        // The enabled flag alone is not enough: a null or non-positive limit is also rejected, so
        // the deadline arithmetic below never sees null or zero.
        if (!form.isTimeLimitEnabled() || limit == null || limit <= 0) {
            throw new IllegalArgumentException("Form has no time limit");
        }

        // A null deviceUid skips reuse, so each such call creates a new session. Objects.equals
        // lets two null user ids match, and zero grace means a session exactly at its deadline is
        // still reused.
        FormSession session = deviceUid == null ? null : formSessionRepository
                .findTopByFormIdAndDeviceUidAndCompletedAtIsNullOrderByStartedAtDesc(formId, deviceUid)
                .filter(s -> Objects.equals(s.getUserId(), userId) && !isExpired(s, 0))
                .orElse(null);
        if (session == null) {
            Date now = new Date();
            session = new FormSession();
            session.setFormId(formId);
            session.setUserId(userId);
            session.setDeviceUid(deviceUid);
            session.setStartedAt(now);
            // The long literal makes the product a long, so large limits cannot overflow int; a
            // limit of 600 puts the deadline 600000 ms after now.
            session.setDeadline(new Date(now.getTime() + limit * 1000L));
            // The instance returned by save is kept, because its id is read for the response.
            session = formSessionRepository.save(session);
        }

        StartFormRequest dto = new StartFormRequest();
        dto.setSessionId(session.getId());
        dto.setDeadline(session.getDeadline());
        // The limit comes from the form, not from the session, so a resumed session reports the
        // form's current limit beside its stored deadline.
        dto.setTimeLimitSeconds(limit);
        return dto;
    }

    /** True once the deadline plus {@code graceSeconds} has passed. */
    public boolean isExpired(FormSession session, int graceSeconds) {
        Date deadline = session.getDeadline();
        // A session without a deadline never expires. With grace 30 and deadline T, it is expired
        // only once the current time exceeds T + 30000 ms.
        return deadline != null && System.currentTimeMillis() > deadline.getTime() + graceSeconds * 1000L;
    }

    @Transactional
    public void markCompleted(UUID sessionId) {
        // An unknown id is ignored without error, and a second call overwrites completedAt with
        // the later time.
        formSessionRepository.findById(sessionId).ifPresent(s -> {
            s.setCompletedAt(new Date());
            formSessionRepository.save(s);
        });
    }

    public FormSession getSessionOrThrow(UUID formId, UUID sessionId) {
        // The repository takes the session id first; a session belonging to another form is
        // reported as not found.
        return formSessionRepository.findByIdAndFormId(sessionId, formId)
                .orElseThrow(() -> new NoSuchElementException("Session not found"));
    }
}
