/*
 * List-row view of a template, set entirely through the constructor and read back through getters.
 * It nests CategoryRefDto, a small id, slug and title reference that the detail type also reuses.
 * It carries both a plain card image URL string and a structured TemplateCardImageDto, and neither
 * is derived from the other here.
 */
package io.taltelix.payload.templates;

import java.util.UUID;

public class TemplateListItemDto {
  private UUID id;
  private String slug;
  private CategoryRefDto category;
  private String title;
  private String summary;
  private String cardImageUrl;
  private TemplateCardImageDto cardImage;
  /**
   * The field is named isFeatured and its getter is isFeatured(), so under the JavaBeans
   * convention the property reads as featured, not isFeatured.
   */
  private boolean isFeatured;

  public UUID getId() {
    return id;
  }

  public String getSlug() {
    return slug;
  }

  public CategoryRefDto getCategory() {
    return category;
  }

  public String getTitle() {
    return title;
  }

  public String getSummary() {
    return summary;
  }

  public String getCardImageUrl() {
    return cardImageUrl;
  }

  public TemplateCardImageDto getCardImage() {
    return cardImage;
  }

  public boolean isFeatured() {
    return isFeatured;
  }

  public TemplateListItemDto(
      UUID id,
      String slug,
      CategoryRefDto category,
      String title,
      String summary,
      String cardImageUrl,
      TemplateCardImageDto cardImage,
      boolean isFeatured) {
    this.id = id;
    this.slug = slug;
    this.category = category;
    this.title = title;
    this.summary = summary;
    this.cardImageUrl = cardImageUrl;
    this.cardImage = cardImage;
    this.isFeatured = isFeatured;
  }

  /**
   * A minimal category reference whose three values are all set by its constructor.
   */
  public static class CategoryRefDto {
    private UUID id;
    private String slug;
    private String title;

    public UUID getId() {
      return id;
    }

    public String getSlug() {
      return slug;
    }

    public String getTitle() {
      return title;
    }

    public CategoryRefDto(UUID id, String slug, String title) {
      this.id = id;
      this.slug = slug;
      this.title = title;
    }
  }
}
