/*
 * Four import source values, with AUTO listed beside three specific sources.
 */
package io.taltelix.model.enums;

public enum ImportSource {AUTO, CONFLUENCE, NOTION, GENERIC}
