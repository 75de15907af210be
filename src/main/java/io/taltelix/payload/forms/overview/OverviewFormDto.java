package io.taltelix.payload.forms.overview;

import lombok.Value;

import java.util.Date;
import java.util.UUID;

/** One form of the overview list: an own form or one shared with the user. */
@Value
public class OverviewFormDto {
	UUID id;
	String name;
	String icon;
	UUID workspaceId;
	boolean isPublic;
	Date createdAt;
	Date updatedAt;
	int submitCount;
	OverviewFormSource source;
	String role;
	/** When the form was shared with the user (shared forms only). */
	Date sharedAt;
}
