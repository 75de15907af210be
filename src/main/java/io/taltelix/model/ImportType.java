/*
 * Names the three document formats an import can be typed as.
 */
package io.taltelix.model;

public enum ImportType {
    HTML,
    PDF,
    DOCX
}
