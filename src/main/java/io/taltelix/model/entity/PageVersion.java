/*
 * Maps one row of page_versions: a numbered snapshot of a page's display settings, flags and JSON
 * content. Each row is tied to its owning Page and, optionally, to another PageVersion it came
 * from. Every field is read and written through a getter and setter with no checks, so callers
 * must fill each non-null column before Hibernate flushes the row. No equals or hashCode is
 * defined, so two instances are equal only when they are the same object.
 */
package io.taltelix.model.entity;

import io.taltelix.model.enums.PageVersionAction;
import io.taltelix.persistence.hibernate.JsonStringType;

import java.util.Date;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;
import org.hibernate.annotations.Type;
import org.hibernate.annotations.TypeDef;

@Entity
@Table(name = "page_versions")
@TypeDef(name = "json", typeClass = JsonStringType.class)
public class PageVersion {

    /**
     * Filled by Hibernate's UUID generator on persist, so a new instance has a null id until then;
     * updatable = false keeps the column out of UPDATE statements once written.
     */
    @Id
    @GenericGenerator(name = "UUID", strategy = "org.hibernate.id.UUIDGenerator")
    @GeneratedValue(generator = "UUID")
    @Column(nullable = false, updatable = false)
    private java.util.UUID id;

    /**
     * Required owner, loaded lazily; the OnDelete cascade places the delete on the database
     * foreign key, so removing a page row removes its versions without Hibernate loading them.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "page_id", nullable = false)
    @OnDelete(action = OnDeleteAction.CASCADE)
    private Page page;

    /**
     * Primitive, so an unset version number is stored as 0; nothing in this class keeps it unique
     * or increasing per page.
     */
    @Column(name = "version_no", nullable = false)
    private int versionNo;

    /**
     * Stored by constant name in up to 32 characters, so renaming a PageVersionAction constant
     * leaves existing rows unreadable; new instances start as SAVE.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "action_type", nullable = false, length = 32)
    private PageVersionAction actionType = PageVersionAction.SAVE;

    /**
     * Optional link to another row of this same table, null when the version has no source; unlike
     * page, it declares no OnDelete action.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "source_version_id")
    private PageVersion sourceVersion;

    /**
     * Non-null, but it has no default and no lifecycle hook, so the caller must set it before
     * persisting.
     */
    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    /**
     * User reference kept as a raw id rather than a mapped association; it may be null.
     */
    @Column(name = "created_by")
    private Long createdBy;

    @Column(name = "comment")
    private String comment;

    @Column(name = "label")
    private String label;

    @Column(name = "title")
    private String title;

    @Column(name = "icon")
    private String icon;

    @Column(name = "cover_picture_url")
    private String coverPictureUrl;

    /**
     * Boxed so that an unset position can be stored as null, distinct from 0.
     */
    @Column(name = "vertical_position")
    private Integer verticalPosition;

    /**
     * Serialized through the json type registered on the class into a jsonb column, which ties
     * this mapping to a database with that column type; null is not allowed.
     */
    @Type(type = "json")
    @Column(name = "content", columnDefinition = "jsonb", nullable = false)
    private Map<String, Object> content;

    /**
     * Byte counts are primitives, so they are 0 when unset; this class does not compute them from
     * content.
     */
    @Column(name = "content_bytes", nullable = false)
    private int contentBytes;

    @Column(name = "snapshot_bytes", nullable = false)
    private int snapshotBytes;

    /**
     * Required and limited to 64 characters; the caller supplies it, since nothing here derives it
     * from content.
     */
    @Column(name = "checksum", nullable = false, length = 64)
    private String checksum;

    @Column(name = "path")
    private String path;

    @Column(name = "font")
    private String font;

    /**
     * The boolean flags are primitives on non-null columns, so each starts as false and can never
     * be stored as null.
     */
    @Column(name = "small_text", nullable = false)
    private boolean smallText;

    @Column(name = "full_width", nullable = false)
    private boolean fullWidth;

    @Column(name = "lock", nullable = false)
    private boolean lock;

    @Column(name = "is_public", nullable = false)
    private boolean isPublic;

    @Column(name = "has_children", nullable = false)
    private boolean hasChildren;

    @Column(name = "is_crypted", nullable = false)
    private boolean isCrypted;

    @Column(name = "is_deleted", nullable = false)
    private boolean isDeleted;

    /**
     * Set by the caller alongside isDeleted; nothing in this class keeps the three deletion fields
     * consistent with each other.
     */
    @Column(name = "deleted_at")
    private Date deletedAt;

    @Column(name = "deleted_by")
    private Long deletedBy;

    public java.util.UUID getId() {
        return id;
    }

    public Page getPage() {
        return page;
    }

    public int getVersionNo() {
        return versionNo;
    }

    public PageVersionAction getActionType() {
        return actionType;
    }

    public PageVersion getSourceVersion() {
        return sourceVersion;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public String getComment() {
        return comment;
    }

    public String getLabel() {
        return label;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public String getCoverPictureUrl() {
        return coverPictureUrl;
    }

    public Integer getVerticalPosition() {
        return verticalPosition;
    }

    /**
     * Returns the held map itself, so changes made through it change this entity's content.
     */
    public Map<String, Object> getContent() {
        return content;
    }

    public int getContentBytes() {
        return contentBytes;
    }

    public int getSnapshotBytes() {
        return snapshotBytes;
    }

    public String getChecksum() {
        return checksum;
    }

    public String getPath() {
        return path;
    }

    public String getFont() {
        return font;
    }

    public boolean isSmallText() {
        return smallText;
    }

    public boolean isFullWidth() {
        return fullWidth;
    }

    public boolean isLock() {
        return lock;
    }

    /**
     * Together with setPublic this forms the bean property public even though the field is
     * isPublic; isCrypted and isDeleted follow the same pattern.
     */
    public boolean isPublic() {
        return isPublic;
    }

    public boolean isHasChildren() {
        return hasChildren;
    }

    public boolean isCrypted() {
        return isCrypted;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public Date getDeletedAt() {
        return deletedAt;
    }

    public Long getDeletedBy() {
        return deletedBy;
    }

    public void setId(final java.util.UUID id) {
        this.id = id;
    }

    public void setPage(final Page page) {
        this.page = page;
    }

    public void setVersionNo(final int versionNo) {
        this.versionNo = versionNo;
    }

    public void setActionType(final PageVersionAction actionType) {
        this.actionType = actionType;
    }

    public void setSourceVersion(final PageVersion sourceVersion) {
        this.sourceVersion = sourceVersion;
    }

    public void setCreatedAt(final Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setCreatedBy(final Long createdBy) {
        this.createdBy = createdBy;
    }

    public void setComment(final String comment) {
        this.comment = comment;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public void setIcon(final String icon) {
        this.icon = icon;
    }

    public void setCoverPictureUrl(final String coverPictureUrl) {
        this.coverPictureUrl = coverPictureUrl;
    }

    public void setVerticalPosition(final Integer verticalPosition) {
        this.verticalPosition = verticalPosition;
    }

    public void setContent(final Map<String, Object> content) {
        this.content = content;
    }

    public void setContentBytes(final int contentBytes) {
        this.contentBytes = contentBytes;
    }

    public void setSnapshotBytes(final int snapshotBytes) {
        this.snapshotBytes = snapshotBytes;
    }

    public void setChecksum(final String checksum) {
        this.checksum = checksum;
    }

    public void setPath(final String path) {
        this.path = path;
    }

    public void setFont(final String font) {
        this.font = font;
    }

    public void setSmallText(final boolean smallText) {
        this.smallText = smallText;
    }

    public void setFullWidth(final boolean fullWidth) {
        this.fullWidth = fullWidth;
    }

    public void setLock(final boolean lock) {
        this.lock = lock;
    }

    public void setPublic(final boolean isPublic) {
        this.isPublic = isPublic;
    }

    public void setHasChildren(final boolean hasChildren) {
        this.hasChildren = hasChildren;
    }

    public void setCrypted(final boolean isCrypted) {
        this.isCrypted = isCrypted;
    }

    public void setDeleted(final boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public void setDeletedAt(final Date deletedAt) {
        this.deletedAt = deletedAt;
    }

    public void setDeletedBy(final Long deletedBy) {
        this.deletedBy = deletedBy;
    }
}
