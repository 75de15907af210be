/*
 * Holds one version's listing data as a Lombok bean with generated accessors, equality, toString
 * and a constructor taking every field.
 */
package io.taltelix.payload.pageversion;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.Date;
import java.util.UUID;

/**
 * バージョン一覧の1要素
 */
@Data
@AllArgsConstructor
public class PageVersionListItemDto {
    /**
     * The generated constructor takes its arguments in this field order, so reordering or
     * inserting fields shifts callers' positional arguments.
     */
    private UUID id;
    private int versionNo;
    private Date createdAt;
    private Long createdBy;
    private String createdByName;
    private String createdByAvatarUrl;
    private int contentBytes;
    private int snapshotBytes;
    private String comment;
    private String label;
    private String actionType;
    private UUID sourceVersionId;
}
