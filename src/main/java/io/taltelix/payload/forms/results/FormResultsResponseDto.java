package io.taltelix.payload.forms.results;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/** Results table of a form: control columns and one row per submission (newest first). */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class FormResultsResponseDto {
	private List<FormResultsColumnDto> columns;
	private List<FormSubmissionRowDto> rows;
}
