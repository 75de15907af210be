/*
 * Lists five batch states, keeping DONE_WITH_ERRORS apart from DONE and FAILED.
 */
package io.taltelix.model.enums;

public enum ImportBatchStatus {
  EMPTY,
  RUNNING,
  DONE,
  DONE_WITH_ERRORS,
  FAILED
}
