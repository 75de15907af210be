/*
 * Immutable response with one page of overview forms, pagination as loose key-value entries, and
 * the sort mode actually applied.
 */
package io.taltelix.payload.forms.overview;

import io.taltelix.model.enums.OverviewFormsSortMode;
import lombok.Value;

import java.util.List;
import java.util.Map;

@Value
public class OverviewFormsListResponseDto {
	List<OverviewFormDto> forms;
	Map<String, Object> pagination;
	OverviewFormsSortMode appliedSort;
}
