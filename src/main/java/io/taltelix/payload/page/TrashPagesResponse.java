/*
 * One page of trashed pages returned as JSON: a list of PageItem entries, each with its deletion
 * time and parent id, plus a Pagination block. All values are set through constructors and read
 * only through getters.
 */
package io.taltelix.payload.page;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class TrashPagesResponse {
    private Pagination pagination;
    private List<PageItem> pages;

    public Pagination getPagination() {
        return pagination;
    }

    public List<PageItem> getPages() {
        return pages;
    }

    public TrashPagesResponse(Pagination pagination, List<PageItem> pages) {
        this.pagination = pagination;
        this.pages = pages;
    }

    /**
     * Unlike PageSearchResponse.Pagination this carries both an offset and a page number along
     * with totalPages; the constructor stores all five as given and derives none from the others,
     * so the caller must keep them consistent.
     */
    public static class Pagination {
        private int offset;
        private int page;
        private int limit;
        private long total;
        private int totalPages;

        public int getOffset() {
            return offset;
        }

        public int getPage() {
            return page;
        }

        public int getLimit() {
            return limit;
        }

        public long getTotal() {
            return total;
        }

        public int getTotalPages() {
            return totalPages;
        }

        public Pagination(int offset, int page, int limit, long total, int totalPages) {
            this.offset = offset;
            this.page = page;
            this.limit = limit;
            this.total = total;
            this.totalPages = totalPages;
        }
    }

    /**
     * id is a String while parentId is a UUID; deletedAt is a java.util.Date, which Jackson writes
     * as epoch milliseconds by default unless the mapper is configured otherwise.
     */
    public static class PageItem {
        private String id;
        private String title;
        private String icon;
        private Date deletedAt;
        private UUID parentId;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getIcon() {
            return icon;
        }

        public Date getDeletedAt() {
            return deletedAt;
        }

        public UUID getParentId() {
            return parentId;
        }

        public PageItem(String id, String title, String icon, Date deletedAt, UUID parentId) {
            this.id = id;
            this.title = title;
            this.icon = icon;
            this.deletedAt = deletedAt;
            this.parentId = parentId;
        }
    }
}
