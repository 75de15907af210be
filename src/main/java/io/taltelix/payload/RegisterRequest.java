/*
 * Sign-up body. The email must be non-blank and well-formed, and the password must be non-blank.
 * The name, language, dark-mode flag and profile picture URL are optional and not checked.
 */
package io.taltelix.payload;

import javax.validation.constraints.Email;
import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class RegisterRequest {
    private String name;

    @NotBlank
    @Email
    private String email;

    @NotBlank
    private String password;

    private String lang;

    private Boolean darkMode;

    private ProfilePicture profilePicture;

    @Data
    public static class ProfilePicture {
        private String url;
    }
}
