/*
 * Unchecked exception that carries an HTTP status and a string code along with its message. Code
 * that catches it reads them through getStatus and getCode.
 */
package io.taltelix.exception;

import org.springframework.http.HttpStatus;

public class ApiOperationException extends RuntimeException {

    private final HttpStatus status;
    private final String code;

    public ApiOperationException(HttpStatus status, String message, String code) {
        super(message);
        this.status = status;
        this.code = code;
    }

    public HttpStatus getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }
}
