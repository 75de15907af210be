/*
 * JPA entity for page template categories. Each has a unique slug, titles and descriptions as
 * jsonb maps, a sort order and an active flag. Equality is decided by id within the same
 * persistent class.
 */
package io.taltelix.model.entity;

import io.taltelix.persistence.hibernate.HibernateEntitySupport;

import java.util.Map;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Type;

/**
 * Category of the page template catalog. Titles and descriptions are jsonb maps keyed by language.
 */
@Getter
@Setter
@Entity
@Table(name = "page_template_categories")
public class PageTemplateCategory {

    /**
     * Hibernate's UUIDGenerator assigns the id when the entity is persisted, so it is null before
     * that.
     */
    @Id
    @GenericGenerator(name = "UUID", strategy = "org.hibernate.id.UUIDGenerator")
    @GeneratedValue(generator = "UUID")
    @Column(nullable = false, updatable = false)
    private UUID id;

    /**
     * Unique and required, so two categories cannot share a slug.
     */
    @Column(name = "slug", nullable = false, unique = true)
    private String slug;

    @Type(type = "json")
    @Column(name = "title_i18n", columnDefinition = "jsonb")
    private Map<String, Object> titleI18n;

    @Type(type = "json")
    @Column(name = "description_i18n", columnDefinition = "jsonb")
    private Map<String, Object> descriptionI18n;

    /**
     * A required int, so a category with no explicit order is stored with 0.
     */
    @Column(name = "sort_order", nullable = false)
    private int sortOrder;

    /**
     * New instances start active; loaded rows keep their stored value.
     */
    @Column(name = "is_active", nullable = false)
    private boolean isActive = true;

    /**
     * Compares ids after the class check. An unsaved category, whose id is null, equals only
     * itself.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!HibernateEntitySupport.hasSamePersistentClass(this, other)) return false;

        PageTemplateCategory that = (PageTemplateCategory) other;
        UUID currentId = getId();
        return currentId != null && currentId.equals(that.getId());
    }

    /**
     * Declared final with equals, so a subclass cannot change hashing on its own.
     */
    @Override
    public final int hashCode() {
        return HibernateEntitySupport.persistentClassHashCode(this);
    }

    @Override
    public final String toString() {
        return HibernateEntitySupport.idOnlyToString(this, getId());
    }
}
