/*
 * Unchecked exception that carries a code string alongside its message and cause.
 */
package io.taltelix.service.migration;

import lombok.Getter;

@Getter
public class ImportValidationException extends RuntimeException {

    private final String code;

    public ImportValidationException(String message, String code, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
}
