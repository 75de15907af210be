/*
 * Stores one user's chosen sort modes for the private forms list and for the forms overview, keyed
 * directly by the user's id rather than by a generated key. A lifecycle hook keeps updatedAt
 * current on every insert and update. Equality is by id, so only rows with an assigned id compare
 * equal.
 */
package io.taltelix.model.entity;

import io.taltelix.model.enums.FormSortMode;
import io.taltelix.model.enums.OverviewFormsSortMode;
import io.taltelix.persistence.hibernate.HibernateEntitySupport;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "user_form_preferences")
public class UserFormPreferences {

    /**
     * Not generated: the caller must assign the user id before persisting, which gives one row per
     * user.
     */
    @Id
    @Column(name = "user_id", nullable = false, updatable = false)
    private Long userId;

    /**
     * Both modes are stored by constant name and start at DEFAULT, so a fresh row needs no
     * explicit choice.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "private_forms_sort_mode", nullable = false, length = 32)
    private FormSortMode privateFormsSortMode = FormSortMode.DEFAULT;

    @Enumerated(EnumType.STRING)
    @Column(name = "overview_forms_sort_mode", nullable = false, length = 32)
    private OverviewFormsSortMode overviewFormsSortMode = OverviewFormsSortMode.DEFAULT;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;

    /**
     * Runs before the insert and before each update, replacing any value passed to setUpdatedAt
     * with the current time.
     */
    @PrePersist
    @PreUpdate
    protected void touch() {
        this.updatedAt = new Date();
    }

    public Long getUserId() {
        return userId;
    }

    public FormSortMode getPrivateFormsSortMode() {
        return privateFormsSortMode;
    }

    public OverviewFormsSortMode getOverviewFormsSortMode() {
        return overviewFormsSortMode;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUserId(final Long userId) {
        this.userId = userId;
    }

    public void setPrivateFormsSortMode(final FormSortMode privateFormsSortMode) {
        this.privateFormsSortMode = privateFormsSortMode;
    }

    public void setOverviewFormsSortMode(final OverviewFormsSortMode overviewFormsSortMode) {
        this.overviewFormsSortMode = overviewFormsSortMode;
    }

    public void setUpdatedAt(final Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Two instances whose userId is null are unequal unless they are the same object.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!HibernateEntitySupport.hasSamePersistentClass(this, other)) {
            return false;
        }

        UserFormPreferences that = (UserFormPreferences) other;
        Long currentId = getUserId();
        return currentId != null && currentId.equals(that.getUserId());
    }

    /**
     * The hash comes from the helper, which is given only this, so userId is not passed into the
     * hash from here.
     */
    @Override
    public final int hashCode() {
        return HibernateEntitySupport.persistentClassHashCode(this);
    }

    @Override
    public final String toString() {
        return HibernateEntitySupport.idOnlyToString(this, getUserId());
    }
}
