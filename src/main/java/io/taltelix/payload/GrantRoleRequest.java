/*
 * Request body naming a user by id and the role to grant, given as text.
 */
package io.taltelix.payload;

import lombok.Data;

@Data
public class GrantRoleRequest {
    private Long userId;
    private String role;
}
