/*
 * Login credentials; bean validation rejects an email or password that is null, empty or
 * whitespace only.
 */
package io.taltelix.payload;

import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class LoginRequest {
    @NotBlank
    private String email;

    @NotBlank
    private String password;
}
