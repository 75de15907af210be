package io.taltelix.payload.forms.overview;

public enum OverviewFormSource {

	/** User is the form owner */
	OWN,
	/** User only has a share row on this form */
	SHARED
}
