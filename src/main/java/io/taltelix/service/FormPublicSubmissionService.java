package io.taltelix.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltelix.model.entity.Form;
import io.taltelix.model.entity.FormData;
import io.taltelix.model.entity.FormSession;
import io.taltelix.payload.ApiErrorResponse;
import io.taltelix.payload.StartFormRequest;
import io.taltelix.payload.SubmitFormRequest;
import io.taltelix.repository.FormDataRepository;
import io.taltelix.repository.FormRepository;
import io.taltelix.repository.FormSessionRepository;

import java.util.NoSuchElementException;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import org.hibernate.exception.ConstraintViolationException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Handles public-form start and submit flows.
 *
 * <p>The service enforces public form reachability, optional authentication,
 * single-submission semantics, and timed sessions. Ownership of an existing
 * session is verified against the authenticated user or anonymous device
 * before submission data is persisted.</p>
 */
@Service
@RequiredArgsConstructor
public class FormPublicSubmissionService {

    /** Submit-reason marker for user-triggered submissions. */
    private static final String SUBMIT_REASON_MANUAL = "MANUAL";
    /** Unique constraint enforcing one submission per authenticated user. */
    private static final String SINGLE_SUBMISSION_USER_CONSTRAINT = "uq_form_data_single_submission_user";

    private final FormRepository formRepository;
    private final FormDataRepository formDataRepository;
    private final FormSessionRepository formSessionRepository;
    private final FormSessionService formSessionService;
    private final FormAttemptPolicyService formAttemptPolicyService;
    private final ObjectMapper objectMapper;

    /**
     * Starts a new form session for the current visitor.
     *
     * <p>For {@code authRequired} forms the caller must be authenticated;
     * otherwise {@link UnauthorizedException} is thrown. If the attempt policy
     * reports that the caller already submitted or already started the form,
     * {@link ConflictException} is thrown.</p>
     */
    @Transactional
    public StartFormRequest start(UUID formId, Long userId, String deviceUid) {
        // Checks run in a fixed order: the form exists, it is public, authentication if required,
        // then the attempt policy. A private form therefore reports ForbiddenException even to an
        // unauthenticated caller.
        Form f = getFormOrThrow(formId);
        assertPublicOrThrow(f);
        boolean authRequired = f.isAuthRequired();
        boolean singleSubmissionOnly = f.isSingleSubmissionOnly();
        assertAuthIfRequiredOrThrow(authRequired, userId);
        FormAttemptPolicyService.AttemptStatus attemptStatus = formAttemptPolicyService.resolve(f, formId, userId);
        if (attemptStatus == FormAttemptPolicyService.AttemptStatus.ALREADY_SUBMITTED) {
            throw new ConflictException("Already submitted");
        }
        if (attemptStatus == FormAttemptPolicyService.AttemptStatus.ALREADY_STARTED) {
            throw new ConflictException("Already started");
        }
        // The flags set on the returned dto come from the form, not from the session service.
        StartFormRequest dto = formSessionService.startSessions(formId, userId, deviceUid);
        dto.setAuthRequired(authRequired);
        dto.setSingleSubmissionOnly(singleSubmissionOnly);
        // Reaching this point means the attempt policy reported neither submitted nor started.
        dto.setAlreadySubmitted(false);
        return dto;
    }

    /**
     * Persists one form response payload.
     *
     * <p>Timed forms require a valid {@code sessionId} and reject expired sessions with
     * {@link IllegalStateException}. User sessions must belong to {@code userId}; anonymous sessions must
     * be stored with the request {@code deviceUid}.</p>
     *
     * @param formId target form identifier
     * @param req posted payload and optional timed-session reference
     * @param userId authenticated user id, or {@code null} for anonymous participants
     * @param deviceUid anonymous participant device marker
     * @return success confirmation payload
     * @throws IllegalStateException when the attached timed session is expired
     */
    @Transactional
    public ApiErrorResponse submit(UUID formId, SubmitFormRequest req, Long userId, String deviceUid) {
        // 1) Form validation: exists + public
        Form form = getFormOrThrow(formId);
        assertPublicOrThrow(form);
        assertAuthIfRequiredOrThrow(form.isAuthRequired(), userId);

        FormAttemptPolicyService.AttemptStatus attemptStatus =
            formAttemptPolicyService.resolve(form, formId, userId);
        // Only a finished submission blocks here. Unlike start, an ALREADY_STARTED status lets the
        // caller submit the session it started.
        if (attemptStatus == FormAttemptPolicyService.AttemptStatus.ALREADY_SUBMITTED) {
            throw new ConflictException("Already submitted");
        }

        // 2) sessionId handling (if form is timed)
        UUID sessionId = null;

        // Only timed forms read the sessionId. For other forms it is ignored, and the stored
        // response has no session.
        if (isTimed(form)) {
            sessionId = requireSessionId(req);
            FormSession session = getAndValidateSessionOwnership(formId, sessionId, userId, deviceUid);

            // reject expired sessions
            if (formSessionService.isExpired(session, 3)) {
                throw new IllegalStateException("Session expired");
            }
        }

        // 3) Save FormData
        String payload = toJsonPayload(req != null ? req.getDataJson() : null);

        FormData fd = new FormData();
        fd.setFormId(formId);
        fd.setData(payload);
        fd.setSessionId(sessionId);
        fd.setUserId(userId);
        // For authenticated callers both the user id and the device are stored.
        fd.setDeviceUid(deviceUid);
        fd.setSubmitReason(SUBMIT_REASON_MANUAL);
        // Only the single-submission constraint becomes ConflictException; any other integrity
        // failure is rethrown unchanged.
        try {
            // Flush now so a single-submission constraint violation surfaces here.
            formDataRepository.saveAndFlush(fd);
        } catch (DataIntegrityViolationException e) {
            if (isSingleSubmissionConstraintViolation(e)) {
                throw new ConflictException("Already submitted");
            }
            throw e;
        }

        // 4) Increment absolute counter
        formRepository.incrementSubmitCount(formId);

        // 5) After successful save: complete session if present
        if (sessionId != null) {
            // This runs only after the insert and the counter update succeed, so a rejected
            // submission leaves the session open.
            formSessionService.markCompleted(sessionId);
        }

        return new ApiErrorResponse(true, "Form successfully submitted", "SUCCESS_FORM_SUBMIT");
    }

    private Form getFormOrThrow(UUID formId) {
        return formRepository.findById(formId)
            .orElseThrow(() -> new NoSuchElementException("Form not found"));
    }

    private void assertPublicOrThrow(Form f) {
        if (!f.isPublic()) {
            throw new ForbiddenException("Form isn't public");
        }
    }

    private void assertAuthIfRequiredOrThrow(boolean authRequired, Long userId) {
        if (authRequired && userId == null) {
            throw new UnauthorizedException("Authentication required");
        }
    }

    /**
     * A time limit counts only when it is enabled and set to a positive number of seconds.
     */
    private boolean isTimed(Form f) {
        return f.isTimeLimitEnabled()
            && f.getTimeLimitSeconds() != null
            && f.getTimeLimitSeconds() > 0;
    }

    private UUID requireSessionId(SubmitFormRequest req) {
        String raw = req != null ? req.getSessionId() : null;
        if (raw == null || raw.isBlank()) {
            // timed forms require sessionId
            throw new IllegalArgumentException("Missing sessionId for timed form");
        }
        // A malformed value makes UUID.fromString throw IllegalArgumentException.
        return UUID.fromString(raw);
    }

    /**
     * Authenticated callers are matched by user id alone and the device is ignored; a session with
     * no user id is rejected for them. Anonymous callers are matched by device.
     */
    private FormSession getAndValidateSessionOwnership(UUID formId, UUID sessionId, Long userId, String deviceUid) {
        // 1) Existing session must belong to form
        if (userId != null) {
            FormSession s = formSessionService.getSessionOrThrow(formId, sessionId);
            // NPE-safe ownership check
            if (s.getUserId() == null || !s.getUserId().equals(userId)) {
                throw new ForbiddenException("Session doesn't belong to user");
            }
            return s;
        }
        // anon: session must belong to deviceUid; look up by (id, formId, deviceUid).
        if (deviceUid == null || deviceUid.isBlank()) throw new ForbiddenException("Missing deviceUid");
        // A single lookup on id, form and device means an unknown session and a session from
        // another device both fail with the same ForbiddenException.
        return formSessionRepository.findByIdAndFormIdAndDeviceUid(sessionId, formId, deviceUid)
            .orElseThrow(() -> new ForbiddenException("Session doesn't belong to device"));
    }

    private String toJsonPayload(JsonNode dataNode) {
        try {
            // A missing or JSON null payload is stored as an empty JSON object.
            if (dataNode == null || dataNode.isNull()) return "{}";
            if (dataNode.isTextual()) {
                // Textual payloads are treated as already-stringified JSON and stored as-is.
                return dataNode.asText();
            }
            return objectMapper.writeValueAsString(dataNode);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Invalid payload", e);
        }
    }

    private boolean isSingleSubmissionConstraintViolation(DataIntegrityViolationException e) {
        // Walks the whole cause chain, since the violation may be wrapped at any depth. It matches
        // either the reported constraint name or the constraint name appearing in a message.
        for (Throwable current = e; current != null; current = current.getCause()) {
            if (current instanceof ConstraintViolationException constraintViolationException) {
                String constraintName = constraintViolationException.getConstraintName();
                if (SINGLE_SUBMISSION_USER_CONSTRAINT.equals(constraintName)) {
                    return true;
                }
            }

            String message = current.getMessage();
            if (message != null && message.contains(SINGLE_SUBMISSION_USER_CONSTRAINT)) {
                return true;
            }
        }
        return false;
    }

    // ---- Exceptions ----
    public static class ForbiddenException extends RuntimeException {
        public ForbiddenException(String message) { super(message); }
    }
    public static class UnauthorizedException extends RuntimeException {
        public UnauthorizedException(String message) { super(message); }
    }
    public static class ConflictException extends RuntimeException {
        public ConflictException(String message) { super(message); }
    }

}
