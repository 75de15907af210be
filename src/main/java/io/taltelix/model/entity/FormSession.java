/*
 * JPA entity for form sessions. Hibernate generates the UUID id, the start time is stamped on
 * first persist if it is missing, and equality is decided by id within the same persistent class.
 */
package io.taltelix.model.entity;

import io.taltelix.persistence.hibernate.HibernateEntitySupport;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.GenericGenerator;

/**
 * A timed attempt at a public form. Owned either by a user ({@code userId}) or by an anonymous
 * device ({@code deviceUid}); {@code completedAt} stays null until the form is submitted.
 * {@code form_data.session_id} refers to its id.
 */
@Getter
@Setter
@Entity
@Table(name = "form_sessions")
public class FormSession {

    @Id
    @GenericGenerator(name = "UUID", strategy = "org.hibernate.id.UUIDGenerator")
    @GeneratedValue(generator = "UUID")
    @Column(nullable = false, updatable = false)
    private UUID id;

    /**
     * A plain UUID column, not a relation, so no form is loaded with the session.
     */
    @Column(name = "form_id", nullable = false)
    private UUID formId;

    /**
     * userId and deviceUid are both nullable. Nothing in this entity checks that exactly one of
     * them is set.
     */
    @Column(name = "user_id")
    private Long userId;

    @Column(name = "device_uid")
    private String deviceUid;

    /**
     * Not updatable, so after the insert, changes to startedAt are not written.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "started_at", nullable = false, updatable = false)
    private Date startedAt;

    /**
     * Nullable, so a session may have no deadline.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "deadline")
    private Date deadline;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "completed_at")
    private Date completedAt;

    /**
     * Fills startedAt only when it is still null, so a start time set by the caller before persist
     * is kept.
     */
    @PrePersist
    protected void onCreate() {
        if (this.startedAt == null) {
            this.startedAt = new Date();
        }
    }

    /**
     * Compares ids. Because a null id never matches, two unsaved sessions are equal only when they
     * are the same instance.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!HibernateEntitySupport.hasSamePersistentClass(this, other)) return false;

        FormSession that = (FormSession) other;
        UUID currentId = getId();
        return currentId != null && currentId.equals(that.getId());
    }

    /**
     * Declared final, as equals is, so a subclass cannot override one without the other.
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
