/*
 * Read-only search-result view of a page, built from a Page through the two fromPage factories or
 * directly through the full constructor, which PageSearchRow also uses. The one-argument factory
 * reads the archive state from the page itself. The five-argument one accepts archive flags and a
 * time worked out elsewhere, such as inherited archiving. There are no setters, so values stay as
 * built.
 */
package io.taltelix.payload;

import io.taltelix.model.entity.Page;

import java.util.Collections;
import java.util.UUID;

public class PageSearchItemDto {
  private String id;
  private String reference;
  private String path;
  private String icon;
  private String title;
  private java.util.Date createdAt;
  private java.util.List<String> favorite;
  private java.util.Date updatedAt;
  private int order;
  private UUID parentId;
  private boolean isPublic;
  /**
   * Holds the page's has-children flag, not a duplication option.
   */
  private boolean includeChildren;
  private boolean archived;
  private boolean archivedExplicit;
  private boolean archivedInherited;
  private java.util.Date archivedAt;

  /**
   * Treats the page's own archived flag as explicit and never as inherited. An archived page gives
   * archived=true, archivedExplicit=true and archivedInherited=false.
   */
  public static PageSearchItemDto fromPage(Page page) {
    return fromPage(
        page,
        page.isArchived(),
        page.isArchived(),
        false,
        page.getArchivedAt()
    );
  }

  public static PageSearchItemDto fromPage(
      Page page,
      boolean archived,
      boolean archivedExplicit,
      boolean archivedInherited,
      java.util.Date archivedAt
  ) {
    // The page and its id must be non-null, or toString throws. A null favorite list becomes an
    // empty list, and a page without a parent yields a null parentId.
    return new PageSearchItemDto(
        page.getId().toString(),
        page.getReference(),
        page.getPath(),
        page.getIcon(),
        page.getTitle(),
        page.getCreatedAt(),
        page.getFavorite() == null ? Collections.emptyList() : page.getFavorite(),
        page.getUpdatedAt(),
        page.getOrder(),
        page.getParentPage() != null ? page.getParentPage().getId() : null,
        page.isPublic(),
        page.isHasChildren(),
        archived,
        archivedExplicit,
        archivedInherited,
        archivedAt
    );
  }

  public String getId() { return id; }
  public String getReference() { return reference; }
  public String getPath() { return path; }
  public String getIcon() { return icon; }
  public String getTitle() { return title; }
  public java.util.Date getCreatedAt() { return createdAt; }
  public java.util.List<String> getFavorite() { return favorite; }
  public java.util.Date getUpdatedAt() { return updatedAt; }
  public int getOrder() { return order; }
  public UUID getParentId() { return parentId; }
  public boolean isPublic() { return isPublic; }
  public boolean isIncludeChildren() { return includeChildren; }
  public boolean isArchived() { return archived; }
  public boolean isArchivedExplicit() { return archivedExplicit; }
  public boolean isArchivedInherited() { return archivedInherited; }
  public java.util.Date getArchivedAt() { return archivedAt; }

  public PageSearchItemDto(final String id, final String reference, final String path, final String icon, final String title, final java.util.Date createdAt, final java.util.List<String> favorite, final java.util.Date updatedAt, final int order, final UUID parentId, final boolean isPublic, final boolean includeChildren, final boolean archived, final boolean archivedExplicit, final boolean archivedInherited, final java.util.Date archivedAt) {
    this.id = id;
    this.reference = reference;
    this.path = path;
    this.icon = icon;
    this.title = title;
    this.createdAt = createdAt;
    this.favorite = favorite;
    this.updatedAt = updatedAt;
    this.order = order;
    this.parentId = parentId;
    this.isPublic = isPublic;
    this.includeChildren = includeChildren;
    this.archived = archived;
    this.archivedExplicit = archivedExplicit;
    this.archivedInherited = archivedInherited;
    this.archivedAt = archivedAt;
  }
}
