/*
 * Enumerates two answer block kinds: text cards and a chart.
 */
package io.taltelix.model.enums;

public enum AnswerBlockType {
  TEXT_CARDS,
  CHART
}
