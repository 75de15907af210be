/*
 * JPA entity for a row of the forms table: owner, workspace and parent links, editor and UI
 * configuration text, publishing, deletion and access flags, and a submission counter. Lifecycle
 * callbacks stamp createdAt on insert and updatedAt on each update. Both callbacks also fill in a
 * random public token when none is set. equals compares generated ids after a persistent-class
 * check, while hashCode and toString go through HibernateEntitySupport.
 */
package io.taltelix.model.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.taltelix.persistence.hibernate.HibernateEntitySupport;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.GenericGenerator;

@Getter
@Entity
@Table(name = "forms")
public class Form {
    @Setter
    @Id
    @GenericGenerator(name = "UUID", strategy = "org.hibernate.id.UUIDGenerator")
    @GeneratedValue(generator = "UUID")
    @Column(nullable = false, updatable = false)
    private UUID id;

    @Setter
    @Column(name = "userid")
    private Long userId;

    @Setter
    @Column(name = "name", nullable = false)
    private String name;

    @Setter
    @Lob
    @Column(name = "editor_config", columnDefinition = "TEXT")
    private String editorConfig;

    @Setter
    @Lob
    @Column(name = "ui_config", columnDefinition = "TEXT")
    private String uiConfig;

    @Setter
    @Column(name = "f_order")
    private int order;

    @Setter
    @Column(name = "icon")
    private String icon;

    @Setter
    @Column(name = "parent_id")
    private UUID parentId;

    @Setter
    @Column(name = "workspace_id")
    private UUID workspaceId;

    @Setter
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "createdat", nullable = false, updatable = false)
    private Date createdAt;

    @Setter
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updatedat")
    private Date updatedAt;

    @Setter
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "published_at")
    private Date publishedAt;

    /**
     * Lombok names this boolean's accessors isDeleted() and setDeleted(), and the same pattern
     * applies to isPublic.
     */
    @Setter
    @Column(name = "is_deleted", nullable = false)
    private boolean isDeleted;

    @Setter
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "deletedat")
    private Date deletedAt;

    @Setter
    @Column(name = "is_public", nullable = true)
    private boolean isPublic = false;

    @Setter
    @Column(name = "submit_count")
    private int submitCount;

    @Setter
    @Column(name = "time_limit_enabled", nullable = false)
    private boolean timeLimitEnabled = false;

    @Setter
    @Column(name = "time_limit_seconds")
    private Integer timeLimitSeconds;

    @Setter
    @Column(name = "public_lang")
    private String publicLang;

    @Setter
    @Column(name = "auth_required", nullable = false)
    private boolean authRequired = false;

    @Setter
    @Column(name = "single_submission_only", nullable = false)
    private boolean singleSubmissionOnly = false;

    @JsonIgnore
    @Setter(AccessLevel.NONE)
    @Column(name = "public_token", nullable = false, unique = true, length = 64)
    private String publicToken;

    @Transient
    @JsonProperty("responsesCount")
    public int getResponsesCount() {
        return submitCount;
    }

    @PrePersist
    protected void onCreate() {
        // Replaces any createdAt set beforehand, and because the column is not updatable this
        // insert-time value is kept.
        this.createdAt = new Date();
        if (this.publicToken == null || this.publicToken.isBlank()) {
            this.publicToken = generatePublicToken();
        }
    }

    @PreUpdate
    protected void onUpdate() {
        this.updatedAt = new Date();
        if (this.publicToken == null || this.publicToken.isBlank()) {
            this.publicToken = generatePublicToken();
        }
    }

    private static String generatePublicToken() {
        // Yields 32 hex characters from a random UUID with its hyphens removed, which fits the
        // column's 64-character limit.
        return UUID.randomUUID().toString().replace("-", "");
    }

    @JsonIgnore
    public void setPublicToken(final String publicToken) {
        this.publicToken = publicToken;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!HibernateEntitySupport.hasSamePersistentClass(this, other)) return false;

        Form that = (Form) other;
        UUID currentId = getId();
        // Instances with a null id are equal only when they are the same object, so two unsaved
        // forms never match.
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
