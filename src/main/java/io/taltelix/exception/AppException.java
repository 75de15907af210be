/*
 * Unchecked exception that carries only a message.
 */
package io.taltelix.exception;

public class AppException extends RuntimeException {

    public AppException(String message) {
        super(message);
    }
}
