/*
 * Names where imported content comes from, with AUTO and GENERIC beside two named sources.
 */
package io.taltelix.model;

public enum ImportSource {
    AUTO,
    CONFLUENCE,
    NOTION,
    GENERIC
}
