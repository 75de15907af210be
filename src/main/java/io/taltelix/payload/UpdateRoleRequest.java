/*
 * Request body that carries only the new role name as text.
 */
package io.taltelix.payload;

import lombok.Data;

@Data
public class UpdateRoleRequest {
    private String role;
}
