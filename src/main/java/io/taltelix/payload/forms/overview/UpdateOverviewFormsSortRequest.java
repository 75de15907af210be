package io.taltelix.payload.forms.overview;

import lombok.Data;

/** Body of PUT /v1/forms/preferences/overview-sort. */
@Data
public class UpdateOverviewFormsSortRequest {
	private String sort;
}
