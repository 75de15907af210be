/*
 * Unchecked exception for actions on an archived page; ApiExceptionHandler maps it to 409.
 */
package io.taltelix.exception;

public class ArchivedPageOperationException extends RuntimeException {

    public ArchivedPageOperationException() {
        super("Page is archived");
    }

    public ArchivedPageOperationException(String message) {
        super(message);
    }
}
