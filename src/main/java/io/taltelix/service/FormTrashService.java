/*
 * Moves a form into and out of the trash and deletes it for good, each operation in its own
 * transaction.
 */
package io.taltelix.service;

import io.taltelix.model.entity.Form;
import io.taltelix.repository.FormRepository;
import io.taltelix.repository.UserFormShortcutRepository;

import java.util.Date;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class FormTrashService {

    private final FormRepository formRepository;
    private final UserFormShortcutRepository userFormShortcutRepository;

    @Transactional
    public void softDelete(Form form) {
        // An already-deleted form keeps its first deletion time when soft-deleted again.
        if (form.getDeletedAt() == null) {
            form.setDeletedAt(new Date());
        }
        form.setDeleted(true);
        // Soft deletion also clears the public flag, and restore does not set it back, so a
        // restored form stays non-public.
        form.setPublic(false);
        formRepository.save(form);
    }

    @Transactional
    public void restore(Form form) {
        form.setDeleted(false);
        form.setDeletedAt(null);
        formRepository.save(form);
    }

    @Transactional
    public void deletePermanently(Form form) {
        // Shortcut rows that reference the form are removed first, so no shortcut is left pointing
        // at the deleted form.
        userFormShortcutRepository.deleteAllByForm_Id(form.getId());
        formRepository.delete(form);
    }
}
