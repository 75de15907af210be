/*
 * Unchecked exception whose message ApiExceptionHandler returns with status 401.
 */
package io.taltelix.exception;

public class TokenExpiredException extends RuntimeException {

    public TokenExpiredException(String message) {
        super(message);
    }
}
