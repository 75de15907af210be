package io.taltelix.payload.forms.templates;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Body of POST /v1/forms/templates/{templateId}/instantiate: the target workspace, the payload language
 * (filled from settings when absent) and optional overrides of the template's name and icon.
 */
@Getter
@Setter
@NoArgsConstructor
public class FormTemplateInstantiateRequestDto {

	private String workspaceId;
	private String lang;
	private Overrides overrides;

	@Getter
	@Setter
	@NoArgsConstructor
	public static class Overrides {
		private String name;
		private String icon;
	}
}
