/*
 * Plain error payload holding a success flag, a message and a short error code string.
 */
package io.taltelix.payload;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ApiErrorResponse {
    private boolean success;
    private String message;
    private String code;
}
