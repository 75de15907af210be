/*
 * One page of search results returned as JSON, pairing the matched PageSearchItemDto list with a
 * Pagination block, both fixed at construction.
 */
package io.taltelix.payload.page;

import io.taltelix.payload.PageSearchItemDto;

import java.util.List;

public class PageSearchResponse {
    private Pagination pagination;
    private List<PageSearchItemDto> pages;

    public Pagination getPagination() {
        return pagination;
    }

    public List<PageSearchItemDto> getPages() {
        return pages;
    }

    public PageSearchResponse(Pagination pagination, List<PageSearchItemDto> pages) {
        this.pagination = pagination;
        this.pages = pages;
    }

    /**
     * Stores the three counts exactly as passed, with no check that offset or limit fit within
     * total; total is a long while limit and offset are ints.
     */
    public static class Pagination {
        private long total;
        private int limit;
        private int offset;

        public long getTotal() {
            return total;
        }

        public int getLimit() {
            return limit;
        }

        public int getOffset() {
            return offset;
        }

        public Pagination(long total, int limit, int offset) {
            this.total = total;
            this.limit = limit;
            this.offset = offset;
        }
    }
}
