/*
 * Mutable bean holding an email and a workspace role for an invitation, with neither value checked
 * here.
 */
package io.taltelix.payload;

import io.taltelix.model.enums.WorkspaceRoleName;

public class InvitationRequest {
  private String email;
  private WorkspaceRoleName role;

  public String getEmail() {
    return this.email;
  }

  public void setEmail(final String email) {
    this.email = email;
  }

  public WorkspaceRoleName getRole() {
    return this.role;
  }

  public void setRole(final WorkspaceRoleName role) {
    this.role = role;
  }
}
