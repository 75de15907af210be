/*
 * Summary card for one form template in a listing. Lombok supplies the all-args constructor and
 * getters, while the nested category reference writes its own getters.
 */
package io.taltelix.payload.forms.templates;

import io.taltelix.payload.templates.TemplateCardImageDto;
import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.UUID;

@AllArgsConstructor
@Getter
public class FormTemplateListItemDto {

	private UUID id;
	private String slug;
	/**
	 * A reduced category reference with id, slug and title, which the detail view also reuses.
	 */
	private CategoryRefDto category;
	private String title;
	private String summary;
	private String cardImageUrl;
	/**
	 * Carried alongside the plain cardImageUrl string, so the card holds both a URL and a
	 * structured image.
	 */
	private TemplateCardImageDto cardImage;
	private boolean isFeatured;

	@AllArgsConstructor
	public static class CategoryRefDto {

		private UUID id;
		private String slug;
		private String title;

		public UUID getId() {
			return id;
		}

		public String getSlug() {
			return slug;
		}

		public String getTitle() {
			return title;
		}
	}
}
