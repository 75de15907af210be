/*
 * Carries a user's profile together with the workspaces they belong to, nesting WorkspaceResponse
 * objects and a ProfilePicture. The constructor takes all eleven values at once, and setters let
 * any of them be replaced afterwards. Nothing is validated.
 */
package io.taltelix.controller;

import java.util.Set;

class UserResponse {
	private String name;
	private String email;
	/**
	 * The getter keeps the field's name, isDarkMode(), while the setter drops the prefix and is
	 * called setDarkMode.
	 */
	private boolean isDarkMode;
	private ProfilePicture profilePicture;
	/**
	 * Membership in this set relies on WorkspaceResponse equality. That class defines no equals or
	 * hashCode, so identity is used, and two instances with the same workspaceId can both be
	 * present.
	 */
	private Set<WorkspaceResponse> workspaces;
	private String createdAt;
	private String id;
	private String activeWorkspaceId;
	private String plan;
	private String lang;
	private String userId;


	/**
	 * The workspace set is stored by reference, not copied. Later changes the caller makes to that
	 * set appear here, and getWorkspaces() returns the same set.
	 */
	public UserResponse(String name, String email, boolean isDarkMode, ProfilePicture profilePicture,
			Set<WorkspaceResponse> workspaces, String createdAt, String id, String activeWorkspaceId, String plan,
			String lang, String userId) {
		super();
		this.name = name;
		this.email = email;
		this.isDarkMode = isDarkMode;
		this.profilePicture = profilePicture;
		this.workspaces = workspaces;
		this.createdAt = createdAt;
		this.id = id;
		this.activeWorkspaceId = activeWorkspaceId;
		this.plan = plan;
		this.lang = lang;
		this.userId = userId;
	}


	public String getName() {
		return name;
	}


	public String getEmail() {
		return email;
	}


	public boolean isDarkMode() {
		return isDarkMode;
	}


	public ProfilePicture getProfilePicture() {
		return profilePicture;
	}


	public Set<WorkspaceResponse> getWorkspaces() {
		return workspaces;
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


	public void setDarkMode(final boolean isDarkMode) {
		this.isDarkMode = isDarkMode;
	}


	public void setProfilePicture(final ProfilePicture profilePicture) {
		this.profilePicture = profilePicture;
	}


	public void setWorkspaces(final Set<WorkspaceResponse> workspaces) {
		this.workspaces = workspaces;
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


	public void setPlan(final String plan) {
		this.plan = plan;
	}


	public void setLang(final String lang) {
		this.lang = lang;
	}


	public void setUserId(final String userId) {
		this.userId = userId;
	}

}
