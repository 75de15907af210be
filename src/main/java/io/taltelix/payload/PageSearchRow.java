/*
 * Flat record of one search row's columns, converted into the response shape by toDto.
 */
package io.taltelix.payload;

import java.util.List;
import java.util.UUID;

public record PageSearchRow(
    UUID id,
    String reference,
    String path,
    String icon,
    String title,
    java.util.Date createdAt,
    java.util.Date updatedAt,
    int order,
    UUID parentId,
    boolean isPublic,
    boolean hasChildren,
    boolean archived,
    boolean archivedExplicit,
    boolean archivedInherited,
    java.util.Date archivedAt
) {
  /**
   * Supplies an empty favorite list because the row carries none. A null id makes toString throw,
   * so id must be set.
   */
  public PageSearchItemDto toDto() {
    return new PageSearchItemDto(
        id.toString(),
        reference,
        path,
        icon,
        title,
        createdAt,
        List.of(),
        updatedAt,
        order,
        parentId,
        isPublic,
        hasChildren,
        archived,
        archivedExplicit,
        archivedInherited,
        archivedAt
    );
  }
}
