/*
 * Builds the list of a form's effective members for display. It adds the workspace owner first,
 * then users from the form's role rows. Entries are keyed by user id in an insertion-ordered map,
 * so each user appears once. The result is sorted by role strength and then by name. Each entry is
 * a map with userId, email, name, avatarUrl and role.
 */
package io.taltelix.service;

import io.taltelix.model.entity.Form;
import io.taltelix.model.entity.User;
import io.taltelix.model.entity.UserFormRole;
import io.taltelix.model.entity.Workspace;
import io.taltelix.model.enums.FormAccess;
import io.taltelix.repository.FormRepository;
import io.taltelix.repository.UserFormRoleRepository;
import io.taltelix.repository.WorkspaceRepository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FormMembersService {

    private final FormRepository formRepository;
    private final UserFormRoleRepository userFormRoleRepository;
    private final WorkspaceRepository workspaceRepository;
    private final FormOwnerService formOwnerService;

    public FormMembersService(
        final FormRepository formRepository,
        final UserFormRoleRepository userFormRoleRepository,
        final WorkspaceRepository workspaceRepository,
        final FormOwnerService formOwnerService
    ) {
        this.formRepository = formRepository;
        this.userFormRoleRepository = userFormRoleRepository;
        this.workspaceRepository = workspaceRepository;
        this.formOwnerService = formOwnerService;
    }

    /**
     * Throws NoSuchElementException for an unknown form id; a form with no workspace id, or whose
     * workspace is not found, simply gets no owner entry.
     */
    @Transactional(readOnly = true)
    public List<Map<String, Object>> listEffectiveMembers(final UUID formId) {
        Form form = formRepository.findById(formId).orElseThrow(() -> new NoSuchElementException("Form not found"));

        LinkedHashMap<Long, Map<String, Object>> acc = new LinkedHashMap<>();

        Workspace ws = null;
        if (form.getWorkspaceId() != null) {
            ws = workspaceRepository.findById(form.getWorkspaceId()).orElse(null);
        }

        // The owner goes in first, so a later role row for the same user is skipped and the owner
        // keeps the OWNER label.
        if (ws != null) {
            formOwnerService.resolveOwner(ws).ifPresent(o ->
                acc.put(o.getId(), mapOf(
                    "userId", o.getId(),
                    "email", o.getEmail(),
                    "name", o.getName(),
                    "avatarUrl", o.getProfilePictureUrl(),
                    "role", "OWNER"
                ))
            );
        }

        List<UserFormRole> roles = userFormRoleRepository.findByForm_Id(formId);
        for (UserFormRole r : roles) {
            Long uid = r.getUser().getId();
            FormAccess eff = r.getRole();
            // Rows with NONE grant no access and are left out; when a user has several rows, the
            // first one returned wins.
            if (eff == FormAccess.NONE) {
                continue;
            }
            if (acc.containsKey(uid)) {
                continue;
            }
            User u = r.getUser();
            acc.put(uid, mapOf(
                "userId", u.getId(),
                "email", u.getEmail(),
                "name", u.getName(),
                "avatarUrl", u.getProfilePictureUrl(),
                "role", eff.name()
            ));
        }

        List<Map<String, Object>> out = new ArrayList<>(acc.values());
        // Sorts by descending role strength, then by name case-insensitively with null names last:
        // an OWNER (4) precedes a FULL member (3), and EDIT members "bob" and "Alice" come out
        // Alice, then bob.
        out.sort(
            Comparator.comparing(
                (Map<String, Object> m) -> rolePower((String) m.get("role")),
                Comparator.reverseOrder()
            ).thenComparing(m -> (String) m.get("name"), Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER))
        );
        return out;
    }

    /**
     * Any role name not listed ranks 0, below VIEW.
     */
    private static int rolePower(final String r) {
        return switch (r) {
            case "OWNER" -> 4;
            case "FULL" -> 3;
            case "EDIT" -> 2;
            case "VIEW" -> 1;
            default -> 0;
        };
    }

    /** Like Map.of, but a user's email, name or avatar may be null. */
    private static Map<String, Object> mapOf(Object... keysAndValues) {
        // Expects keys and values alternating in pairs; an odd-length argument list fails on the
        // last index, and the LinkedHashMap keeps keys in the order given.
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
