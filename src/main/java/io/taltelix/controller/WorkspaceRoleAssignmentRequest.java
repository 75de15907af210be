/*
 * Holds a user id and a WorkspaceRoleName. With only the implicit constructor, both fields start
 * as null and are filled through the setters.
 */
package io.taltelix.controller;

import io.taltelix.model.enums.WorkspaceRoleName;

class WorkspaceRoleAssignmentRequest {
    private Long userId;
    private WorkspaceRoleName role;

    // getters y setters
	public Long getUserId() {
		return userId;
	}

	public WorkspaceRoleName getRole() {
		return role;
	}

	public void setUserId(final Long userId) {
		this.userId = userId;
	}

	public void setRole(final WorkspaceRoleName role) {
		this.role = role;
	}

}
