/*
 * Carries a success flag and a message, with Lombok accessors, equality and both constructors.
 */
package io.taltelix.payload;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ApiResponse {
    private Boolean success;
    private String message;
}
