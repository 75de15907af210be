/*
 * Pairs one page of template list items with the paging values that describe it.
 */
package io.taltelix.payload.templates;

import java.util.List;

public class TemplateListResponseDto {
  private PaginationDto pagination;
  private List<TemplateListItemDto> items;

  public PaginationDto getPagination() {
    return pagination;
  }

  public List<TemplateListItemDto> getItems() {
    return items;
  }

  public TemplateListResponseDto(PaginationDto pagination, List<TemplateListItemDto> items) {
    this.pagination = pagination;
    this.items = items;
  }

  /**
   * Paging values are stored as given. Limit and offset are ints, while total is a long so that
   * counts beyond the int range still fit. Nothing here ties the size of items to limit.
   */
  public static class PaginationDto {
    private int limit;
    private int offset;
    private long total;

    public int getLimit() {
      return limit;
    }

    public int getOffset() {
      return offset;
    }

    public long getTotal() {
      return total;
    }

    public PaginationDto(int limit, int offset, long total) {
      this.limit = limit;
      this.offset = offset;
      this.total = total;
    }
  }
}
