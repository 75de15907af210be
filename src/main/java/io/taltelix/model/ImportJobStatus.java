/*
 * Lists the lifecycle states of an import job, including cancellation.
 */
package io.taltelix.model;

public enum ImportJobStatus {
    PENDING,
    RUNNING,
    DONE,
    FAILED,
    CANCELLED
}
