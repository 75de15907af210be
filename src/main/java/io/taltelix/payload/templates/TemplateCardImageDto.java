/*
 * Holds one template card image: the constructor sets every field at once and only getters are
 * exposed.
 */
package io.taltelix.payload.templates;

public class TemplateCardImageDto {
  private String src;
  private String src2x;
  private String placeholderUrl;
  /**
   * Width and height are boxed Integer values, so either one can be null.
   */
  private Integer width;
  private Integer height;
  private String contentType;

  public String getSrc() {
    return src;
  }

  public String getSrc2x() {
    return src2x;
  }

  public String getPlaceholderUrl() {
    return placeholderUrl;
  }

  public Integer getWidth() {
    return width;
  }

  public Integer getHeight() {
    return height;
  }

  public String getContentType() {
    return contentType;
  }

  public TemplateCardImageDto(String src, String src2x, String placeholderUrl, Integer width,
      Integer height, String contentType) {
    this.src = src;
    this.src2x = src2x;
    this.placeholderUrl = placeholderUrl;
    this.width = width;
    this.height = height;
    this.contentType = contentType;
  }
}
