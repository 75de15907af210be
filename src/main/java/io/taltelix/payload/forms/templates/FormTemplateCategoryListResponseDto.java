/*
 * Wraps a list of form template categories and exposes it through a getter only, with no setter.
 */
package io.taltelix.payload.forms.templates;

import lombok.AllArgsConstructor;

import java.util.List;

@AllArgsConstructor
public class FormTemplateCategoryListResponseDto {

	private List<FormTemplateCategoryDto> items;

	public List<FormTemplateCategoryDto> getItems() {
		return items;
	}
}
