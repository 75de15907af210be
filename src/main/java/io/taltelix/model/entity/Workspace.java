/*
 * Maps a workspace row: its display fields, a public flag and two jsonb columns, customization and
 * favorites, which are read and written through the json user type declared on the class. Users
 * are linked through the many-to-many owned by User's workspaces field. This side is the inverse
 * side, so changes to its set are not persisted, and it is hidden from JSON. Two instances are
 * equal only when they share a persistent class and the same non-null id, so unsaved instances
 * never equal each other.
 */
package io.taltelix.model.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.taltelix.persistence.hibernate.HibernateEntitySupport;
import io.taltelix.persistence.hibernate.JsonStringType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Type;
import org.hibernate.annotations.TypeDef;

@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "workspaces")
@TypeDef(name = "json", typeClass = JsonStringType.class)
public class Workspace {

    @Id
    @GenericGenerator(name = "UUID", strategy = "org.hibernate.id.UUIDGenerator")
    @GeneratedValue(generator = "UUID")
    @Column(nullable = false, updatable = false)
    private UUID id;

    @Column(name = "name")
    private String name;

    @Column(name = "icon")
    private String icon;

    @Column(name = "avatar_url")
    private String avatarUrl;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at")
    private Date createdAt;

    /** Lombok: isPublic() / setPublic(boolean); JSON property "public". */
    @Column(name = "is_public", nullable = false)
    private boolean isPublic = false;

    @Type(type = "json")
    @Column(name = "customization", columnDefinition = "jsonb")
    private Map<String, Object> customization;

    /**
     * Set to an empty list for new instances, but a row whose column is NULL reads back as null.
     */
    @Type(type = "json")
    @Column(name = "favorites", columnDefinition = "jsonb")
    private List<String> favorites = new ArrayList<>();

    @JsonIgnore
    @ManyToMany(mappedBy = "workspaces")
    private Set<User> users = new HashSet<>();

    /**
     * Sets createdAt to the current time; the no-argument constructor leaves it null.
     */
    public Workspace(String name, String icon) {
        this.name = name;
        this.icon = icon;
        this.createdAt = new Date();
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!HibernateEntitySupport.hasSamePersistentClass(this, other)) return false;

        Workspace that = (Workspace) other;
        UUID currentId = getId();
        // An instance that has not been saved yet has a null id, so it equals only itself, through
        // the identity check above.
        return currentId != null && currentId.equals(that.getId());
    }

    @Override
    public final int hashCode() {
        return HibernateEntitySupport.persistentClassHashCode(this);
    }

    @Override
    public final String toString() {
        return HibernateEntitySupport.idOnlyToString(this, getId());
    }
}
