/*
 * Holds an access token and its token type, which is "Bearer" unless the setter changes it.
 */
package io.taltelix.payload;

import lombok.Data;

@Data
public class JwtAuthenticationResp {
    private String accessToken;
    private String tokenType = "Bearer";

    public JwtAuthenticationResp(String accessToken) {
        this.accessToken = accessToken;
    }
}
