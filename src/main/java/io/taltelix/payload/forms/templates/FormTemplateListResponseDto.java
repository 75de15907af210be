/*
 * One page of form templates: the items plus limit, offset and total count. All are set once
 * through constructors and exposed through getters only.
 */
package io.taltelix.payload.forms.templates;

import lombok.AllArgsConstructor;

import java.util.List;

@AllArgsConstructor
public class FormTemplateListResponseDto {

	private PaginationDto pagination;
	private List<FormTemplateListItemDto> items;

	public PaginationDto getPagination() {
		return pagination;
	}

	public List<FormTemplateListItemDto> getItems() {
		return items;
	}

	@AllArgsConstructor
	public static class PaginationDto {

		private int limit;
		private int offset;
		/**
		 * A long, unlike the int limit and offset, so the count can exceed Integer.MAX_VALUE.
		 */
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
	}
}
