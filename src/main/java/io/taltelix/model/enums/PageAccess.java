/*
 * Access levels for a page, listed from NONE up to FULL.
 */
package io.taltelix.model.enums;

public enum PageAccess {NONE, VIEW, EDIT, FULL}
