/*
 * Wraps a list of template categories in a single items field and keeps the list reference exactly
 * as passed in.
 */
package io.taltelix.payload.templates;

import java.util.List;

public class TemplateCategoryListResponseDto {
  private List<TemplateCategoryDto> items;

  public List<TemplateCategoryDto> getItems() {
    return items;
  }

  public TemplateCategoryListResponseDto(List<TemplateCategoryDto> items) {
    this.items = items;
  }
}
