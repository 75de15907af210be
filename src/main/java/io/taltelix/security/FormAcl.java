/*
 * Decides what a user may do with a form by resolving one effective access level and comparing it
 * with the level an operation needs. Each public check goes through has, which calls
 * effectiveAccess and then allows. effectiveAccess tries sources in a fixed order and returns the
 * first match: anonymous public view, form creator, workspace owner, direct per-form role,
 * workspace participant, then public view. The read-answers check turns off both public fallbacks,
 * so a form being public never grants it on its own.
 */
package io.taltelix.security;

import io.taltelix.model.enums.FormAccess;
import io.taltelix.repository.FormRepository;
import io.taltelix.repository.UserFormRoleRepository;
import io.taltelix.repository.UserRepository;
import io.taltelix.repository.WorkspaceRepository;
import io.taltelix.service.WorkspaceRoleService;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class FormAcl {

    private final FormRepository formRepository;
    private final UserRepository userRepository;
    private final UserFormRoleRepository userFormRoleRepository;
    private final WorkspaceRepository workspaceRepository;
    private final WorkspaceRoleService workspaceRoleService;

    public boolean canView(UUID formId, Long uid) {
        return has(formId, uid, FormAccess.VIEW);
    }

    public boolean canReadAnswers(UUID formId, Long uid) {
        // Passing false drops the public fallback, so an anonymous caller on a public form gets
        // null and is denied.
        return has(formId, uid, FormAccess.VIEW, false);
    }

    public boolean canEdit(UUID formId, Long uid) {
        return has(formId, uid, FormAccess.EDIT);
    }

    public boolean canManage(UUID formId, Long uid) {
        return has(formId, uid, FormAccess.FULL);
    }

    public FormAccess effectiveAccess(UUID formId, Long uid) {
        return effectiveAccess(formId, uid, true);
    }

    /**
     * Returns null when the form is missing or nothing grants access; a null uid on a private form
     * also ends with null.
     */
    private FormAccess effectiveAccess(UUID formId, Long uid, boolean includePublicFallback) {
        var form = formRepository.findById(formId).orElse(null);
        if (form == null) return null;

        if (includePublicFallback && form.isPublic() && uid == null) {
            return FormAccess.VIEW;
        }

        var user = uid != null ? userRepository.findById(uid).orElse(null) : null;
        // A uid that matches no user stops here only for private forms; on public forms evaluation
        // continues with a null user.
        if (user == null && !form.isPublic()) return null;

        if (uid != null && form.getUserId() != null && form.getUserId().equals(uid)) {
            return FormAccess.FULL;
        }

        if (uid != null && form.getWorkspaceId() != null) {
            var ws = workspaceRepository.findById(form.getWorkspaceId()).orElse(null);
            if (ws != null && workspaceRoleService.isOwner(user, ws)) {
                return FormAccess.FULL;
            }
        }

        // A direct per-form role is checked before workspace participation, so it can set a
        // participant's access below EDIT, for example to VIEW.
        if (uid != null) {
            var direct = userFormRoleRepository.findByUser_IdAndForm_Id(uid, formId);
            if (direct.isPresent()) {
                return direct.get().getRole();
            }
        }

        if (uid != null && form.getWorkspaceId() != null) {
            var ws = workspaceRepository.findById(form.getWorkspaceId()).orElse(null);
            if (ws != null && workspaceRoleService.isParticipant(user, ws)) {
                return FormAccess.EDIT;
            }
        }

        if (includePublicFallback && form.isPublic()) {
            return FormAccess.VIEW;
        }
        return null;
    }

    private boolean has(UUID formId, Long uid, FormAccess need) {
        return has(formId, uid, need, true);
    }

    private boolean has(UUID formId, Long uid, FormAccess need, boolean includePublicFallback) {
        return allows(effectiveAccess(formId, uid, includePublicFallback), need);
    }

    private boolean allows(FormAccess have, FormAccess need) {
        // Levels form a ladder FULL > EDIT > VIEW; for example, have EDIT with need FULL returns
        // false.
        if (have == null || have == FormAccess.NONE) return false;
        return switch (have) {
            case FULL -> true;
            case EDIT -> need == FormAccess.EDIT || need == FormAccess.VIEW;
            case VIEW -> need == FormAccess.VIEW;
            default -> false;
        };
    }
}
