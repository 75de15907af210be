package io.taltelix.payload.forms.results;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The signed-in user who sent a submission. */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class FormSubmittedByDto {
	private Long userId;
	private String name;
	private String email;
	private String avatarUrl;
}
