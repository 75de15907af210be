/*
 * Drives sign-up, login, token renewal, logout and the token filter through MockMvc, using the
 * mvc, json, register, me and as members inherited from IntegrationTest. Each test makes its own
 * accounts, and most stamp emails with System.nanoTime, so runs do not clash on the
 * one-account-per-email rule. The AuthenticationManager is a spy, so one test can make
 * registration fail partway and then reset it for a retry in the same test.
 */
package io.taltelix.auth;

import io.taltelix.support.IntegrationTest;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class SignControllerTest extends IntegrationTest {

    /**
     * A spy keeps the real authentication for every call until a stub is set, so only the test
     * that stubs it sees failures; that test must reset it before authenticating again.
     */
    @SpyBean
    private AuthenticationManager authenticationManager;

    /**
     * Builds the login body; Map.of throws on null values, so neither argument may be null.
     */
    private String credentials(String email, String password) throws Exception {
        return json.writeValueAsString(Map.of("email", email, "password", password));
    }

    @Test
    void registerThenLoginAndReadOwnProfile() throws Exception {
        String token = register("Ann", "ann-sign@example.com".replace("ann", "ann" + System.nanoTime()));
        assertThat(me(token).get("email").asText()).startsWith("ann");
        // A new account starts with one workspace that holds exactly one page.
        assertThat(me(token).get("workspaces").get(0).get("pages")).hasSize(1);

        String email = me(token).get("email").asText();
        // Login with "secret-123" only succeeds if two-argument register set that password on the
        // account.
        mvc.perform(post("/v1/login").contentType(MediaType.APPLICATION_JSON).content(credentials(email, "secret-123")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.accessToken").isNotEmpty());
    }

    @Test
    void registerWithUsedEmailAndLoginWithWrongPasswordAreRefused() throws Exception {
        String email = me(register("Dup")).get("email").asText();
        // Same email with a different password is refused with ERR01; below, a wrong password at
        // login gives 401 with ERR04.
        Map<String, Object> again = Map.of("name", "Dup", "email", email, "password", "x-secret",
                "darkMode", false, "profilePicture", Map.of("url", ""));
        mvc.perform(post("/v1/register").contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(again)))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.code").value("ERR01"));
        mvc.perform(post("/v1/login").contentType(MediaType.APPLICATION_JSON).content(credentials(email, "wrong")))
                .andExpect(status().isUnauthorized()).andExpect(jsonPath("$.code").value("ERR04"));
    }

    @Test
    void registerWithTheSameLocalPartAtAnotherDomain() throws Exception {
        // Only the domain differs, so the second sign-up must count as a new account and keep its
        // own domain.
        String local = "twin" + System.nanoTime();
        register("Twin", local + "@a.example.com");
        assertThat(me(register("Twin", local + "@b.example.com")).get("email").asText()).isEqualTo(local + "@b.example.com");
    }

    @Test
    void failedRegistrationKeepsNothingSoItCanBeRetried() throws Exception {
        String email = "retry" + System.nanoTime() + "@example.com";
        String body = json.writeValueAsString(Map.of("name", "Retry", "email", email, "password", "secret-123",
                "darkMode", false, "lang", "en", "profilePicture", Map.of("url", "")));
        // Making authenticate throw fails registration after the request was accepted; the 500
        // with ERR03, followed by a successful sign-up with the same email, shows the failed
        // attempt stored no user.
        Mockito.doThrow(new BadCredentialsException("unavailable")).when(authenticationManager).authenticate(Mockito.any());
        mvc.perform(post("/v1/register").contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isInternalServerError()).andExpect(jsonPath("$.code").value("ERR03"));
        // Restores real authentication, which the retry below needs in order to log in.
        Mockito.reset(authenticationManager);
        assertThat(me(register("Retry", email)).get("email").asText()).isEqualTo(email);
    }

    @Test
    void newTokenFromCurrentToken() throws Exception {
        String token = register("Tok");
        // POST /v1/token with a valid token issues a new accessToken bound to the same user id.
        String fresh = read(mvc.perform(as(token, post("/v1/token"))).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString()).get("accessToken").asText();
        assertThat(me(fresh).get("id")).isEqualTo(me(token).get("id"));
    }

    @Test
    void logoutClearsTheCookie() throws Exception {
        // Needs no token; logout expires the accessToken cookie by sending it with Max-Age=0.
        mvc.perform(get("/v1/logout")).andExpect(status().isOk())
                .andExpect(header().string("Set-Cookie", containsString("accessToken=")))
                .andExpect(header().string("Set-Cookie", containsString("Max-Age=0")));
    }

    @Test
    void registersHealthAnswer() throws Exception {
        // The body must match exactly, with no JSON wrapping.
        mvc.perform(get("/v1/registers")).andExpect(status().isOk()).andExpect(content().string("All is fine MZ"));
    }

    @Test
    void tokenFilterAcceptsOnlyVerifiedTokens() throws Exception {
        // The filter takes the token from the header set by as or from an accessToken cookie; one
        // extra character breaks verification, and no token at all gives 401.
        String token = register("Filter");
        mvc.perform(as(token, get("/v1/users/me"))).andExpect(status().isOk());
        mvc.perform(get("/v1/users/me").cookie(new javax.servlet.http.Cookie("accessToken", token)))
                .andExpect(status().isOk());
        mvc.perform(as(token + "x", get("/v1/users/me"))).andExpect(status().isUnauthorized());
        mvc.perform(get("/v1/users/me")).andExpect(status().isUnauthorized());
    }
}
