package io.taltelix.model.entity;

import io.taltelix.persistence.hibernate.HibernateEntitySupport;

import java.util.Map;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Type;

/**
 * Form template of the catalog. {@code payload} (the default form: name, icon, editorConfig,
 * uiConfig, time limit...) and {@code previewUiConfig} are jsonb maps keyed by language.
 */
@Getter
@Setter
@Entity
@Table(name = "form_templates")
public class FormTemplate {

    @Id
    @GenericGenerator(name = "UUID", strategy = "org.hibernate.id.UUIDGenerator")
    @GeneratedValue(generator = "UUID")
    @Column(nullable = false, updatable = false)
    private UUID id;

    @Column(name = "slug", nullable = false, unique = true)
    private String slug;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "category_id", nullable = false)
    private FormTemplateCategory category;

    @Type(type = "json")
    @Column(name = "title_i18n", columnDefinition = "jsonb")
    private Map<String, Object> titleI18n;

    @Type(type = "json")
    @Column(name = "summary_i18n", columnDefinition = "jsonb")
    private Map<String, Object> summaryI18n;

    @Column(name = "card_image_url")
    private String cardImageUrl;

    @Type(type = "json")
    @Column(name = "preview_ui_config", columnDefinition = "jsonb")
    private Map<String, Object> previewUiConfig;

    @Type(type = "json")
    @Column(name = "payload", columnDefinition = "jsonb")
    private Map<String, Object> payload;

    @Column(name = "is_featured", nullable = false)
    private boolean isFeatured;

    @Column(name = "is_active", nullable = false)
    private boolean isActive = true;

    @Column(name = "sort_order", nullable = false)
    private int sortOrder;

    /**
     * Default form payload for {@code lang}, falling back to "ru", then "en", then any language.
     * Returns a deep copy, or an empty map when no payload exists.
     */
    public Map<String, Object> getFormPayload(String lang) {
        return PageTemplate.localizedCopy(payload, lang);
    }

    /**
     * Preview UI config for {@code lang}, with the same fallback and copy rules as {@link #getFormPayload}.
     */
    public Map<String, Object> getPreviewUiConfig(String lang) {
        return PageTemplate.localizedCopy(previewUiConfig, lang);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!HibernateEntitySupport.hasSamePersistentClass(this, other)) return false;

        FormTemplate that = (FormTemplate) other;
        UUID currentId = getId();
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
