/*
 * Roles a user can hold within a single workspace.
 */
package io.taltelix.model.enums;

public enum WorkspaceRoleName {ROLE_OWNER, ROLE_PARTICIPANT, ROLE_GUEST, ROLE_ADMIN}
