package io.taltelix.service;

import io.taltelix.exception.BadRequestException;
import io.taltelix.model.entity.Form;
import io.taltelix.model.entity.UserFormPreferences;
import io.taltelix.model.enums.FormSortMode;
import io.taltelix.repository.FormListReadRepository;
import io.taltelix.repository.FormRepository;
import io.taltelix.repository.UserFormPreferencesRepository;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Handles manual order persistence for private forms.
 *
 * <p>Applies reorder payloads as all-or-nothing updates so clients can never
 * persist a partially reordered list. Successful reorders also switch the
 * private forms preference to {@link FormSortMode#ORDER_ASC}.</p>
 */
@Service
@RequiredArgsConstructor
public class FormOrderService {

    private final FormRepository formRepository;
    private final FormListReadRepository formListReadRepository;
    private final UserFormPreferencesRepository userFormPreferencesRepository;

    /**
     * Persists a new order for all active private forms.
     *
     * @param userId authenticated user id
     * @param orderedFormIds full ordered list of form identifiers
     */
    @Transactional
    public FormSortMode reorderPrivateForms(Long userId, List<UUID> orderedFormIds) {
        if (orderedFormIds == null || orderedFormIds.isEmpty()) {
            throw new BadRequestException("orderedFormIds is required");
        }

        List<Form> forms = formListReadRepository
            .findByUserIdAndDeletedAtIsNullOrderByOrderAscCreatedAtAscIdAsc(userId);
        if (forms.isEmpty()) {
            throw new BadRequestException("No private forms found for reorder");
        }

        Set<UUID> uniqueIds = new HashSet<>(orderedFormIds);
        if (uniqueIds.size() != orderedFormIds.size()) {
            throw new BadRequestException("orderedFormIds must not contain duplicates");
        }
        if (orderedFormIds.size() != forms.size()) {
            throw new BadRequestException("orderedFormIds must contain all active private forms");
        }

        Map<UUID, Form> formsById = new HashMap<>();
        for (Form form : forms) {
            formsById.put(form.getId(), form);
        }
        for (UUID formId : orderedFormIds) {
            if (!formsById.containsKey(formId)) {
                throw new BadRequestException("orderedFormIds contains unknown form id");
            }
        }

        for (int index = 0; index < orderedFormIds.size(); index++) {
            Form form = formsById.get(orderedFormIds.get(index));
            form.setOrder(index);
        }
        formRepository.saveAll(forms);
        saveOrderPreference(userId);
        return FormSortMode.ORDER_ASC;
    }

    /** Persists {@code ORDER_ASC} as the active private forms preference. */
    private void saveOrderPreference(Long userId) {
        UserFormPreferences prefs = userFormPreferencesRepository.findById(userId)
            .orElseGet(() -> {
                UserFormPreferences created = new UserFormPreferences();
                created.setUserId(userId);
                return created;
            });
        prefs.setPrivateFormsSortMode(FormSortMode.ORDER_ASC);
        userFormPreferencesRepository.save(prefs);
    }
}
