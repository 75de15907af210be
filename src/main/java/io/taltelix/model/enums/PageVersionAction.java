/*
 * Kinds of action that can be recorded against a page version.
 */
package io.taltelix.model.enums;

public enum PageVersionAction {
  SAVE,
  ARCHIVE,
  ARCHIVE_CASCADE,
  UNARCHIVE,
  UNARCHIVE_CASCADE,
  RESTORE,
  COPY,
  SYSTEM
}
