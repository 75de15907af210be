/*
 * Whether a moved page takes its parent's permissions or keeps its own.
 */
package io.taltelix.model.enums;

public enum PagePermissionHandling {
  INHERIT_PARENT,
  KEEP_OVERRIDES
}
