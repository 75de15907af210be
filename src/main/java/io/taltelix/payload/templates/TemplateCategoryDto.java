/*
 * Read-only category view with id, slug, sort order, and plain-string title and description.
 */
package io.taltelix.payload.templates;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class TemplateCategoryDto {
  private UUID id;
  private String slug;
  private String title;
  private String description;
  private int sortOrder;
}
