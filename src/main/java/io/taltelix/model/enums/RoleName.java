/*
 * Account-wide roles, separate from the per-workspace roles in WorkspaceRoleName.
 */
package io.taltelix.model.enums;

public enum RoleName {ROLE_USER, ROLE_ADMIN}
