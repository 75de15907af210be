/*
 * Records that a user pinned a form in a given workspace, with a position used to order those
 * pins. The unique key on user, form and workspace allows a form only once per user per workspace,
 * but again in other workspaces. Unlike UserFormRole, its associations declare no OnDelete action.
 * Equality and hashing go through the same helper as the other entities, keyed on the generated
 * id.
 */
package io.taltelix.model.entity;

import io.taltelix.persistence.hibernate.HibernateEntitySupport;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "user_form_shortcut",
        uniqueConstraints = @UniqueConstraint(
                name = "uq_ufs_user_form_ws",
                columnNames = {"user_id", "form_id", "workspace_id"}
        ))
public class UserFormShortcut {

    @Id
    @GenericGenerator(name = "UUID", strategy = "org.hibernate.id.UUIDGenerator")
    @GeneratedValue(generator = "UUID")
    @Column(nullable = false, updatable = false)
    private java.util.UUID id;

    // All three associations are lazy and their join columns are non-null, so each one must be set
    // before saving.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id", nullable = false)
    private User user;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "form_id", nullable = false)
    private Form form;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "workspace_id", nullable = false)
    private Workspace workspace;

    // The Java property order maps to the column sort_order; it starts at 0, so new shortcuts tie
    // until the caller assigns positions.
    @Column(name = "sort_order", nullable = false)
    private int order = 0;

    @Column(name = "created_by")
    private Long createdBy;

    // Defaults to construction time; a later save keeps that value unless setCreatedAt replaces
    // it.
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

    public Workspace getWorkspace() {
        return workspace;
    }

    public int getOrder() {
        return order;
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

    public void setWorkspace(final Workspace workspace) {
        this.workspace = workspace;
    }

    public void setOrder(final int order) {
        this.order = order;
    }

    public void setCreatedBy(final Long createdBy) {
        this.createdBy = createdBy;
    }

    public void setCreatedAt(final Date createdAt) {
        this.createdAt = createdAt;
    }

    // Unsaved shortcuts with null ids are equal only to themselves.
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!HibernateEntitySupport.hasSamePersistentClass(this, other)) {
            return false;
        }

        UserFormShortcut that = (UserFormShortcut) other;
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
