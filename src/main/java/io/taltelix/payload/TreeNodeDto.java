/*
 * Recursive page-tree node that holds listing fields plus child nodes of the same type. Lombok
 * supplies accessors and an all-args constructor in declared field order.
 */
package io.taltelix.payload;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import java.util.Date;
import java.util.List;
import java.util.UUID;

@AllArgsConstructor
@Getter
@Setter
public class TreeNodeDto {
    private UUID pageId;
    private String title;
    private String icon;
    private UUID workspaceId;
    private UUID parentId;
    private boolean isPublic;
    private boolean hasChildren;
    private String shortUrl;
    private String reference;
    private Date updatedAt;
    private boolean archived;
    private boolean archivedExplicit;
    private boolean archivedInherited;
    private Date archivedAt;
    private String role;

    /**
     * hasChildren is set independently rather than computed from this list, which may be null or
     * empty.
     */
    private List<TreeNodeDto> children;
}
