/*
 * Mutable request body for instantiating a template, built with the no-arg constructor and filled
 * one field at a time through setters. The nested Overrides type groups the title, icon, cover
 * picture and page settings values, and it holds the CoverPicture and PageSettings types declared
 * alongside it. Every field, nested ones included, is a reference type, so a value never set stays
 * null and readers must handle that.
 */
package io.taltelix.payload.templates;

public class TemplateInstantiateRequestDto {
  private String workspaceId;
  private String parentId;
  /**
   * A boxed Boolean has three states: true, false, and null when the value was never set.
   */
  private Boolean instantiateChildren;
  private String lang;
  private Overrides overrides;

  public String getWorkspaceId() {
    return workspaceId;
  }

  public String getParentId() {
    return parentId;
  }

  public Boolean getInstantiateChildren() {
    return instantiateChildren;
  }

  public String getLang() {
    return lang;
  }

  public Overrides getOverrides() {
    return overrides;
  }

  public void setWorkspaceId(String workspaceId) {
    this.workspaceId = workspaceId;
  }

  public void setParentId(String parentId) {
    this.parentId = parentId;
  }

  public void setInstantiateChildren(Boolean instantiateChildren) {
    this.instantiateChildren = instantiateChildren;
  }

  public void setLang(String lang) {
    this.lang = lang;
  }

  public void setOverrides(Overrides overrides) {
    this.overrides = overrides;
  }

  /**
   * Any member of this group may be null, and so may the nested objects themselves, so reading a
   * page setting needs a null check at each level.
   */
  public static class Overrides {
    private String title;
    private String icon;
    private CoverPicture coverPicture;
    private PageSettings pageSettings;

    public String getTitle() {
      return title;
    }

    public String getIcon() {
      return icon;
    }

    public CoverPicture getCoverPicture() {
      return coverPicture;
    }

    public PageSettings getPageSettings() {
      return pageSettings;
    }

    public void setTitle(String title) {
      this.title = title;
    }

    public void setIcon(String icon) {
      this.icon = icon;
    }

    public void setCoverPicture(CoverPicture coverPicture) {
      this.coverPicture = coverPicture;
    }

    public void setPageSettings(PageSettings pageSettings) {
      this.pageSettings = pageSettings;
    }
  }

  public static class CoverPicture {
    private String url;
    /**
     * The position is a boxed Integer with no range check here, so any int value or null can be
     * set.
     */
    private Integer verticalPosition;

    public String getUrl() {
      return url;
    }

    public Integer getVerticalPosition() {
      return verticalPosition;
    }

    public void setUrl(String url) {
      this.url = url;
    }

    public void setVerticalPosition(Integer verticalPosition) {
      this.verticalPosition = verticalPosition;
    }
  }

  /**
   * Each flag is a boxed Boolean, so its null state is distinct from false. The font is a
   * free-form string and is not validated here.
   */
  public static class PageSettings {
    private String font;
    private Boolean smallText;
    private Boolean fullWidth;
    private Boolean lock;

    public String getFont() {
      return font;
    }

    public Boolean getSmallText() {
      return smallText;
    }

    public Boolean getFullWidth() {
      return fullWidth;
    }

    public Boolean getLock() {
      return lock;
    }

    public void setFont(String font) {
      this.font = font;
    }

    public void setSmallText(Boolean smallText) {
      this.smallText = smallText;
    }

    public void setFullWidth(Boolean fullWidth) {
      this.fullWidth = fullWidth;
    }

    public void setLock(Boolean lock) {
      this.lock = lock;
    }
  }
}
