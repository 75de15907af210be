/*
 * Grants one user a FormAccess role on one form. A unique key on the user and form pair allows at
 * most one role per user per form. Both sides are required lazy associations whose rows the
 * database removes when the user or form is deleted, and the two indexes serve lookups from either
 * side. Equality follows the generated id, so unsaved rows equal only themselves.
 */
package io.taltelix.model.entity;

import io.taltelix.model.enums.FormAccess;
import io.taltelix.persistence.hibernate.HibernateEntitySupport;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

@Entity
@Table(name = "user_form_role",
        uniqueConstraints = @UniqueConstraint(columnNames = {"user_id", "form_id"}),
        indexes = {
                @Index(name = "idx_ufr_user", columnList = "user_id"),
                @Index(name = "idx_ufr_form", columnList = "form_id")
        })
public class UserFormRole {

    // Assigned by Hibernate's UUID generator at persist, and null before that.
    @Id
    @GenericGenerator(name = "UUID", strategy = "org.hibernate.id.UUIDGenerator")
    @GeneratedValue(generator = "UUID")
    @Column(nullable = false, updatable = false)
    private java.util.UUID id;

    // The OnDelete cascade is a database-level rule, so grants disappear with their user without
    // Hibernate loading them; optional = false marks the user as required in the mapping.
    @OnDelete(action = OnDeleteAction.CASCADE)
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id", nullable = false)
    private User user;

    @OnDelete(action = OnDeleteAction.CASCADE)
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JoinColumn(name = "form_id", nullable = false)
    private Form form;

    // No default: role must be set before saving, and it is stored by constant name in at most 16
    // characters, so a longer constant name would not fit.
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    private FormAccess role;

    // Plain id of whoever created the grant rather than a mapped User; it may be null.
    @Column(name = "created_by")
    private Long createdBy;

    // Defaults to the moment the object is built, not the moment it is saved.
    @Column(name = "created_at", nullable = false)
    private Date createdAt = new Date();

    public java.util.UUID getId() {
        return id;
    }

    public User getUser() {
        return user;
    }

    public Form getForm() {
        return form;
    }

    public FormAccess getRole() {
        return role;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setId(final java.util.UUID id) {
        this.id = id;
    }

    public void setUser(final User user) {
        this.user = user;
    }

    public void setForm(final Form form) {
        this.form = form;
    }

    public void setRole(final FormAccess role) {
        this.role = role;
    }

    public void setCreatedBy(final Long createdBy) {
        this.createdBy = createdBy;
    }

    public void setCreatedAt(final Date createdAt) {
        this.createdAt = createdAt;
    }

    // A null id makes the result false for any other object, so new grants cannot be matched
    // against each other before they are persisted.
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!HibernateEntitySupport.hasSamePersistentClass(this, other)) {
            return false;
        }

        UserFormRole that = (UserFormRole) other;
        java.util.UUID currentId = getId();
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
