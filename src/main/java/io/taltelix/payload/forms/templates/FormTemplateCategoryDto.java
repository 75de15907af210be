/*
 * A form template category with id, slug, title, description and the position it sorts by. The
 * fields are set through the constructor and have no setters.
 */
package io.taltelix.payload.forms.templates;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class FormTemplateCategoryDto {

	private UUID id;
	private String slug;
	private String title;
	private String description;
	private int sortOrder;
}
