/*
 * Lists the states of an import batch, from EMPTY and RUNNING to the finished or FAILED outcomes.
 */
package io.taltelix.model;

public enum ImportBatchStatus {
    EMPTY,
    RUNNING,
    DONE,
    DONE_WITH_ERRORS,
    FAILED
}
