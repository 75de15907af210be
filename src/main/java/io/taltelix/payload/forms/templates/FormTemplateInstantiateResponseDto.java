/*
 * Result of creating a form from a template: the new form id, the source template's id and slug,
 * and the creation time as text.
 */
package io.taltelix.payload.forms.templates;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.UUID;

@AllArgsConstructor
@Getter
public class FormTemplateInstantiateResponseDto {

	private UUID formId;
	private UUID templateId;
	private String templateSlug;
	private String createdAt;
}
