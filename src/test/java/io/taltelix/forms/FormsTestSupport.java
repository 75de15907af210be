/*
 * Shared helpers for the forms tests: create a form from the fixed UI layout, publish it, and send
 * public-form calls that always come from this instance's client address. Owner-side calls go
 * through as(token, ...) with a user token. Public calls go through publicCall and carry identity
 * only in cookies, signedIn for a user and device for a browser id.
 */
package io.taltelix.forms;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltelix.support.IntegrationTest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.Cookie;

import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** Forms tests: creating, publishing and answering forms through the real endpoints. */
abstract class FormsTestSupport extends IntegrationTest {

    /** Two steps: a text control c1, a yes/no control c2, and a control c3 flagged deleted. */
    static final String UI = "{\"steps\":[{\"id\":\"s1\",\"controls\":[{\"id\":\"c1\",\"title\":\"Name\",\"type\":\"text\"}]},"
            + "{\"id\":\"s2\",\"controls\":[{\"id\":\"c2\",\"title\":\"Like?\",\"type\":\"yesNo\"},"
            + "{\"id\":\"c3\",\"title\":\"Old\",\"type\":\"text\",\"isDeleted\":true}]}]}";

    /** One client address per test instance, so the public endpoints' per-IP rate limit is not shared. */
    private final String clientIp = "10.9." + (int) (Math.random() * 250) + "." + (int) (Math.random() * 250);

    /**
     * Defaults are copied into a mutable HashMap so that extra can add settings or override the
     * name, configs or workspace. The form goes into the caller's active workspace, the same UI
     * serves as both uiConfig and editorConfig, and 201 Created is required before the new id is
     * returned.
     */
    String createForm(String token, String name, Map<String, Object> extra) throws Exception {
        Map<String, Object> body = new HashMap<>(Map.of("name", name, "uiConfig", UI, "editorConfig", UI,
                "workspaceId", me(token).get("activeWorkspaceId").asText()));
        body.putAll(extra);
        return read(mvc.perform(as(token, post("/v1/forms")).contentType(MediaType.APPLICATION_JSON)
                        .content(json.writeValueAsString(body)))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString()).get("id").asText();
    }

    /** Makes the form public and returns its public token. */
    String publish(String token, String formId) throws Exception {
        mvc.perform(as(token, patch("/v1/forms/" + formId + "/public").param("isPublic", "true")))
                .andExpect(status().isOk());
        // The public token comes from a separate endpoint and is distinct from the form id; it is
        // the key for every public call.
        return body(as(token, get("/v1/forms/" + formId + "/public-link"))).get("publicToken").asText();
    }

    /**
     * data is the whole request body, so callers wrap answers in a data map and may add sessionId;
     * an empty map sends neither.
     */
    ResultActions submit(String publicToken, Object data, Cookie... cookies) throws Exception {
        return publicCall(post("/v1/public/form/" + publicToken + "/submit").contentType(MediaType.APPLICATION_JSON)
                .content(json.writeValueAsString(data)), cookies);
    }

    ResultActions publicCall(MockHttpServletRequestBuilder request, Cookie... cookies) throws Exception {
        // Cookies are attached only when given, so a call without them is fully anonymous.
        if (cookies.length > 0) request.cookie(cookies);
        // Setting the remote address on every public request makes the server see this instance's
        // address instead of the shared mock default.
        return mvc.perform(request.with(r -> {
            r.setRemoteAddr(clientIp);
            return r;
        }));
    }

    /**
     * Runs the request, requires 200 OK and parses the body.
     */
    JsonNode body(MockHttpServletRequestBuilder request) throws Exception {
        return read(mvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
    }

    long userId(String token) throws Exception {
        return me(token).get("id").asLong();
    }

    /**
     * An accessToken cookie holding the user's token makes a public call count as that signed-in
     * user.
     */
    static Cookie signedIn(String token) {
        return new Cookie("accessToken", token);
    }

    /**
     * Each call makes a new random id, so every call is a new device unless the caller keeps and
     * reuses the returned cookie.
     */
    static Cookie device() {
        return new Cookie("_DeviceUid", UUID.randomUUID().toString());
    }
}
