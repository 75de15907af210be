/*
 * Turns a Page entity into a flat response object. Scalar fields are copied as they are. Cover url
 * and vertical position are grouped into a CoverPicture record, and font, small text, full width
 * and lock are grouped into a PageSettings record. The parent and workspace relations are reduced
 * to their ids.
 */
package io.taltelix.controller;

import io.taltelix.model.entity.Page;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;

/** Holds the page document that the public page endpoint returns; this class serves no route. */
public class PageController {

    @Getter
    public static class PageResponse {
        private final UUID id;
        private final String title;
        private final String icon;
        private final CoverPicture coverPicture;
        private final Map<String, Object> content;
        private final PageSettings pageSettings;
        private final String reference;
        private final String path;
        private final String shortUrl;
        private final List<String> favorite;
        private final boolean isPublic;
        private final boolean hasChildren;
        private final boolean iscrypted;
        private final int order;
        private final UUID parentId;
        private final UUID workspaceId;
        private final Date createdAt;
        private final Date updatedAt;

        /**
         * Reads every value once, at construction. The final fields then keep the state of the
         * page at that moment.
         */
        public PageResponse(Page page) {
            this.id = page.getId();
            this.title = page.getTitle();
            this.icon = page.getIcon();
            // A CoverPicture is always created, even when both url and position are null, so the
            // response always has a coverPicture object.
            this.coverPicture = new CoverPicture(page.getCoverPictureUrl(), page.getVerticalPosition());
            this.content = page.getContent();
            // The four display flags are bundled so the client gets them as one nested settings
            // object.
            this.pageSettings = new PageSettings(page.getFont(), page.isSmallText(), page.isFullWidth(), page.isLock());
            this.reference = page.getReference();
            this.path = page.getPath();
            this.shortUrl = page.getShortUrl();
            this.favorite = page.getFavorite();
            this.isPublic = page.isPublic();
            this.hasChildren = page.isHasChildren();
            this.iscrypted = page.isIscrypted();
            this.order = page.getOrder();
            // A page with no parent gets parentId null. Only the id is taken, so the parent page
            // itself is not placed in the response.
            this.parentId = page.getParentPage() != null ? page.getParentPage().getId() : null;
            // A page with no workspace likewise yields workspaceId null.
            this.workspaceId = page.getWorkspace() != null ? page.getWorkspace().getId() : null;
            this.createdAt = page.getCreatedAt();
            this.updatedAt = page.getUpdatedAt();
        }
    }

    public record CoverPicture(String url, Integer verticalPosition) {
    }

    public record PageSettings(String font, boolean smallText, boolean fullWidth, boolean lock) {
    }
}
