/*
 * Lists the two role names, user and admin, each with a ROLE_ prefix.
 */
package io.taltelix.model;

public enum RoleName {
  ROLE_USER,
  ROLE_ADMIN
}
