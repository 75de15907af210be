/*
 * JPA entity for catalog page templates. Its jsonb payload is narrowed to one language by
 * localizedCopy, which FormTemplate also calls for its own maps. localizedCopy normalizes the
 * requested code and picks the first non-empty map: the requested language, then "ru", then "en",
 * then any language. It then deep-copies maps and lists, so callers get a structure that shares no
 * map or list with the entity. Equality is decided by id within the same persistent class.
 */
package io.taltelix.model.entity;

import io.taltelix.persistence.hibernate.HibernateEntitySupport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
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
 * Page template of the catalog. {@code payload} is a jsonb map keyed by language; each value is a
 * page payload ({@code title, icon, coverPicture, pageSettings, content, children}).
 */
@Getter
@Setter
@Entity
@Table(name = "page_templates")
public class PageTemplate {

    @Id
    @GenericGenerator(name = "UUID", strategy = "org.hibernate.id.UUIDGenerator")
    @GeneratedValue(generator = "UUID")
    @Column(nullable = false, updatable = false)
    private UUID id;

    @Column(name = "slug", nullable = false, unique = true)
    private String slug;

    /**
     * Required and lazily loaded, so the category is fetched only when it is read.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "category_id", nullable = false)
    private PageTemplateCategory category;

    @Type(type = "json")
    @Column(name = "title_i18n", columnDefinition = "jsonb")
    private Map<String, Object> titleI18n;

    @Type(type = "json")
    @Column(name = "summary_i18n", columnDefinition = "jsonb")
    private Map<String, Object> summaryI18n;

    /**
     * A TEXT column, so the preview HTML is not limited to a varchar length.
     */
    @Column(name = "preview_html", columnDefinition = "TEXT")
    private String previewHtml;

    @Column(name = "card_image_url")
    private String cardImageUrl;

    @Type(type = "json")
    @Column(name = "payload", columnDefinition = "jsonb")
    private Map<String, Object> payload;

    @Column(name = "is_featured", nullable = false)
    private boolean isFeatured;

    /**
     * New instances start active; rows loaded from the database keep their stored value.
     */
    @Column(name = "is_active", nullable = false)
    private boolean isActive = true;

    @Column(name = "sort_order", nullable = false)
    private int sortOrder;

    /**
     * Payload for {@code lang}, falling back to "ru", then "en", then any non-empty language.
     * Returns a deep copy (callers may modify it) or an empty map when no payload exists.
     */
    public Map<String, Object> getPagePayload(String lang) {
        return localizedCopy(payload, lang);
    }

    /**
     * Package-private so that FormTemplate in this package can reuse it. A null or empty byLang
     * returns a new empty map. The result is always a new LinkedHashMap, never the stored map
     * itself.
     */
    static Map<String, Object> localizedCopy(Map<String, Object> byLang, String lang) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (byLang == null || byLang.isEmpty()) {
            return result;
        }
        Object picked = null;
        // A null result means the request carried no usable language, so the search starts at
        // "ru".
        String normalized = normalizeLanguage(lang);
        if (normalized != null) {
            // For example, lang "en-US" becomes "en" and looks up byLang.get("en"). The lookup is
            // skipped when that value is not a non-empty map.
            picked = nonEmptyMap(byLang.get(normalized));
        }
        if (picked == null) {
            picked = nonEmptyMap(byLang.get("ru"));
        }
        if (picked == null) {
            picked = nonEmptyMap(byLang.get("en"));
        }
        // Last resort: the first non-empty map in the iteration order of byLang. When no value is
        // a non-empty map, picked stays null and the empty result is returned.
        if (picked == null) {
            for (Object value : byLang.values()) {
                picked = nonEmptyMap(value);
                if (picked != null) {
                    break;
                }
            }
        }
        if (picked != null) {
            ((Map<?, ?>) picked).forEach((key, value) -> result.put(String.valueOf(key), deepCopy(value)));
        }
        return result;
    }

    /**
     * Keeps only the primary language part and lower-cases it. For example, " pt_BR " is trimmed
     * to "pt_BR", has no '-', is cut at '_' to "pt", and stays "pt"; "EN-gb" becomes "EN" and then
     * "en". A null or blank input returns null.
     */
    private static String normalizeLanguage(String lang) {
        if (lang == null || lang.isBlank()) {
            return null;
        }
        String normalized = lang.trim();
        int cut = normalized.indexOf('-');
        if (cut >= 0) {
            normalized = normalized.substring(0, cut);
        }
        cut = normalized.indexOf('_');
        if (cut >= 0) {
            normalized = normalized.substring(0, cut);
        }
        return normalized.toLowerCase(Locale.ROOT);
    }

    /**
     * Treats strings, lists, other non-map values and empty maps as missing, so the fallback moves
     * on to the next candidate.
     */
    private static Object nonEmptyMap(Object value) {
        return value instanceof Map<?, ?> map && !map.isEmpty() ? map : null;
    }

    /**
     * Recurses through nested maps and lists, building new LinkedHashMaps and ArrayLists and
     * converting map keys to strings. Any other value, such as a string, number or boolean, is
     * returned as the same object.
     */
    private static Object deepCopy(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            map.forEach((key, item) -> copy.put(String.valueOf(key), deepCopy(item)));
            return copy;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>(list.size());
            list.forEach(item -> copy.add(deepCopy(item)));
            return copy;
        }
        return value;
    }

    /**
     * Compares ids after the persistent class check. A null id matches nothing, so an unsaved
     * template equals only itself.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!HibernateEntitySupport.hasSamePersistentClass(this, other)) return false;

        PageTemplate that = (PageTemplate) other;
        UUID currentId = getId();
        return currentId != null && currentId.equals(that.getId());
    }

    /**
     * Declared final with equals, so a subclass cannot redefine either one.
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
