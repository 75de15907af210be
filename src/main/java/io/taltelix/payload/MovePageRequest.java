/*
 * Request body for moving a page, carrying the target parent, position and permission handling.
 * Jackson fills it, and the parent field is tracked separately so that an explicit null can be
 * told apart from an absent field.
 */
package io.taltelix.payload;

import com.fasterxml.jackson.annotation.JsonSetter;

import io.taltelix.model.enums.PagePermissionHandling;

import java.util.UUID;

public class MovePageRequest {
  private UUID parentId;
  private boolean parentIdProvided;
  private Integer order;
  private PagePermissionHandling permissionHandling = PagePermissionHandling.INHERIT_PARENT;

  public UUID getParentId() { return parentId; }
  public boolean isParentIdProvided() { return parentIdProvided; }

  @JsonSetter("parentId")
  public void setParentId(String parentId) {
    // Valeur vide ou null : parentId à null ; tout appel marque le champ comme fourni
    this.parentIdProvided = true;
    // UUID.fromString throws IllegalArgumentException on a malformed id, so the request fails to
    // deserialize.
    this.parentId = (parentId == null || parentId.isBlank()) ? null : UUID.fromString(parentId);
  }

  public Integer getOrder() { return order; }
  public void setOrder(Integer order) { this.order = order; }

  public PagePermissionHandling getPermissionHandling() { return permissionHandling; }
  public void setPermissionHandling(PagePermissionHandling permissionHandling) {
    // A null sent by the client falls back to INHERIT_PARENT, the same as the field's default.
    this.permissionHandling = permissionHandling == null
        ? PagePermissionHandling.INHERIT_PARENT
        : permissionHandling;
  }
}
