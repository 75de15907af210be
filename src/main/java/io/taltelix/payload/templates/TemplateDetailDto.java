/*
 * Carries one template's full detail: its identity and slug, a category reference reused from the
 * list item type, display text, rendered preview HTML and a default payload map. All values come
 * in through the constructor and are read back through getters.
 */
package io.taltelix.payload.templates;

import java.util.Map;
import java.util.UUID;

public class TemplateDetailDto {
  private UUID id;
  private String slug;
  private TemplateListItemDto.CategoryRefDto category;
  private String title;
  private String summary;
  private String previewHtml;
  /**
   * The payload is an open-ended String-to-Object map, so nothing here checks its shape, and the
   * map reference is stored as given.
   */
  private Map<String, Object> defaultPayload;

  public UUID getId() {
    return id;
  }

  public String getSlug() {
    return slug;
  }

  public TemplateListItemDto.CategoryRefDto getCategory() {
    return category;
  }

  public String getTitle() {
    return title;
  }

  public String getSummary() {
    return summary;
  }

  public String getPreviewHtml() {
    return previewHtml;
  }

  public Map<String, Object> getDefaultPayload() {
    return defaultPayload;
  }

  public TemplateDetailDto(
      UUID id,
      String slug,
      TemplateListItemDto.CategoryRefDto category,
      String title,
      String summary,
      String previewHtml,
      Map<String, Object> defaultPayload) {
    this.id = id;
    this.slug = slug;
    this.category = category;
    this.title = title;
    this.summary = summary;
    this.previewHtml = previewHtml;
    this.defaultPayload = defaultPayload;
  }
}
