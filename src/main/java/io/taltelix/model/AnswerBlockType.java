/*
 * Lists the two kinds of answer block: text cards or a chart.
 */
package io.taltelix.model;

public enum AnswerBlockType {
    TEXT_CARDS,
    CHART
}
