/*
 * Result of instantiating a template. It holds the page id, the source template's id and slug, the
 * creation time as a string, and both a count and a list of the created page ids, all set once
 * through the constructor.
 */
package io.taltelix.payload.templates;

import java.util.UUID;

public class TemplateInstantiateResponseDto {
  private UUID pageId;
  private UUID templateId;
  private String templateSlug;
  private String createdAt;
  /**
   * The count is a primitive int set on its own, and the constructor does not check that it
   * matches the size of createdPageIds.
   */
  private int createdCount;
  private java.util.List<UUID> createdPageIds;

  public UUID getPageId() {
    return pageId;
  }

  public UUID getTemplateId() {
    return templateId;
  }

  public String getTemplateSlug() {
    return templateSlug;
  }

  public String getCreatedAt() {
    return createdAt;
  }

  public int getCreatedCount() {
    return createdCount;
  }

  public java.util.List<UUID> getCreatedPageIds() {
    return createdPageIds;
  }

  public TemplateInstantiateResponseDto(UUID pageId, UUID templateId, String templateSlug,
                                        String createdAt, int createdCount,
                                        java.util.List<UUID> createdPageIds) {
    this.pageId = pageId;
    this.templateId = templateId;
    this.templateSlug = templateSlug;
    this.createdAt = createdAt;
    this.createdCount = createdCount;
    this.createdPageIds = createdPageIds;
  }
}
