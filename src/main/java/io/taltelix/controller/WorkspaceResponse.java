/*
 * Describes one workspace with its members and pages, which are nested as the static classes
 * MemberResponse and PageResponse. All three types are filled only through their constructors and
 * have getters but no setters, so their fields are fixed once built. The lists they hold are kept
 * by reference, though, and stay changeable by whoever else holds them.
 */
package io.taltelix.controller;

import java.util.Date;
import java.util.List;
import java.util.UUID;

class WorkspaceResponse {

	private String workspaceId;
	private String workspaceName;
	private String workspaceIcon;
	private List<MemberResponse> members;
	private List<PageResponse> pages;
	/**
	 * The user response classes keep createdAt as a String, but here it is a java.util.Date. Date
	 * is mutable, and the getter returns the stored reference itself.
	 */
	private Date createdAt;
	private List<String> favorites;
	private String avatarUrl;
	private String plan;
	private boolean isPublic;

	// Getters
	public String getWorkspaceId() {
		return workspaceId;
	}

	public String getWorkspaceName() {
		return workspaceName;
	}

	public String getWorkspaceIcon() {
		return workspaceIcon;
	}

	public List<MemberResponse> getMembers() {
		return members;
	}

	public List<PageResponse> getPages() {
		return pages;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public List<String> getFavorites() {
		return favorites;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public String getPlan() {
		return plan;
	}

	public boolean isPublic() {
		return isPublic;
	}

	/**
	 * Arguments are stored without checks or copies. A null list stays null, so getMembers(),
	 * getPages() and getFavorites() may return null rather than an empty list.
	 */
	public WorkspaceResponse(final String workspaceId, final String workspaceName, final String workspaceIcon, final List<MemberResponse> members,
							 final List<PageResponse> pages, final Date createdAt, final List<String> favorites, final String avatarUrl, final String plan,
							 final boolean isPublic) {
		this.workspaceId = workspaceId;
		this.workspaceName = workspaceName;
		this.workspaceIcon = workspaceIcon;
		this.members = members;
		this.pages = pages;
		this.createdAt = createdAt;
		this.favorites = favorites;
		this.avatarUrl = avatarUrl;
		this.plan = plan;
		this.isPublic = isPublic;
	}

	static class PageResponse {
		private String id;
		private String reference;
		private String path;
		private String icon;
		private String title;
		private Date createdAt;
		private List<String> favorite;
		private Date updatedAt;
		/**
		 * order and parentId lack the private modifier, so any class in this package can read or
		 * overwrite them directly. The other PageResponse fields can only be read through getters.
		 */
		int order;
		UUID parentId;
		private boolean isPublic;
		private boolean includeChildren;

		/**
		 * There are twelve positional parameters, including runs of adjacent Strings and the
		 * adjacent booleans isPublic and includeChildren, so an argument placed in the wrong slot
		 * compiles without error.
		 */
		public PageResponse(final String id, final String reference, final String path, final String icon, final String title, final Date createdAt, final List<String> favorite,
							final Date updatedAt, final int order, final UUID parentId, final boolean isPublic, final boolean includeChildren) {
			this.id = id;
			this.reference = reference;
			this.path = path;
			this.icon = icon;
			this.title = title;
			this.createdAt = createdAt;
			this.favorite = favorite;
			this.updatedAt = updatedAt;
			this.order = order;
			this.parentId = parentId;
			this.isPublic = isPublic;
			this.includeChildren = includeChildren;
		}

		public String getId() {
			return id;
		}

		public String getReference() {
			return reference;
		}

		public String getPath() {
			return path;
		}

		public String getIcon() {
			return icon;
		}

		public String getTitle() {
			return title;
		}

		public Date getCreatedAt() {
			return createdAt;
		}

		public List<String> getFavorite() {
			return favorite;
		}

		public Date getUpdatedAt() {
			return updatedAt;
		}

		public int getOrder() {
			return order;
		}

		public UUID getParentId() {
			return parentId;
		}

		public boolean isPublic() {
			return isPublic;
		}

		public boolean isIncludeChildren() {
			return includeChildren;
		}

	}

	/**
	 * Pairs a member id with its role as free text, so no type limits which role strings are
	 * accepted.
	 */
	static class MemberResponse {
		private String id;
		private String role;

		public MemberResponse(final String id, final String role) {
			this.id = id;
			this.role = role;
		}

		public String getId() {
			return id;
		}

		public String getRole() {
			return role;
		}

	}
}
