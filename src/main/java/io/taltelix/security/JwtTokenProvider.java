/*
 * Reads and issues the application's JWTs and checks them against an external auth server. The two
 * getters turn the token's header and payload into maps via decodeJwt, decodeBase64 and
 * parseJsonToMap, then take the UserId or ExternalId claim, turning any failure into null.
 * validateToken does no local parsing: it asks the server at authServerUrl and accepts only an
 * explicit is_valid of true. generateToken signs a new HS512 token whose UserId and ExternalId
 * claims are the ones the getters read back.
 */
package io.taltelix.security;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltelix.service.ExternalHttpCallExecutor;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.sentry.Sentry;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Component
@RequiredArgsConstructor
public class JwtTokenProvider {

    private static final Logger logger = LoggerFactory.getLogger(JwtTokenProvider.class);

    @Value("${app.jwtSecret}")
    private String jwtSecret;

    @Value("${app.jwtExpirationInMs}")
    private int jwtExpirationInMs;

    /**
     * The default has no http or https scheme, so unless it is configured, fromHttpUrl throws and
     * validateToken returns false.
     */
    @Value("${app.validateToken:localhost}")
    private String authServerUrl;

    private final RestTemplate restTemplate;
    private final ExternalHttpCallExecutor externalHttpCallExecutor;


    /**
     * Returns null rather than throwing on a null or malformed token, a missing UserId claim or a
     * non-numeric value. The claim's string form is parsed, so a JSON number 42 and the string
     * "42" both give 42L.
     */
    public Long getUserIdFromJWT(String token) {
        try {
            Map<String, Object> jwtData = decodeJwt(token);

            Map<String, Object> payload = (Map<String, Object>) jwtData.get("payload");

            if (!payload.containsKey("UserId")) {
                logger.error("User ID not found in JWT payload.");
                // Thrown only to reach the catch below, which logs again, reports to Sentry and
                // returns null.
                throw new IllegalArgumentException("User ID not found in JWT payload.");
            }

            return Long.parseLong(payload.get("UserId").toString());
        } catch (Exception e) {
            logger.error("Error decoding JWT token: " + e.getMessage());
            Sentry.captureException(e);
            return null;
        }
    }

    /**
     * Follows the same path as getUserIdFromJWT but returns the claim as text; generateToken fills
     * ExternalId with the principal's email.
     */
    public String getExternalIdFromJWT(String token) {
        try {
            Map<String, Object> jwtData = decodeJwt(token);

            // Retrieve the payload section as a Map
            Map<String, Object> payload = (Map<String, Object>) jwtData.get("payload");

            // Check if the ExternalId field exists
            if (!payload.containsKey("ExternalId")) {
                logger.error("External ID not found in JWT payload.");
                throw new IllegalArgumentException("External ID not found in JWT payload.");
            }

            // Return the ExternalId as a String
            return payload.get("ExternalId").toString();
        } catch (Exception e) {
            logger.error("Error decoding JWT token: " + e.getMessage());
            Sentry.captureException(e);
            return null;
        }
    }

    private Map<String, Object> decodeJwt(String jwtToken) {
        if (jwtToken == null) {
            throw new IllegalArgumentException("JWT token is null");
        }

        // Split the JWT token into parts
        String[] parts = jwtToken.split("\\.");
        // A compact JWT has exactly three dot-separated segments. Because split drops trailing
        // empty strings, a token ending in a dot also fails here.
        if (parts.length != 3) {
            throw new IllegalArgumentException("Invalid JWT token format");
        }

        // Decode and parse the Header and Payload sections
        String headerJson = decodeBase64(parts[0]);
        String payloadJson = decodeBase64(parts[1]);

        // Parse JSON into Maps
        Map<String, Object> jwtData = new HashMap<>();
        jwtData.put("header", parseJsonToMap(headerJson));
        jwtData.put("payload", parseJsonToMap(payloadJson));

        return jwtData;
    }

    /**
     * Maps URL-safe Base64 to the standard alphabet and restores the padding JWTs omit. A length
     * of 2 mod 4 gets two '=' and 3 mod 4 gets one, so a 3-character segment becomes 4. A length
     * of 1 mod 4 is left as is, and the decoder then throws IllegalArgumentException.
     */
    private String decodeBase64(String base64) {
        // Replace base64 URL-safe chars and pad if necessary
        String paddedBase64 = base64.replace("-", "+").replace("_", "/");
        switch (paddedBase64.length() % 4) {
            case 2 -> paddedBase64 += "==";
            case 3 -> paddedBase64 += "=";
        }

        byte[] decodedBytes = Base64.getDecoder().decode(paddedBase64);
        return new String(decodedBytes, StandardCharsets.UTF_8);
    }

    /**
     * Unreadable JSON, or a value that is not a JSON object, becomes an IllegalArgumentException
     * carrying the decoded text.
     */
    private Map<String, Object> parseJsonToMap(String json) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            return objectMapper.readValue(json, HashMap.class);
        } catch (Exception e) {
            logger.error("Error parsing JSON: " + e.getMessage());
            throw new IllegalArgumentException("Failed to parse JWT part to JSON: " + json);
        }
    }

    public boolean validateToken(String authToken) {
        // Logs at most the first 15 characters of the token.
        logger.debug("[validateToken] start, token={}", authToken == null ? "null" : authToken.substring(0, Math.min(15, authToken.length())) + "...");
        try {
            if (authToken == null || authToken.trim().isEmpty()) {
                logger.error("JWT token is empty.");
                return false;
            }

            // build(true) treats the token as already encoded, so it is inserted as is. A
            // character not allowed in a query makes build throw, and the catch turns that into
            // false.
            String url = UriComponentsBuilder
                    .fromHttpUrl(authServerUrl + "/info")
                    .queryParam("token", authToken)
                    .build(true) // true = encoded
                    .toUriString();


            logger.debug("[validateToken] GET {}", authServerUrl + "/info");

            // Runs the call through ExternalHttpCallExecutor under the name
            // jwt-provider.validate-token. Anything it or RestTemplate throws, including
            // RestTemplate's errors for 4xx and 5xx responses, ends in the catch and yields false.
            ResponseEntity<Map> response = externalHttpCallExecutor.execute(
                    "jwt-provider.validate-token",
                    () -> restTemplate.getForEntity(url, Map.class)
            );

            logger.debug("[validateToken] respCode={}, body={}", response.getStatusCode(), response.getBody());

            if (response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
                Map<String, Object> body = response.getBody();
                // A non-Boolean is_valid makes this cast throw, so the token is rejected through
                // the catch. A missing key gives null and also leads to false.
                Boolean isValid = (Boolean) body.get("is_valid");
                logger.debug("[validateToken] isValid flag={}", isValid);

                if (isValid != null && isValid) {
                    return true; // Token is valid
                }
            }

            logger.error("JWT token is invalid according to external validation.");
            return false;

        } catch (Exception e) {
            logger.error("Error during JWT token validation: " + e.getMessage());
            return false;
        }
    }

    public String generateToken(Authentication authentication) {

        UserPrincipal userPrincipal = (UserPrincipal) authentication.getPrincipal();

        Date now = new Date();
        // Expiry is now plus the configured milliseconds; with 3600000, a token issued at time t
        // expires one hour later.
        Date expiryDate = new Date(now.getTime() + jwtExpirationInMs);

        // The subject and the UserId claim both carry the user id; getUserIdFromJWT reads it from
        // UserId.
        return Jwts.builder()
                .setSubject(Long.toString(userPrincipal.getId()))
                .claim("UserId", userPrincipal.getId())
                .claim("ExternalId", userPrincipal.getEmail())
                .setIssuedAt(new Date())
                .setExpiration(expiryDate)
                .signWith(SignatureAlgorithm.HS512, jwtSecret)
                .compact();
    }


}
