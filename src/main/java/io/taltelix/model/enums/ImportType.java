/*
 * Three import file formats: HTML, PDF and DOCX, with no extra data.
 */
package io.taltelix.model.enums;

public enum ImportType {HTML, PDF, DOCX}
