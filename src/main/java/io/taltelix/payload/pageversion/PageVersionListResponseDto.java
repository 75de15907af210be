/*
 * Holds one slice of a page's versions, together with the total count and the offset and limit
 * that selected the slice.
 */
package io.taltelix.payload.pageversion;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.List;

/**
 * A page of versions (GET /v1/pages/{pageId}/versions).
 */
@Data
@AllArgsConstructor
public class PageVersionListResponseDto {
    private List<PageVersionListItemDto> items;
    private long total;
    private int offset;
    private int limit;
}
