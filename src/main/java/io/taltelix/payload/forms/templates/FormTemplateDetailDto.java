/*
 * Read-only detail view of one form template that reuses the list item's category reference and
 * adds map-shaped preview configuration and default payload.
 */
package io.taltelix.payload.forms.templates;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.Map;
import java.util.UUID;

@AllArgsConstructor
@Getter
public class FormTemplateDetailDto {

	private UUID id;
	private String slug;
	private FormTemplateListItemDto.CategoryRefDto category;
	private String title;
	private String summary;
	private String cardImageUrl;
	/**
	 * Lombok keeps the getter for this boolean field as isFeatured(), without adding a second
	 * prefix.
	 */
	private boolean isFeatured;
	private Map<String, Object> previewUiConfig;
	private Map<String, Object> defaultPayload;

}
