/*
 * Holds a flat snapshot of a user's profile and preferences as plain values. The single
 * constructor sets all ten fields at once, and a getter and setter exist for each. Unlike
 * UserResponse, it carries an avatar URL string instead of a picture object and has no workspace
 * set.
 */
package io.taltelix.controller;

class UserGeneralResponse {

	private String name;
	private String email;
	private String avatarUrl;
	private String createdAt;
	private String id;
	private String activeWorkspaceId;
	/**
	 * This is a primitive, so it is never null; a caller without a value must still pass true or
	 * false.
	 */
	private boolean darkMode;
	private String plan;
	private String lang;
	private String userId;

	// Getters
	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public String getId() {
		return id;
	}

	public String getActiveWorkspaceId() {
		return activeWorkspaceId;
	}

	public boolean isDarkMode() {
		return darkMode;
	}

	public String getPlan() {
		return plan;
	}

	public String getLang() {
		return lang;
	}

	public String getUserId() {
		return userId;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setEmail(final String email) {
		this.email = email;
	}

	public void setAvatarUrl(final String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public void setCreatedAt(final String createdAt) {
		this.createdAt = createdAt;
	}

	public void setId(final String id) {
		this.id = id;
	}

	public void setActiveWorkspaceId(final String activeWorkspaceId) {
		this.activeWorkspaceId = activeWorkspaceId;
	}

	public void setDarkMode(final boolean darkMode) {
		this.darkMode = darkMode;
	}

	public void setPlan(final String plan) {
		this.plan = plan;
	}

	public void setLang(final String lang) {
		this.lang = lang;
	}

	public void setUserId(final String userId) {
		this.userId = userId;
	}

	/**
	 * This is the only constructor, so every instance starts from all ten values. Several adjacent
	 * parameters are Strings (id and activeWorkspaceId; plan, lang and userId), so swapped
	 * arguments still compile. No value is checked, so nulls are stored as given.
	 */
	public UserGeneralResponse(final String name, final String email, final String avatarUrl, final String createdAt, final String id, final String activeWorkspaceId,
							   final boolean darkMode, final String plan, final String lang, final String userId) {
		this.name = name;
		this.email = email;
		this.avatarUrl = avatarUrl;
		this.createdAt = createdAt;
		this.id = id;
		this.activeWorkspaceId = activeWorkspaceId;
		this.darkMode = darkMode;
		this.plan = plan;
		this.lang = lang;
		this.userId = userId;
	}
}
