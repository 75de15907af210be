/*
 * Read-only holder for one page's listing data: the constructor takes all fifteen values in a
 * fixed positional order, and the getters return them unchanged. No setters exist, so the fields
 * keep whatever was passed in at construction.
 */
package io.taltelix.payload;

import io.taltelix.model.enums.PageAccess;

import java.util.Date;
import java.util.UUID;

public class SharedPageDto {
    private UUID pageId;
    private String title;
    private String icon;
    private UUID workspaceId;
    private UUID parentId;
    /**
     * The getter for this field is isPublic() rather than isIsPublic(), while hasChildren's getter
     * keeps the is-plus-field-name form.
     */
    private boolean isPublic;
    private boolean hasChildren;
    private String shortUrl;
    private String reference;
    private Date updatedAt;
    private boolean archived;
    private boolean archivedExplicit;
    private boolean archivedInherited;
    private Date archivedAt;
    /**
     * The role is typed as the PageAccess enum here, whereas TreeNodeDto stores role as a String.
     */
    private PageAccess role;

    /**
     * Arguments are stored as given, without null or consistency checks across the three archived
     * flags. Callers must keep this exact order: workspaceId and parentId are both UUIDs, and
     * several booleans sit side by side, so swapped arguments still compile.
     */
    public SharedPageDto(UUID pageId, String title, String icon, UUID workspaceId, UUID parentId, boolean isPublic,
            boolean hasChildren, String shortUrl, String reference, Date updatedAt, boolean archived,
            boolean archivedExplicit, boolean archivedInherited, Date archivedAt, PageAccess role) {
        this.pageId = pageId;
        this.title = title;
        this.icon = icon;
        this.workspaceId = workspaceId;
        this.parentId = parentId;
        this.isPublic = isPublic;
        this.hasChildren = hasChildren;
        this.shortUrl = shortUrl;
        this.reference = reference;
        this.updatedAt = updatedAt;
        this.archived = archived;
        this.archivedExplicit = archivedExplicit;
        this.archivedInherited = archivedInherited;
        this.archivedAt = archivedAt;
        this.role = role;
    }

    public UUID getPageId() {
        return pageId;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public UUID getWorkspaceId() {
        return workspaceId;
    }

    public UUID getParentId() {
        return parentId;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public boolean isHasChildren() {
        return hasChildren;
    }

    public String getShortUrl() {
        return shortUrl;
    }

    public String getReference() {
        return reference;
    }

    /**
     * This returns the stored Date object itself, not a copy, so a caller that mutates it changes
     * this DTO too.
     */
    public Date getUpdatedAt() {
        return updatedAt;
    }

    public boolean isArchived() {
        return archived;
    }

    public boolean isArchivedExplicit() {
        return archivedExplicit;
    }

    public boolean isArchivedInherited() {
        return archivedInherited;
    }

    /**
     * Like getUpdatedAt, this hands out the same mutable Date reference and may return null if
     * null was passed in.
     */
    public Date getArchivedAt() {
        return archivedAt;
    }

    public PageAccess getRole() {
        return role;
    }
}
