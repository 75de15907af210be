/*
 * Enumerates the two application modules, PAGES and FORMS, as fixed constants.
 */
package io.taltelix.security.module;

public enum Module { PAGES, FORMS }
