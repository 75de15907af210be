package io.taltelix.auth;

import io.taltelix.support.IntegrationTest;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class SignControllerTest extends IntegrationTest {

    @Test
    void registerThenLoginAndReadOwnProfile() throws Exception {
        String token = register("Ann", "ann-sign@example.com".replace("ann", "ann" + System.nanoTime()));
        assertThat(me(token).get("email").asText()).startsWith("ann");

        String email = me(token).get("email").asText();
        mvc.perform(post("/v1/login").contentType(MediaType.APPLICATION_JSON)
                        .content(json.writeValueAsString(Map.of("email", email, "password", "secret-123"))))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.accessToken").isNotEmpty());
    }
}
