/*
 * Builds one page of a user's form overview by putting the user's own live forms into an
 * insertion-ordered map keyed by form id, then adding forms reached through the user's shortcuts
 * that pass the deletion and access checks. The merged values are filtered by a lowercase name
 * search, sorted by a mode taken from the request, the legacy arguments or the stored preference,
 * and cut into a page. The same preference row read for sorting is written by the save method, so
 * a saved mode applies to later calls that pass no sort arguments.
 */
package io.taltelix.service;

import io.taltelix.exception.BadRequestException;
import io.taltelix.model.entity.Form;
import io.taltelix.model.entity.UserFormPreferences;
import io.taltelix.model.entity.UserFormShortcut;
import io.taltelix.model.enums.FormAccess;
import io.taltelix.model.enums.OverviewFormsSortMode;
import io.taltelix.payload.forms.overview.OverviewFormDto;
import io.taltelix.payload.forms.overview.OverviewFormSource;
import io.taltelix.payload.forms.overview.OverviewFormsListResponseDto;
import io.taltelix.repository.FormListReadRepository;
import io.taltelix.repository.UserFormPreferencesRepository;
import io.taltelix.repository.UserFormShortcutRepository;
import io.taltelix.security.FormAcl;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Builds the paginated overview forms listing.
 *
 * <p>The service merges forms owned by the caller with forms shared through
 * hub shortcuts, deduplicates entries by form id, applies search and sorting,
 * and includes response counts.</p>
 */
@Service
@RequiredArgsConstructor
public class FormOverviewService {

    /**
     * Source of the caller's own non-deleted forms, which enter the merge first.
     */
    private final FormListReadRepository formListReadRepository;
    /**
     * Yields the caller's shortcuts, ordered ascending by their order column; each one carries the
     * form it points at.
     */
    private final UserFormShortcutRepository userFormShortcutRepository;
    private final UserFormPreferencesRepository userFormPreferencesRepository;
    /**
     * Answers both the view check and the effective-access role used for shared entries.
     */
    private final FormAcl formAcl;

    /**
     * Returns one overview page for the authenticated user.
     *
     * <p>The merged result set contains:</p>
     * <ul>
     *   <li>forms owned by the caller (with {@code workspaceId}, {@code submitCount}, and {@code icon});</li>
     *   <li>forms shared through hub shortcuts when the caller has effective access.</li>
     * </ul>
     *
     * <p>Ownership takes precedence over shared metadata in the unlikely case a form
     * exists in both sources.</p>
     */
    @Transactional(readOnly = true)
    public OverviewFormsListResponseDto listOverviewForms(
        Long userId,
        int offset,
        int limit,
        String search,
        String sort,
        String legacySortBy,
        String legacyOrder
    ) {
        // Resolved before any loading, so an unsupported sort value fails fast with a bad-request
        // error.
        OverviewFormsSortMode appliedSort = resolveSortMode(userId, sort, legacySortBy, legacyOrder);
        // The offset is a page index, not an item index, and negative values are clamped to the
        // first page.
        int safeOffset = Math.max(0, offset);
        int safeLimit = Math.max(1, limit);
        String term = normalizeSearch(search);

        // Own forms are added before shared ones, and the shared pass skips ids already present,
        // so the owned entry wins for a form found in both.
        Map<UUID, OverviewFormDto> merged = new LinkedHashMap<>();
        addOwnForms(merged, userId);
        addSharedForms(merged, userId);

        List<OverviewFormDto> filtered = merged.values().stream()
            .filter(form -> matchesSearch(form, term))
            .sorted(toComparator(appliedSort))
            .toList();

        int total = filtered.size();
        // Example: offset 2, limit 10 and 25 matches give from 20 and to 25, so 5 items; an offset
        // past the end gives from = to = total and an empty page.
        int from = Math.min(safeOffset * safeLimit, total);
        int to = Math.min(from + safeLimit, total);
        List<OverviewFormDto> pageSlice = filtered.subList(from, to);

        return new OverviewFormsListResponseDto(
            pageSlice,
            buildPagination(total, safeOffset, safeLimit, pageSlice.size()),
            appliedSort
        );
    }

    /** Persists the overview sort preference and returns the saved mode. */
    @Transactional
    public OverviewFormsSortMode saveOverviewFormsSort(Long userId, String sort) {
        // An unknown or null mode is rejected before any preference row is read or created.
        OverviewFormsSortMode mode = OverviewFormsSortMode.fromValue(sort)
            .orElseThrow(() -> new BadRequestException("Unsupported overview forms sort mode"));
        // Creates the row on first use, keyed by user id, so the update below works whether or not
        // preferences exist.
        UserFormPreferences prefs = userFormPreferencesRepository.findById(userId)
            .orElseGet(() -> {
                UserFormPreferences created = new UserFormPreferences();
                created.setUserId(userId);
                return created;
            });
        prefs.setOverviewFormsSortMode(mode);
        userFormPreferencesRepository.save(prefs);
        return mode;
    }

    /**
     * Picks the mode by precedence: a non-blank sort value, then the legacy pair if either part is
     * non-blank, then the stored preference, then DEFAULT.
     */
    OverviewFormsSortMode resolveSortMode(
        Long userId,
        String sort,
        String legacySortBy,
        String legacyOrder
    ) {
        if (sort != null && !sort.isBlank()) {
            return OverviewFormsSortMode.fromValue(sort)
                .orElseThrow(() -> new BadRequestException("Unsupported overview forms sort mode"));
        }
        if ((legacySortBy != null && !legacySortBy.isBlank()) || (legacyOrder != null && !legacyOrder.isBlank())) {
            return OverviewFormsSortMode.fromLegacy(legacySortBy, legacyOrder)
                .orElseThrow(() -> new BadRequestException("Unsupported legacy overview forms sort arguments"));
        }
        // A stored row whose overview mode is null maps to an empty Optional, so it also falls
        // back to DEFAULT.
        return userFormPreferencesRepository.findById(userId)
            .map(UserFormPreferences::getOverviewFormsSortMode)
            .orElse(OverviewFormsSortMode.DEFAULT);
    }

    private void addOwnForms(Map<UUID, OverviewFormDto> merged, Long userId) {
        for (Form form : formListReadRepository.findByUserIdAndDeletedAtIsNull(userId)) {
            merged.put(form.getId(), toOwnDto(form));
        }
    }

    private void addSharedForms(Map<UUID, OverviewFormDto> merged, Long userId) {
        // If two shortcuts point at the same form, the first one in shortcut order is kept,
        // because its id is in the map by the time the second is checked.
        for (UserFormShortcut shortcut : userFormShortcutRepository.findByUser_IdOrderByOrderAsc(userId)) {
            Form form = shortcut.getForm();
            if (!isEligibleSharedForm(form, merged, userId)) {
                continue;
            }
            // The role becomes the entry's access label; a null or NONE role drops the form even
            // when the view check passed.
            FormAccess role = formAcl.effectiveAccess(form.getId(), userId);
            if (role == null || role == FormAccess.NONE) {
                continue;
            }
            merged.put(form.getId(), toSharedDto(form, role, shortcut));
        }
    }

    /**
     * Checks both the deletion timestamp and the deleted flag; the id check comes before the
     * access call, so forms already in the map cost no view lookup.
     */
    private boolean isEligibleSharedForm(Form form, Map<UUID, OverviewFormDto> merged, Long userId) {
        return form != null
            && form.getDeletedAt() == null
            && !form.isDeleted()
            && !merged.containsKey(form.getId())
            && formAcl.canView(form.getId(), userId);
    }

    /**
     * Owned entries get the fixed label OWNER and no shortcut timestamp.
     */
    private OverviewFormDto toOwnDto(Form form) {
        return new OverviewFormDto(
            form.getId(),
            form.getName(),
            form.getIcon(),
            form.getWorkspaceId(),
            form.isPublic(),
            form.getCreatedAt(),
            form.getUpdatedAt(),
            form.getSubmitCount(),
            OverviewFormSource.OWN,
            "OWNER",
            null
        );
    }

    /**
     * Shared entries take their label from the role name and carry the shortcut's creation time.
     */
    private OverviewFormDto toSharedDto(Form form, FormAccess role, UserFormShortcut shortcut) {
        return new OverviewFormDto(
            form.getId(),
            form.getName(),
            form.getIcon(),
            form.getWorkspaceId(),
            form.isPublic(),
            form.getCreatedAt(),
            form.getUpdatedAt(),
            form.getSubmitCount(),
            OverviewFormSource.SHARED,
            role.name(),
            shortcut.getCreatedAt()
        );
    }

    /**
     * Each mode falls back to creation time and then id, so entries with equal keys still get one
     * fixed order across page requests.
     */
    private Comparator<OverviewFormDto> toComparator(OverviewFormsSortMode sortMode) {
        Comparator<OverviewFormDto> byIdAsc =
            Comparator.comparing(OverviewFormDto::getId);
        Comparator<OverviewFormDto> byIdDesc =
            Comparator.comparing(OverviewFormDto::getId, Comparator.reverseOrder());
        // Names compare case-insensitively, and forms with no name sort last in both directions.
        Comparator<OverviewFormDto> byNameAsc =
            Comparator.comparing(OverviewFormDto::getName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
        Comparator<OverviewFormDto> byNameDesc =
            Comparator.comparing(OverviewFormDto::getName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER.reversed()));
        Comparator<OverviewFormDto> byCreatedAtAsc =
            Comparator.comparing(OverviewFormDto::getCreatedAt, Comparator.nullsLast(Comparator.naturalOrder()));
        Comparator<OverviewFormDto> byCreatedAtDesc =
            Comparator.comparing(OverviewFormDto::getCreatedAt, Comparator.nullsLast(Comparator.reverseOrder()));
        Comparator<OverviewFormDto> byUpdatedAtAsc =
            Comparator.comparing(OverviewFormDto::getUpdatedAt, Comparator.nullsLast(Comparator.naturalOrder()));
        Comparator<OverviewFormDto> byUpdatedAtDesc =
            Comparator.comparing(OverviewFormDto::getUpdatedAt, Comparator.nullsLast(Comparator.reverseOrder()));
        Comparator<OverviewFormDto> bySubmitCountAsc =
            Comparator.comparingInt(OverviewFormDto::getSubmitCount);
        Comparator<OverviewFormDto> bySubmitCountDesc =
            Comparator.<OverviewFormDto>comparingInt(OverviewFormDto::getSubmitCount).reversed();

        // Written without a default branch, so a new sort mode constant fails to compile until it
        // is given a case here.
        return switch (sortMode) {
            case NAME_ASC -> byNameAsc.thenComparing(byCreatedAtAsc).thenComparing(byIdAsc);
            case NAME_DESC -> byNameDesc.thenComparing(byCreatedAtDesc).thenComparing(byIdDesc);
            case CREATED_AT_ASC -> byCreatedAtAsc.thenComparing(byIdAsc);
            case CREATED_AT_DESC -> byCreatedAtDesc.thenComparing(byIdDesc);
            case UPDATED_AT_ASC -> byUpdatedAtAsc.thenComparing(byCreatedAtAsc).thenComparing(byIdAsc);
            case UPDATED_AT_DESC -> byUpdatedAtDesc.thenComparing(byCreatedAtDesc).thenComparing(byIdDesc);
            // Both response-count modes break ties with the newest form first, unlike the name and
            // date modes, whose tie-breaks follow the main direction.
            case RESPONSES_COUNT_ASC -> bySubmitCountAsc.thenComparing(byCreatedAtDesc).thenComparing(byIdAsc);
            case RESPONSES_COUNT_DESC -> bySubmitCountDesc.thenComparing(byCreatedAtDesc).thenComparing(byIdDesc);
        };
    }

    /**
     * The term comes in lowercased, so lowercasing the name makes the match a case-insensitive
     * substring test; forms with no name never match a search.
     */
    private boolean matchesSearch(OverviewFormDto form, String term) {
        if (term == null) {
            return true;
        }
        String name = form.getName();
        return name != null && name.toLowerCase().contains(term);
    }

    private String normalizeSearch(String search) {
        if (search == null) {
            return null;
        }
        // A search of only spaces turns into null, which disables filtering.
        String term = search.trim().toLowerCase();
        return term.isEmpty() ? null : term;
    }

    private Map<String, Object> buildPagination(int total, int offset, int limit, int count) {
        // Example: 25 items with limit 10 give 3 pages; on page 2, hasNext is false and
        // hasPrevious is true, and with no items totalPages is 0.
        int totalPages = total == 0 ? 0 : (int) Math.ceil((double) total / limit);
        // Both offset and page hold the same page index.
        return Map.of(
            "offset", offset,
            "page", offset,
            "limit", limit,
            "count", count,
            "total", total,
            "totalPages", totalPages,
            "hasNext", offset + 1 < totalPages,
            "hasPrevious", offset > 0
        );
    }
}
