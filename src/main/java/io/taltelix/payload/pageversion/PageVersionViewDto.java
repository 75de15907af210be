/*
 * Flat copy of a page's state at one version: the version number, author and time, the page's
 * display fields and flags, its content map and byte sizes, and version metadata such as comment,
 * label, action type, source version and checksum.
 */
package io.taltelix.payload.pageversion;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * One page version with its full snapshot (GET /v1/pages/{pageId}/versions/{versionId}).
 */
@Data
@AllArgsConstructor
public class PageVersionViewDto {
    private UUID id;
    private int versionNo;
    private Date createdAt;
    private Long createdBy;
    private String title;
    private String icon;
    private String coverPictureUrl;
    private Integer verticalPosition;
    private Map<String, Object> content;
    private int contentBytes;
    private int snapshotBytes;
    private String path;
    private String font;
    private boolean smallText;
    private boolean fullWidth;
    private boolean lock;
    private boolean isPublic;
    private boolean hasChildren;
    private boolean isCrypted;
    private String comment;
    private String label;
    private String actionType;
    private UUID sourceVersionId;
    private String checksum;
}
