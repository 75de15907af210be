/*
 * Declares four form access levels in the order NONE, VIEW, EDIT, FULL.
 */
package io.taltelix.model.enums;

public enum FormAccess {NONE, VIEW, EDIT, FULL}
