/*
 * Integration tests for the workspace invitation endpoints, run through MockMvc on the
 * IntegrationTest base. Each test registers a fresh owner through newOwnerAndInvitee, which stores
 * the owner's active workspace in the fields and puts the invitee's name into directory. invite
 * then posts a ROLE_PARTICIPANT invitation for that workspace. The tests cover accepting a token
 * without prior sign-in, the refusal codes for a duplicate, self, unknown and outside callers,
 * deleting an invite, and a single token refresh after an outbound 401.
 */
package io.taltelix.auth;

import io.taltelix.support.IntegrationTest;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.test.web.client.response.MockRestResponseCreators;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class InvitationControllerTest extends IntegrationTest {

    /**
     * Set by newOwnerAndInvitee and read by invite, so that helper must run first in each test.
     */
    private String workspaceId;
    private String owner;

    private org.springframework.test.web.servlet.ResultActions invite(String token, String email) throws Exception {
        return mvc.perform(as(token, post("/v1/invitations/" + workspaceId + "/invite")).contentType(MediaType.APPLICATION_JSON)
                .content(json.writeValueAsString(Map.of("email", email, "role", "ROLE_PARTICIPANT"))));
    }

    private String newOwnerAndInvitee(String inviteeEmail) throws Exception {
        owner = register("Inviter");
        workspaceId = me(owner).get("activeWorkspaceId").asText();
        directory.put(inviteeEmail, Map.of("FirstName", "Iris", "Surname", "Vega"));
        return inviteeEmail;
    }

    @Test
    void inviteShowInfoWithoutSignInAndAccept() throws Exception {
        // nanoTime makes the email unique per run, so an earlier invite to the same address cannot
        // trigger the duplicate check.
        String email = newOwnerAndInvitee("iris-" + System.nanoTime() + "@example.com");
        // The message field of the invite response carries the invitation token used by the info
        // and accept calls.
        String token = read(invite(owner, email).andExpect(status().isOk()).andReturn().getResponse().getContentAsString())
                .get("message").asText();
        // A second invite to the same email is refused with ERR122.
        invite(owner, email).andExpect(status().isForbidden()).andExpect(jsonPath("$.code").value("ERR122"));

        // The info call is not wrapped in as(...), so it works without signing in.
        mvc.perform(get("/v1/info/" + token)).andExpect(status().isOk())
                .andExpect(jsonPath("$.id").value(workspaceId)).andExpect(jsonPath("$.invitedEmail").value(email));
        mvc.perform(get("/v1/info/unknown-token")).andExpect(status().isNotFound()).andExpect(jsonPath("$.code").value("ERR42"));

        // The invitee registers with the invited email, while accepting the invite as a different
        // user is refused with ERR44.
        String invitee = register("Iris", email);
        mvc.perform(as(register("Other"), post("/v1/invitations/accept/" + token))).andExpect(status().isForbidden())
                .andExpect(jsonPath("$.code").value("ERR44"));
        mvc.perform(as(invitee, post("/v1/invitations/accept/" + token))).andExpect(status().isOk());
        // After accepting, the invitee can read the workspace.
        mvc.perform(as(invitee, get("/v1/workspaces/" + workspaceId))).andExpect(status().isOk());
    }

    @Test
    void inviteRefusesSelfUnknownAndNonAdmins() throws Exception {
        newOwnerAndInvitee("known-" + System.nanoTime() + "@example.com");
        // Inviting one's own email gives ERR123, an email absent from directory gives 404 ERR100,
        // and a user who does not own the workspace gets ERR41.
        invite(owner, me(owner).get("email").asText()).andExpect(status().isForbidden())
                .andExpect(jsonPath("$.code").value("ERR123"));
        invite(owner, "nobody@example.com").andExpect(status().isNotFound()).andExpect(jsonPath("$.code").value("ERR100"));
        invite(register("Stranger"), "nobody@example.com").andExpect(status().isForbidden())
                .andExpect(jsonPath("$.code").value("ERR41"));
    }

    @Test
    void deleteInvitation() throws Exception {
        String email = newOwnerAndInvitee("del-" + System.nanoTime() + "@example.com");
        invite(owner, email).andExpect(status().isOk());
        // Only the pending invite has a non-null inviteId in the members list, so the first
        // non-null value is the invite just created.
        String inviteId = read(mvc.perform(as(owner, get("/v1/workspaces/" + workspaceId + "/members")))
                .andReturn().getResponse().getContentAsString()).findValues("inviteId").stream()
                .filter(n -> !n.isNull()).findFirst().orElseThrow().asText();
        mvc.perform(as(register("Stranger"), delete("/v1/invitations/" + inviteId))).andExpect(status().isForbidden())
                .andExpect(jsonPath("$.code").value("ERR41"));
        mvc.perform(as(owner, delete("/v1/invitations/" + inviteId))).andExpect(status().isOk());
        // Deleting again returns 404 ERR50, which shows the first delete removed the invite.
        mvc.perform(as(owner, delete("/v1/invitations/" + inviteId))).andExpect(status().isNotFound())
                .andExpect(jsonPath("$.code").value("ERR50"));
    }

    @Test
    void userSearchRefreshesTheTokenOnceOn401() throws Exception {
        String email = newOwnerAndInvitee("ref-" + System.nanoTime() + "@example.com");
        AtomicInteger searches = new AtomicInteger();
        // A one-element array lets the lambda see the token answer change between phases; it
        // starts as a token response carrying the owner's token.
        String[] tokenAnswer = {"{\"access_token\":\"" + owner + "\"}"};
        // Stub for outbound HTTP: the first user search of a phase gets 401, and the token
        // endpoint answers with tokenAnswer, or with 400 when that is null.
        outbound = request -> {
            String path = request.getURI().getPath();
            try {
                // getAndIncrement fails only the first search, so the search repeated after the
                // refresh goes through.
                if (path.endsWith("/api/users") && searches.getAndIncrement() == 0) {
                    return MockRestResponseCreators.withStatus(HttpStatus.UNAUTHORIZED).createResponse(request);
                }
                if (path.endsWith("/token")) {
                    return tokenAnswer[0] == null
                            ? MockRestResponseCreators.withStatus(HttpStatus.BAD_REQUEST).createResponse(request)
                            : MockRestResponseCreators.withSuccess(tokenAnswer[0], MediaType.APPLICATION_JSON).createResponse(request);
                }
                return null;
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        };
        // First phase: the search fails once, the token is refreshed and the invite still
        // succeeds.
        invite(owner, email).andExpect(status().isOk());

        // Second phase: the search fails again and the refresh itself is refused, so the invite
        // ends in 401 ERR_TOKEN_REFRESH.
        searches.set(0);
        tokenAnswer[0] = null;
        invite(owner, "second-" + email).andExpect(status().isUnauthorized())
                .andExpect(jsonPath("$.code").value("ERR_TOKEN_REFRESH"));
    }
}
