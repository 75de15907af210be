/*
 * One submitted form row: submission id, submission time as text, answers keyed by string, and who
 * submitted it.
 */
package io.taltelix.payload.forms.results;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class FormSubmissionRowDto {
	private String submitId;
	private String submittedAt;
	private Map<String, Object> data;
	private FormSubmittedByDto submittedBy;
}
