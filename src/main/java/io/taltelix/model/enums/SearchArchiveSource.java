/*
 * Two source kinds for archive search: workspace or shared.
 */
package io.taltelix.model.enums;

public enum SearchArchiveSource {WORKSPACE, SHARED}
