/*
 * Carries one member's access to a page as a JSON response body, pairing the role reported through
 * PageMemberDto with the effective, direct and inherited roles and the page an inherited role came
 * from. Values are fixed at construction and exposed only through getters, so Jackson can
 * serialize them but has no setters to fill.
 */
package io.taltelix.payload.page;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

public class PageAccessMemberDto implements PageMemberDto {
    private Long userId;
    private String email;
    private String name;
    private String avatarUrl;
    private String role;

    private String effectiveRole;
    private String directRole;
    private String inheritedRole;
    private UUID inheritedFromPageId;
    @JsonProperty("isInherited")
    private boolean isInherited;

    @JsonProperty("isInherited")
    public boolean isInherited() {
        return isInherited;
    }

    public Long getUserId() {
        return userId;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    @Override
    public String getRole() {
        return role;
    }

    public String getEffectiveRole() {
        return effectiveRole;
    }

    public String getDirectRole() {
        return directRole;
    }

    public String getInheritedRole() {
        return inheritedRole;
    }

    public UUID getInheritedFromPageId() {
        return inheritedFromPageId;
    }

    public PageAccessMemberDto(Long userId, String email, String name, String avatarUrl, String role,
                              String effectiveRole, String directRole, String inheritedRole,
                              UUID inheritedFromPageId, boolean isInherited) {
        this.userId = userId;
        this.email = email;
        this.name = name;
        this.avatarUrl = avatarUrl;
        this.role = role;
        this.effectiveRole = effectiveRole;
        this.directRole = directRole;
        this.inheritedRole = inheritedRole;
        this.inheritedFromPageId = inheritedFromPageId;
        this.isInherited = isInherited;
    }
}
