package io.taltelix.payload.forms.list;

import io.taltelix.model.entity.Form;
import io.taltelix.model.enums.FormSortMode;
import lombok.Value;

import java.util.List;
import java.util.Map;

/**
 * Paginated private forms together with the sort mode that was applied.
 */
@Value
public class PrivateFormsListResponseDto {
	List<Form> forms;
	Map<String, Object> pagination;
	FormSortMode appliedSort;
}
