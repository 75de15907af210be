/*
 * Unchecked exception that carries only a message, with no cause or error code.
 */
package io.taltelix.exception;

public class BadRequestException extends RuntimeException {

    public BadRequestException(String message) {
        super(message);
    }
}
