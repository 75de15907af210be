package io.taltelix.payload.forms.list;

import lombok.Data;

/** Body of PUT /v1/forms/preferences/private-list-sort. */
@Data
public class UpdatePrivateFormsSortRequest {
	private String sort;
}
