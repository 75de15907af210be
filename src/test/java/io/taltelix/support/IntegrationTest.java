/*
 * Starts the full application with MockMvc for calls into it. Every outbound RestTemplate call is
 * routed to answer() by a MockRestServiceServer that is bound again before each test. Subclasses
 * use helpers to register users, add bearer tokens, parse JSON and read the current profile. They
 * can change modules, directory or outbound to shape what the fake hosts reply. JUnit creates a
 * new test instance for each method by default, so those per-instance changes do not carry into
 * the next test.
 */
package io.taltelix.support;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.taltelix.security.module.ModuleAccessService;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.mock.http.client.MockClientHttpRequest;
import org.springframework.test.web.client.ExpectedCount;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.client.match.MockRestRequestMatchers;
import org.springframework.test.web.client.response.MockRestResponseCreators;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Base of the integration tests: the whole application on PostgreSQL through MockMvc. The sign-in and
 * settings hosts that the application calls through its RestTemplate are answered by a
 * MockRestServiceServer: /info verifies the token's signature with app.jwtSecret, /api/v1/settings
 * reports the modules in {@link #modules}, the user search answers from {@link #directory}.
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class IntegrationTest {

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected ObjectMapper json;

    @Autowired
    private RestTemplate restTemplate;

    @Autowired
    private ModuleAccessService moduleAccessService;

    @Value("${app.jwtSecret}")
    private String jwtSecret;

    /**
     * Sent unchanged as the settings reply's modules, with pages and forms both on. It is a
     * HashMap so a test can switch one off.
     */
    protected final Map<String, Object> modules = new HashMap<>(Map.of("pages", true, "forms", true));
    /**
     * Keyed by the e-mail exactly as it appears in the raw query string; the value is returned as
     * the user-search JSON body.
     */
    protected final Map<String, Map<String, String>> directory = new HashMap<>();
    /** Optional override for any outbound request; return null to fall through to the defaults. */
    protected Function<ClientHttpRequest, ClientHttpResponse> outbound = request -> null;

    /**
     * Clears ModuleAccessService's cache first, so module settings fetched in an earlier test,
     * possibly with a different modules map, are not reused. A single manyTimes expectation that
     * matches anything lets any number of requests arrive in any order, and answer() replies to
     * each one.
     */
    @BeforeEach
    void bindOutboundHosts() {
        moduleAccessService.clearCache();
        MockRestServiceServer server = MockRestServiceServer.bindTo(restTemplate).ignoreExpectOrder(true).build();
        server.expect(ExpectedCount.manyTimes(), MockRestRequestMatchers.anything()).andRespond(this::answer);
    }

    /**
     * Checks are tried in a fixed order: the outbound override, then the path suffixes /info,
     * /api/v1/settings and /api/users, and otherwise 404.
     */
    private ClientHttpResponse answer(ClientHttpRequest request) throws java.io.IOException {
        ClientHttpResponse custom = outbound.apply(request);
        if (custom != null) {
            return custom;
        }
        URI uri = request.getURI();
        Map<String, String> query = UriComponentsBuilder.fromUri(uri).build().getQueryParams().toSingleValueMap();
        // is_valid is true only when the token query parameter parses and its signature checks
        // against jwtSecret. A missing token reaches verify as null and comes back false.
        if (uri.getPath().endsWith("/info")) {
            return jsonResponse(Map.of("is_valid", verify(query.get("token")) != null), request);
        }
        if (uri.getPath().endsWith("/api/v1/settings")) {
            return jsonResponse(Map.of("modules", modules, "Culture", "en"), request);
        }
        if (uri.getPath().endsWith("/api/users")) {
            String bearer = request.getHeaders().getFirst("Authorization");
            // User search requires a Bearer header whose token verifies; otherwise the reply is
            // 401.
            if (bearer == null || verify(bearer.replace("Bearer ", "")) == null) {
                return MockRestResponseCreators.withStatus(HttpStatus.UNAUTHORIZED).createResponse(request);
            }
            // The e-mail is everything after the first '=' in the raw, undecoded query, so
            // "?email=a%40b.com" looks up "a%40b.com". An unknown e-mail returns an empty JSON
            // object.
            String email = uri.getRawQuery().substring(uri.getRawQuery().indexOf('=') + 1);
            return jsonResponse(directory.getOrDefault(email, Map.of()), request);
        }
        return MockRestResponseCreators.withStatus(HttpStatus.NOT_FOUND).createResponse(request);
    }

    /**
     * Any RuntimeException from parsing, such as a bad signature, an expired or malformed token,
     * or null, turns into null, and callers treat that as invalid.
     */
    private Claims verify(String token) {
        try {
            return Jwts.parser().setSigningKey(jwtSecret).parseClaimsJws(token).getBody();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private ClientHttpResponse jsonResponse(Object body, ClientHttpRequest request) throws java.io.IOException {
        return MockRestResponseCreators.withSuccess(json.writeValueAsString(body), MediaType.APPLICATION_JSON)
                .createResponse(request);
    }

    /** Registers a new user with a unique e-mail and returns its bearer token. */
    protected String register(String name) throws Exception {
        // The e-mail is the lowercased name, a hyphen and the first 8 characters of a random UUID,
        // so "Tess" becomes "tess-<8 chars>@example.com" and repeated names never clash.
        return register(name, name.toLowerCase() + "-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com");
    }

    /**
     * Posts fixed password and profile fields, requires 200, and returns the accessToken from the
     * reply.
     */
    protected String register(String name, String email) throws Exception {
        Map<String, Object> body = Map.of("name", name, "email", email, "password", "secret-123",
                "darkMode", false, "lang", "en", "profilePicture", Map.of("url", ""));
        String response = mvc.perform(post("/v1/register").contentType(MediaType.APPLICATION_JSON)
                        .content(json.writeValueAsString(body)))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        return json.readTree(response).get("accessToken").asText();
    }

    /**
     * Uses the same "Bearer " prefix that answer() strips when it checks /api/users.
     */
    protected MockHttpServletRequestBuilder as(String token, MockHttpServletRequestBuilder request) {
        return request.header("Authorization", "Bearer " + token);
    }

    protected JsonNode read(String content) throws Exception {
        return json.readTree(content);
    }

    /** The current user's profile: id, activeWorkspaceId and the rest of GET /v1/users/me. */
    protected JsonNode me(String token) throws Exception {
        // The get builder is fully qualified because this class statically imports only post.
        return read(mvc.perform(as(token, org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get("/v1/users/me")))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
    }
}
