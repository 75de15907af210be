/*
 * Lists five states of a single import job, PENDING through CANCELLED.
 */
package io.taltelix.model.enums;

public enum ImportJobStatus {
  PENDING,
  RUNNING,
  DONE,
  FAILED,
  CANCELLED
}
