/*
 * JPA entity for application users. Username and email are unique. The password and both tokens
 * are hidden from JSON output. Roles, workspaces and favorite pages are many-to-many relations,
 * each with its own join table owned by this side. darkMode is stored as a primitive, and the
 * constructor and setter convert a Boolean that may be null. Equality is decided by id within the
 * same persistent class.
 */
package io.taltelix.model.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.taltelix.persistence.hibernate.HibernateEntitySupport;

import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.CreationTimestamp;

@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "users", uniqueConstraints = {
        @UniqueConstraint(columnNames = "username"),
        @UniqueConstraint(columnNames = "email")
})
public class User {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "name")
    private String name;

    @Column(name = "username")
    private String username;

    @Column(name = "email")
    private String email;

    // @JsonIgnore keeps the password out of any Jackson serialization of a User.
    @JsonIgnore
    @Column(name = "password")
    private String password;

    // A string column named user_id on the users table, separate from the numeric primary key.
    @Column(name = "user_id")
    private String userId;

    @Column(name = "lang")
    private String lang;

    @Column(name = "plan")
    private String plan;

    // Held as a string, not a mapped relation, so the active workspace is not loaded with the
    // user.
    @Column(name = "active_workspace_id")
    private String activeWorkspaceId;

    @Column(name = "dark_mode", nullable = false)
    private boolean darkMode;

    @Column(name = "profile_picture_url")
    private String profilePictureUrl;

    // Both tokens are TEXT columns and are excluded from JSON output.
    @JsonIgnore
    @Column(name = "access_token", columnDefinition = "TEXT")
    private String accessToken;

    @JsonIgnore
    @Column(name = "refresh_token", columnDefinition = "TEXT")
    private String refreshToken;

    // Hibernate fills this on insert, and it is not updatable, so later changes are not written.
    @CreationTimestamp
    @Column(name = "created_at", nullable = false, updatable = false)
    private Instant createdAt;

    // Roles load eagerly, so they are available whenever a user is loaded. The workspace and
    // favorite sets use the lazy many-to-many default.
    @JsonIgnore
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "user_roles",
            joinColumns = @JoinColumn(name = "user_id"),
            inverseJoinColumns = @JoinColumn(name = "role_id"))
    private Set<Role> roles = new HashSet<>();

    // User owns the user_workspaces join table, so changes to this set are what write or delete
    // its rows.
    @JsonIgnore
    @ManyToMany
    @JoinTable(name = "user_workspaces",
            joinColumns = @JoinColumn(name = "user_id"),
            inverseJoinColumns = @JoinColumn(name = "workspace_id"))
    private Set<Workspace> workspaces = new HashSet<>();

    @JsonIgnore
    @ManyToMany
    @JoinTable(name = "user_favorite_pages",
            joinColumns = @JoinColumn(name = "user_id"),
            inverseJoinColumns = @JoinColumn(name = "page_id"))
    private Set<Page> favorites = new HashSet<>();

    // darkMode is true only for Boolean.TRUE, so a null or false argument stores false.
    public User(String name, String username, String email, String password, Boolean darkMode,
                String profilePictureUrl, String lang) {
        this.name = name;
        this.username = username;
        this.email = email;
        this.password = password;
        this.darkMode = Boolean.TRUE.equals(darkMode);
        this.profilePictureUrl = profilePictureUrl;
        this.lang = lang;
    }

    // Takes a Boolean so that null maps to false. Because this method exists, Lombok does not
    // generate another setDarkMode.
    public void setDarkMode(Boolean darkMode) {
        this.darkMode = Boolean.TRUE.equals(darkMode);
    }

    // Adds only to this owning set, which is enough for the join row to be written when the user
    // is flushed.
    public void addWorkspace(Workspace workspace) {
        this.workspaces.add(workspace);
    }

    // Compares ids after the class check. An unsaved user has a null id and equals only itself.
    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!HibernateEntitySupport.hasSamePersistentClass(this, other)) return false;

        User that = (User) other;
        Long currentId = getId();
        return currentId != null && currentId.equals(that.getId());
    }

    // Declared final with equals, so a subclass cannot redefine either one.
    @Override
    public final int hashCode() {
        return HibernateEntitySupport.persistentClassHashCode(this);
    }

    @Override
    public final String toString() {
        return HibernateEntitySupport.idOnlyToString(this, getId());
    }
}
