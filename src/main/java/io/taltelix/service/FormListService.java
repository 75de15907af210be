/*
 * Lists a user's forms that have no deletedAt, one page at a time, with an optional
 * case-insensitive name filter and a sort mode, and stores the user's preferred sort.
 * listPrivateForms picks the mode through resolveSortMode, turns it into a Spring Data Sort with
 * toSpringSort, queries FormListReadRepository, and wraps the page, a pagination map and the
 * applied mode in the response DTO. savePrivateFormsSort writes the preference that
 * resolveSortMode falls back to when a request names no sort. The field constants must match
 * entity property names, because Spring Data resolves sort properties by name.
 */
package io.taltelix.service;

import io.taltelix.exception.BadRequestException;
import io.taltelix.model.entity.Form;
import io.taltelix.model.entity.UserFormPreferences;
import io.taltelix.model.enums.FormSortMode;
import io.taltelix.payload.forms.list.PrivateFormsListResponseDto;
import io.taltelix.repository.FormListReadRepository;
import io.taltelix.repository.UserFormPreferencesRepository;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FormListService {

    private static final String ORDER_FIELD = "order";
    private static final String NAME_FIELD = "name";
    private static final String CREATED_AT_FIELD = "createdAt";
    private static final String UPDATED_AT_FIELD = "updatedAt";
    /**
     * The response-count sorts order by the stored submitCount property.
     */
    private static final String RESPONSES_COUNT_FIELD = "submitCount";
    private static final String ID_FIELD = "id";

    private final FormListReadRepository formListReadRepository;
    private final UserFormPreferencesRepository userFormPreferencesRepository;

    public FormListService(
            final FormListReadRepository formListReadRepository,
            final UserFormPreferencesRepository userFormPreferencesRepository
    ) {
        this.formListReadRepository = formListReadRepository;
        this.userFormPreferencesRepository = userFormPreferencesRepository;
    }

    @Transactional(readOnly = true)
    public PrivateFormsListResponseDto listPrivateForms(
            final Long userId,
            final int offset,
            final int limit,
            final String search,
            final String sort,
            final String legacySortBy,
            final String legacyOrder
    ) {
        // The sort mode is resolved first, so an invalid sort argument fails before any form query
        // runs.
        final FormSortMode appliedSort = this.resolveSortMode(userId, sort, legacySortBy, legacyOrder);
        // offset is passed to PageRequest as a zero-based page index, not a row offset: offset 2
        // with limit 20 returns rows 40 to 59. A negative offset is raised to 0 and a limit below
        // 1 is raised to 1; the limit has no upper bound.
        final int safeOffset = Math.max(0, offset);
        final int safeLimit = Math.max(1, limit);
        final Pageable pageable = PageRequest.of(
                safeOffset,
                safeLimit,
                this.toSpringSort(appliedSort));
        // A null, empty or whitespace-only search means no filter. Any other value is trimmed and
        // matched as a substring of the name, ignoring case.
        final String term = this.normalizeSearch(search);
        final Page<Form> formsPage = term == null
                ? this.formListReadRepository.findByUserIdAndDeletedAtIsNull(userId, pageable)
                : this.formListReadRepository.findByUserIdAndDeletedAtIsNullAndNameContainingIgnoreCase(
                        userId,
                        term,
                        pageable);

        return new PrivateFormsListResponseDto(
                formsPage.getContent(),
                this.buildPagination(formsPage, safeOffset, safeLimit),
                appliedSort);
    }

    @Transactional
    public FormSortMode savePrivateFormsSort(final Long userId, final String sort) {
        // An unknown value fails with BadRequestException before any preference is read or
        // written.
        final FormSortMode mode = FormSortMode.fromValue(sort)
                .orElseThrow(() -> new BadRequestException("Unsupported forms sort mode"));
        // Preferences are keyed by user id. When none exist, a new row is created that holds only
        // the id and this mode.
        final UserFormPreferences preferences = this.userFormPreferencesRepository.findById(userId)
                .orElseGet(() -> {
                    final UserFormPreferences created = new UserFormPreferences();
                    created.setUserId(userId);
                    return created;
                });
        preferences.setPrivateFormsSortMode(mode);
        this.userFormPreferencesRepository.save(preferences);
        return mode;
    }

    /**
     * A non-blank sort takes precedence and the legacy arguments are then ignored. Otherwise, if
     * either legacy argument is non-blank, both are passed to fromLegacy. Failing that, the saved
     * preference is used, or FormSortMode.DEFAULT when there is no preferences row or its mode is
     * null. Invalid explicit or legacy values throw instead of falling back.
     */
    public FormSortMode resolveSortMode(
            final Long userId,
            final String sort,
            final String legacySortBy,
            final String legacyOrder
    ) {
        if (sort != null && !sort.isBlank()) {
            return FormSortMode.fromValue(sort)
                    .orElseThrow(() -> new BadRequestException("Unsupported forms sort mode"));
        }
        if ((legacySortBy != null && !legacySortBy.isBlank()) || (legacyOrder != null && !legacyOrder.isBlank())) {
            return FormSortMode.fromLegacy(legacySortBy, legacyOrder)
                    .orElseThrow(() -> new BadRequestException("Unsupported legacy forms sort arguments"));
        }
        return this.userFormPreferencesRepository.findById(userId)
                .map(UserFormPreferences::getPrivateFormsSortMode)
                .orElse(FormSortMode.DEFAULT);
    }

    /**
     * Always appends {@code id} as the last tie-breaker so the paging order stays stable.
     */
    Sort toSpringSort(final FormSortMode sortMode) {
        // Ties on the primary key are broken by createdAt and then id. In the name and
        // response-count modes, ties show newest first in both directions, while the id
        // tie-breaker follows the primary direction.
        return switch (sortMode) {
            case ORDER_ASC -> Sort.by(
                    Sort.Order.asc(ORDER_FIELD),
                    Sort.Order.asc(CREATED_AT_FIELD),
                    Sort.Order.asc(ID_FIELD));
            case ORDER_DESC -> Sort.by(
                    Sort.Order.desc(ORDER_FIELD),
                    Sort.Order.desc(CREATED_AT_FIELD),
                    Sort.Order.desc(ID_FIELD));
            case NAME_ASC -> Sort.by(
                    Sort.Order.asc(NAME_FIELD),
                    Sort.Order.desc(CREATED_AT_FIELD),
                    Sort.Order.asc(ID_FIELD));
            case NAME_DESC -> Sort.by(
                    Sort.Order.desc(NAME_FIELD),
                    Sort.Order.desc(CREATED_AT_FIELD),
                    Sort.Order.desc(ID_FIELD));
            case CREATED_AT_ASC -> Sort.by(
                    Sort.Order.asc(CREATED_AT_FIELD),
                    Sort.Order.asc(ID_FIELD));
            case CREATED_AT_DESC -> Sort.by(
                    Sort.Order.desc(CREATED_AT_FIELD),
                    Sort.Order.desc(ID_FIELD));
            // updatedAt may be null; nullsLast asks for never-updated forms to be placed at the
            // end in both directions.
            case UPDATED_AT_ASC -> Sort.by(
                    Sort.Order.asc(UPDATED_AT_FIELD).nullsLast(),
                    Sort.Order.asc(CREATED_AT_FIELD),
                    Sort.Order.asc(ID_FIELD));
            case UPDATED_AT_DESC -> Sort.by(
                    Sort.Order.desc(UPDATED_AT_FIELD).nullsLast(),
                    Sort.Order.desc(CREATED_AT_FIELD),
                    Sort.Order.desc(ID_FIELD));
            case RESPONSES_COUNT_ASC -> Sort.by(
                    Sort.Order.asc(RESPONSES_COUNT_FIELD),
                    Sort.Order.desc(CREATED_AT_FIELD),
                    Sort.Order.asc(ID_FIELD));
            case RESPONSES_COUNT_DESC -> Sort.by(
                    Sort.Order.desc(RESPONSES_COUNT_FIELD),
                    Sort.Order.desc(CREATED_AT_FIELD),
                    Sort.Order.desc(ID_FIELD));
        };
    }

    private String normalizeSearch(final String search) {
        if (search == null) {
            return null;
        }
        final String term = search.trim();
        return term.isEmpty() ? null : term;
    }

    /**
     * "page" and "offset" carry the same value because the offset is used as the page index.
     * "count" is the number of rows on this page and "total" is the number of rows across all
     * pages.
     */
    private Map<String, Object> buildPagination(
            final Page<Form> formsPage,
            final int offset,
            final int limit) {
        return Map.of(
                "offset", offset,
                "page", offset,
                "limit", limit,
                "count", formsPage.getNumberOfElements(),
                "total", formsPage.getTotalElements(),
                "totalPages", formsPage.getTotalPages(),
                "hasNext", formsPage.hasNext(),
                "hasPrevious", formsPage.hasPrevious());
    }
}
