/*
 * Drives the public form endpoints through publicCall: reading a form by public token, submitting
 * answers and starting timed sessions, both for anonymous visitors and for signed-in users
 * identified by cookie. Tests turn on form settings (single submission, auth required, time limit)
 * through createForm's extra map and check the status and error codes that follow. The session
 * repository is read to confirm completion and edited to move deadlines into the past. The last
 * two tests drive the rate limiter, one over HTTP and one by calling the bean and changing its
 * private fields by reflection.
 */
package io.taltelix.forms;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltelix.model.entity.FormSession;
import io.taltelix.repository.FormSessionRepository;
import io.taltelix.service.RateLimiter;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** The public form endpoints of PublicPageController, for anonymous and signed-in visitors. */
class PublicFormTest extends FormsTestSupport {

    @Autowired
    private FormSessionRepository formSessionRepository;
    @Autowired
    private RateLimiter rateLimiter;
    /**
     * The app's configured limit, falling back to 300 when the property is absent, so the loop
     * below sends exactly that many calls.
     */
    @Value("${app.rate-limit.max-requests:300}")
    private int maxRequests;

    /**
     * Starts a timed session and returns the parsed body; the test fails unless the status is 200.
     */
    private JsonNode start(String publicToken, Cookie... cookies) throws Exception {
        return read(publicCall(post("/v1/public/form/" + publicToken + "/start"), cookies)
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
    }

    @Test
    void anonymousVisitorReadsAndSubmitsPublicForm() throws Exception {
        String ann = register("Ann");
        String formId = createForm(ann, "Poll", Map.of());
        String token = publish(ann, formId);

        // The public read returns the stored UI unchanged and reports the visitor as allowed and
        // not yet submitted.
        publicCall(get("/v1/public/form/" + token))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.uiConfig").value(UI))
                .andExpect(jsonPath("$.attemptStatus").value("ALLOWED"))
                .andExpect(jsonPath("$.alreadySubmitted").value(false));
        // An anonymous submission is issued a device cookie.
        submit(token, Map.of("data", Map.of("c1", "hi")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value("SUCCESS_FORM_SUBMIT"))
                .andExpect(cookie().exists("_DeviceUid"));
        mvc.perform(as(ann, get("/v1/forms/" + formId))).andExpect(jsonPath("$.submitCount").value(1));

        String hidden = createForm(ann, "Hidden", Map.of());
        String hiddenToken = publish(ann, hidden);
        // patch is spelled out in full because only get and post are statically imported here; the
        // call makes the form private again after publishing.
        mvc.perform(as(ann, org.springframework.test.web.servlet.request.MockMvcRequestBuilders
                .patch("/v1/forms/" + hidden + "/public").param("isPublic", "false"))).andExpect(status().isOk());
        // The old token of a form that is now private is refused with 403 for both read and
        // submit, while an unknown token gives 404.
        publicCall(get("/v1/public/form/" + hiddenToken)).andExpect(status().isForbidden());
        submit(hiddenToken, Map.of("data", Map.of())).andExpect(status().isForbidden());
        publicCall(get("/v1/public/form/no-such-token")).andExpect(status().isNotFound());
    }

    @Test
    void singleSubmissionFormAcceptsOneAnswerPerSignedInUser() throws Exception {
        String ann = register("Ann");
        String bob = register("Bob");
        String token = publish(ann, createForm(ann, "Vote", Map.of("singleSubmissionOnly", true)));

        // Bob's second signed-in answer is rejected with 409, and the form then reports him as
        // already submitted.
        submit(token, Map.of("data", Map.of("c2", "yes")), signedIn(bob)).andExpect(status().isOk());
        submit(token, Map.of("data", Map.of("c2", "no")), signedIn(bob))
                .andExpect(status().isConflict()).andExpect(jsonPath("$.code").value("ERR_SINGLE_SUBMISSION"));
        publicCall(get("/v1/public/form/" + token), signedIn(bob))
                .andExpect(jsonPath("$.attemptStatus").value("ALREADY_SUBMITTED"))
                .andExpect(jsonPath("$.alreadySubmitted").value(true));

        // the policy binds signed-in users only
        submit(token, Map.of("data", Map.of("c2", "no"))).andExpect(status().isOk());
        // The repeat comes from the same client address without a device cookie and still passes.
        submit(token, Map.of("data", Map.of("c2", "no"))).andExpect(status().isOk());
    }

    @Test
    void authRequiredFormRejectsAnonymousVisitors() throws Exception {
        String ann = register("Ann");
        // A time limit is set as well, because start answers only for timed forms.
        String token = publish(ann, createForm(ann, "Staff only",
                Map.of("authRequired", true, "timeLimitEnabled", true, "timeLimitSeconds", 30)));

        // Anonymous start and submit are both refused with 401, while a signed-in start succeeds
        // and echoes the flag.
        publicCall(post("/v1/public/form/" + token + "/start"))
                .andExpect(status().isUnauthorized()).andExpect(jsonPath("$.code").value("ERR_AUTH_REQUIRED"));
        submit(token, Map.of("data", Map.of())).andExpect(status().isUnauthorized());
        assertThat(start(token, signedIn(register("Bob"))).get("authRequired").asBoolean()).isTrue();
    }

    @Test
    void timedFormRunsOnSessionWithDeadline() throws Exception {
        String ann = register("Ann");
        String untimed = publish(ann, createForm(ann, "Untimed", Map.of()));
        // Starting a form without a timer gives 400 with ERR_NO_TIMER.
        publicCall(post("/v1/public/form/" + untimed + "/start"))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.code").value("ERR_NO_TIMER"));

        String formId = createForm(ann, "Quiz", Map.of("timeLimitEnabled", true, "timeLimitSeconds", 60));
        String token = publish(ann, formId);
        Cookie device = device();
        long before = System.currentTimeMillis();
        JsonNode session = start(token, device);
        long deadline = json.convertValue(session.get("deadline"), Date.class).getTime();
        // The deadline must fall 60 s after the start call, within one second either way: from
        // before + 59,000 to now + 61,000 ms.
        assertThat(deadline).isBetween(before + 59_000, System.currentTimeMillis() + 61_000);
        assertThat(session.get("timeLimitSeconds").asInt()).isEqualTo(60);
        String sessionId = session.get("sessionId").asText();
        // A second start from the same device returns the running session instead of a new one.
        assertThat(start(token, device).get("sessionId").asText()).isEqualTo(sessionId);

        // On a timed form, a submission without sessionId fails with ERR_TIME_LIMIT.
        submit(token, Map.of("data", Map.of("c1", "x")), device)
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.code").value("ERR_TIME_LIMIT"));
        // The right session id sent from a fresh device is refused, so a session is bound to the
        // device that started it.
        submit(token, Map.of("sessionId", sessionId, "data", Map.of("c1", "x")), device())
                .andExpect(status().isForbidden());
        // With both the id and the device matching, the submission passes and marks the session
        // completed.
        submit(token, Map.of("sessionId", sessionId, "data", Map.of("c1", "x")), device).andExpect(status().isOk());
        assertThat(formSessionRepository.findById(UUID.fromString(sessionId)).orElseThrow().getCompletedAt()).isNotNull();
    }

    @Test
    void expiredSessionIsRefusedAfterGrace() throws Exception {
        String ann = register("Ann");
        String token = publish(ann, createForm(ann, "Quiz", Map.of("timeLimitEnabled", true, "timeLimitSeconds", 60)));
        Cookie device = device();
        UUID sessionId = UUID.fromString(start(token, device).get("sessionId").asText());

        FormSession session = formSessionRepository.findById(sessionId).orElseThrow();
        // A deadline 2 s in the past is still within the grace period, so this submit succeeds.
        session.setDeadline(new Date(System.currentTimeMillis() - 2_000));
        formSessionRepository.save(session);
        submit(token, Map.of("sessionId", sessionId.toString(), "data", Map.of()), device).andExpect(status().isOk());

        // The first session is completed, so starting again opens a new one.
        JsonNode next = start(token, device);
        assertThat(next.get("sessionId").asText()).isNotEqualTo(sessionId.toString());
        session = formSessionRepository.findById(UUID.fromString(next.get("sessionId").asText())).orElseThrow();
        // A deadline 4 s in the past is beyond the grace period, so this submit fails with 409
        // ERR_SESSION_EXPIRED; the grace therefore lies between 2 and 4 s.
        session.setDeadline(new Date(System.currentTimeMillis() - 4_000));
        formSessionRepository.save(session);
        submit(token, Map.of("sessionId", session.getId().toString(), "data", Map.of()), device)
                .andExpect(status().isConflict()).andExpect(jsonPath("$.code").value("ERR_SESSION_EXPIRED"));
    }

    @Test
    void startedTimedSingleSubmissionCannotRestart() throws Exception {
        String ann = register("Ann");
        String bob = register("Bob");
        String token = publish(ann, createForm(ann, "Exam",
                Map.of("timeLimitEnabled", true, "timeLimitSeconds", 60, "singleSubmissionOnly", true)));

        start(token, signedIn(bob), device());
        publicCall(get("/v1/public/form/" + token), signedIn(bob))
                .andExpect(jsonPath("$.attemptStatus").value("ALREADY_STARTED"));
        // A new device cookie does not help, because the started attempt follows Bob's account, so
        // a restart is a 409.
        publicCall(post("/v1/public/form/" + token + "/start"), signedIn(bob), device())
                .andExpect(status().isConflict()).andExpect(jsonPath("$.message").value("Already started"));
    }

    @Test
    void startIsLimitedPerClientWhateverForwardingHeaderItSends() throws Exception {
        for (int i = 0; i < maxRequests; i++) {
            publicCall(post("/v1/public/form/no-such-token/start").header("X-Forwarded-For", "198.51.100." + i % 250
                    + ", 203.0.113." + i / 250)).andExpect(status().isNotFound());
        }
        // Call number maxRequests + 1 is limited with 429 and ERR888 even though its header names
        // yet another address.
        publicCall(post("/v1/public/form/no-such-token/start").header("X-Forwarded-For", "192.0.2.1"))
                .andExpect(status().isTooManyRequests())
                .andExpect(jsonPath("$.code").value("ERR888"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void rateWindowsOfClientsGoneQuietAreDropped() throws Exception {
        // Keeps the configured window so that the finally block can restore it on the bean other
        // tests also use.
        Object windowMs = ReflectionTestUtils.getField(rateLimiter, "windowMs");
        // A 50 ms window lets the test wait out every window quickly.
        ReflectionTestUtils.setField(rateLimiter, "windowMs", 50L);
        try {
            // Twenty keys each get a window, all of which will be stale after the sleep.
            for (int i = 0; i < 20; i++) {
                rateLimiter.isRateLimited("quiet-" + i);
            }
            // 120 ms is more than twice the 50 ms window, so every quiet- window has expired.
            Thread.sleep(120);
            // After this one call for a new key, the windows map must hold the new key and none of
            // the quiet ones.
            rateLimiter.isRateLimited("late");
            assertThat(((Map<String, ?>) ReflectionTestUtils.getField(rateLimiter, "windows")).keySet())
                    .contains("late").noneMatch(key -> key.startsWith("quiet-"));
        } finally {
            ReflectionTestUtils.setField(rateLimiter, "windowMs", windowMs);
        }
    }
}
