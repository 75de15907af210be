/*
 * Serves a paged list of soft-deleted forms in one workspace, and only the workspace owner may see
 * it. getTrash checks the actor, builds a page request sorted by deletion time, and chooses the
 * repository query with or without a name filter. Each form is mapped through toTrashItem, and the
 * list is returned in a map together with pagination figures.
 */
package io.taltelix.service;

import io.taltelix.exception.ApiOperationException;
import io.taltelix.model.entity.Form;
import io.taltelix.model.entity.User;
import io.taltelix.model.entity.Workspace;
import io.taltelix.repository.FormTrashQueryRepository;
import io.taltelix.repository.UserRepository;
import io.taltelix.repository.WorkspaceRepository;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class FormTrashQueryService {

    private final FormTrashQueryRepository formTrashQueryRepository;
    private final WorkspaceRepository workspaceRepository;
    private final UserRepository userRepository;
    private final WorkspaceRoleService workspaceRoleService;

    @Transactional(readOnly = true)
    public Map<String, Object> getTrash(UUID workspaceId, int offset, int limit, String query, Long actorId) {
        // A missing workspace raises IllegalStateException, not the FORBIDDEN exception used for
        // the access check below.
        Workspace workspace = workspaceRepository.findById(workspaceId)
                .orElseThrow(() -> new IllegalStateException("Workspace not found"));
        // An unknown actor id gets null here, so it is rejected exactly like a non-owner.
        User actor = userRepository.findById(actorId).orElse(null);
        if (actor == null || !workspaceRoleService.isOwner(actor, workspace)) {
            throw new FormTrashQueryException(HttpStatus.FORBIDDEN, "Only owner can view workspace trash", "ERR403");
        }

        // The limit is clamped to at least 1, since PageRequest rejects a smaller size; a limit of
        // 0 or -5 becomes 1.
        int safeLimit = Math.max(1, limit);
        // offset is used as a zero-based page index, not a row offset: offset 2 with limit 10
        // returns rows 20 to 29. A negative value becomes page 0.
        int pageIndex = Math.max(0, offset);
        // Ascending id breaks ties between forms deleted at the same instant, so page boundaries
        // stay stable between requests.
        Sort sort = Sort.by(
                Sort.Order.desc("deletedAt"),
                Sort.Order.asc("id")
        );
        Pageable pageable = PageRequest.of(pageIndex, safeLimit, sort);
        // A null or whitespace-only query becomes an empty term, which selects the unfiltered
        // query below.
        String term = query == null ? "" : query.trim();

        Page<Form> forms = term.isEmpty()
                ? formTrashQueryRepository.findByWorkspaceIdAndDeletedAtIsNotNull(workspaceId, pageable)
                : formTrashQueryRepository.findByWorkspaceIdAndNameContainingIgnoreCaseAndDeletedAtIsNotNull(
                workspaceId, term, pageable
        );

        List<Map<String, Object>> responseForms = forms.getContent().stream()
                .map(this::toTrashItem)
                .toList();

        Map<String, Object> response = new HashMap<>();
        // "offset" and "page" both carry the same page index.
        response.put("pagination", Map.of(
                "offset", pageIndex,
                "page", pageIndex,
                "limit", safeLimit,
                "total", forms.getTotalElements(),
                "totalPages", forms.getTotalPages()
        ));
        response.put("forms", responseForms);
        return response;
    }

    private Map<String, Object> toTrashItem(Form form) {
        // LinkedHashMap keeps the keys in insertion order, so id, title, icon and deletedAt
        // serialize in that order.
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", form.getId().toString());
        item.put("title", form.getName());
        item.put("icon", form.getIcon());
        item.put("deletedAt", form.getDeletedAt());
        return item;
    }

    /**
     * Passes the HTTP status, message and error code to ApiOperationException unchanged.
     */
    public static final class FormTrashQueryException extends ApiOperationException {
        public FormTrashQueryException(HttpStatus status, String message, String errorCode) {
            super(status, message, errorCode);
        }
    }
}
