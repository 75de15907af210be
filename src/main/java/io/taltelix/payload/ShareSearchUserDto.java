/*
 * A user entry with id, name, email, profile picture URL and role name, with Lombok accessors and
 * an all-arguments constructor.
 */
package io.taltelix.payload;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ShareSearchUserDto {
    private Long id;
    private String name;
    private String email;
    private String profilePictureUrl;
    private String role;
}
