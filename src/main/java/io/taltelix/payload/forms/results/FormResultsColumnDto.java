package io.taltelix.payload.forms.results;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One results column: a form control; {@code stepId} is the control id, the key in the submitted data. */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class FormResultsColumnDto {
	private String stepId;
	private String title;
	private String type;
	private boolean deleted;
	private int order;
}
