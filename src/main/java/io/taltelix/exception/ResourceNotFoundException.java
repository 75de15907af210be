/*
 * Unchecked exception whose message is built from its three arguments, for example "Page not found
 * with id : '42'".
 */
package io.taltelix.exception;

public class ResourceNotFoundException extends RuntimeException {

    public ResourceNotFoundException(String resourceName, String fieldName, Object fieldValue) {
        super(String.format("%s not found with %s : '%s'", resourceName, fieldName, fieldValue));
    }
}
