/*
 * Validates a form-creation request, checks that the caller may work in the target workspace, and
 * saves a new form built from the request plus fixed defaults. The public create method runs its
 * checks in a fixed order: missing body, missing identity, a parentId that is present, missing
 * workspaceId, then it loads the workspace and user and tests workspace roles. Each failed check
 * throws ResponseStatusException with its HTTP status. Only after every check passes is the Form
 * built, using private helpers for list position, time limit and language text. The whole method
 * runs in one transaction, which covers both the order lookup and the save.
 */
package io.taltelix.service;

import io.taltelix.model.entity.Form;
import io.taltelix.model.entity.User;
import io.taltelix.model.entity.Workspace;
import io.taltelix.payload.CreateFormRequestDto;
import io.taltelix.repository.FormListReadRepository;
import io.taltelix.repository.FormRepository;
import io.taltelix.repository.UserRepository;
import io.taltelix.repository.WorkspaceRepository;
import io.taltelix.security.UserPrincipal;

import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ResponseStatusException;

@Service
public class FormCreateService {

    private final FormRepository formRepository;
    private final FormListReadRepository formListReadRepository;
    private final WorkspaceRepository workspaceRepository;
    private final UserRepository userRepository;
    private final WorkspaceRoleService workspaceRoleService;

    public FormCreateService(
        final FormRepository formRepository,
        final FormListReadRepository formListReadRepository,
        final WorkspaceRepository workspaceRepository,
        final UserRepository userRepository,
        final WorkspaceRoleService workspaceRoleService
    ) {
        this.formRepository = formRepository;
        this.formListReadRepository = formListReadRepository;
        this.workspaceRepository = workspaceRepository;
        this.userRepository = userRepository;
        this.workspaceRoleService = workspaceRoleService;
    }

    @Transactional
    public Form create(final CreateFormRequestDto request, final UserPrincipal currentUser) {
        if (request == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Request body is required");
        }
        // The body check runs before this one, but this one runs before the parentId and
        // workspaceId checks, so an anonymous caller whose body also carries a parentId gets 401,
        // not 400.
        if (currentUser == null || currentUser.getId() == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Authentication required");
        }
        if (request.getParentId() != null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Forms do not support parentId");
        }
        if (request.getWorkspaceId() == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "workspaceId is required");
        }

        Workspace workspace = this.workspaceRepository.findById(request.getWorkspaceId())
            .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Workspace not found"));
        Long userId = currentUser.getId();
        // A principal whose id matches no stored user is answered with 401 rather than 404.
        User user = this.userRepository.findById(userId)
            .orElseThrow(() -> new ResponseStatusException(HttpStatus.UNAUTHORIZED, "User not found"));
        // Access is granted when any one of the three role checks returns true; evaluation stops
        // at the first true, so the order only affects which checks run.
        boolean hasAccess = this.workspaceRoleService.isOwner(user, workspace)
            || this.workspaceRoleService.isOwnerOrAdmin(user, workspace)
            || this.workspaceRoleService.isParticipant(user, workspace);
        if (!hasAccess) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN,
                "You do not have permission to create forms in this workspace");
        }

        // A null flag counts as disabled; only an explicit true turns the limit on.
        boolean timeLimitEnabled = Boolean.TRUE.equals(request.getTimeLimitEnabled());
        Integer timeLimitSeconds = this.normalizeTimeLimitSeconds(timeLimitEnabled, request.getTimeLimitSeconds());
        Form form = new Form();
        form.setId(UUID.randomUUID());
        form.setUserId(userId);
        // A null or blank name falls back to "Untitled"; otherwise surrounding whitespace is
        // trimmed, so "  Quiz " is stored as "Quiz".
        form.setName(StringUtils.hasText(request.getName()) ? request.getName().trim() : "Untitled");
        form.setEditorConfig(request.getEditorConfig());
        form.setUiConfig(request.getUiConfig());
        form.setIcon(request.getIcon());
        // Always null, because requests carrying a parentId were rejected earlier in this method.
        form.setParentId(null);
        form.setWorkspaceId(workspace.getId());
        form.setOrder(this.resolveOrder(request, userId));
        form.setDeleted(false);
        form.setDeletedAt(null);
        // New forms always start non-public with zero submissions, whatever the request holds.
        form.setPublic(false);
        form.setSubmitCount(0);
        form.setTimeLimitEnabled(timeLimitEnabled);
        form.setTimeLimitSeconds(timeLimitSeconds);
        form.setPublicLang(this.normalizeNullableString(request.getPublicLang()));
        form.setAuthRequired(Boolean.TRUE.equals(request.getAuthRequired()));
        form.setSingleSubmissionOnly(Boolean.TRUE.equals(request.getSingleSubmissionOnly()));

        return this.formRepository.save(form);
    }

    /**
     * An explicit order from the request is used as given, even if it is negative or equal to an
     * existing form's order. Otherwise the lookup takes the user's form with the highest order
     * among those without deletedAt, breaking ties by id, and adds one. With no such form this
     * gives -1 + 1 = 0; with a top order of 4 it gives 5. The lookup is keyed by user only, so
     * forms in other workspaces count too.
     */
    private int resolveOrder(final CreateFormRequestDto request, final Long userId) {
        if (request.getOrder() != null) {
            return request.getOrder();
        }

        return this.formListReadRepository
            .findTopByUserIdAndDeletedAtIsNullOrderByOrderDescIdDesc(userId)
            .map(Form::getOrder)
            .orElse(-1) + 1;
    }

    /**
     * A disabled limit is stored as null even if seconds were sent. An enabled limit needs a value
     * of at least 1, so null, 0 or -5 fails with 400, while 90 passes through unchanged.
     */
    private Integer normalizeTimeLimitSeconds(final boolean timeLimitEnabled, final Integer timeLimitSeconds) {
        if (!timeLimitEnabled) {
            return null;
        }
        if (timeLimitSeconds == null || timeLimitSeconds < 1) {
            throw new ResponseStatusException(
                HttpStatus.BAD_REQUEST,
                "timeLimitSeconds must be greater than 0 when timeLimitEnabled is true"
            );
        }
        return timeLimitSeconds;
    }

    /**
     * Turns null, empty and whitespace-only input into null and trims everything else, so " en "
     * becomes "en".
     */
    private String normalizeNullableString(final String value) {
        if (!StringUtils.hasText(value)) {
            return null;
        }
        return value.trim();
    }
}
