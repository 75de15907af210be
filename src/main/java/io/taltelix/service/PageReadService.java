/*
 * Serves read-only views of one page: the page entity for PDF use, a details summary with archive
 * state and the caller's role label, the content map, and the display settings. Each public method
 * first loads the page by id and throws a not-found PageReadException when it is absent, then asks
 * PageAccessService whether the actor may view it. Because of that order, a missing page yields
 * 404 before any permission check can yield 403. The details method also combines the owner
 * lookup, PageArchiveService checks and PageAccessService checks into one PageDetails record.
 */
package io.taltelix.service;

import io.taltelix.exception.ApiOperationException;
import io.taltelix.model.entity.Page;
import io.taltelix.model.entity.User;
import io.taltelix.model.enums.PageAccess;
import io.taltelix.repository.PageRepository;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class PageReadService {

    private final PageRepository pageRepository;
    private final PageAccessService pageAccessService;
    private final PageArchiveService pageArchiveService;
    private final PageOwnerService pageOwnerService;

    @Transactional(readOnly = true)
    public Page getPdfPage(UUID pageId, Long actorId) {
        var page = pageRepository.findById(pageId)
                .orElseThrow(() -> new PageReadException(HttpStatus.NOT_FOUND, "Page not found", null));
        // Unlike getPage, this path also treats a page as missing when either deletion marker is
        // set, the timestamp or the flag.
        if (page.getDeletedAt() != null || page.isDeleted()) {
            throw new PageReadException(HttpStatus.NOT_FOUND, "Page not found", null);
        }
        assertCanView(pageId, actorId);
        return page;
    }

    @Transactional(readOnly = true)
    public PageDetails getDetails(UUID pageId, Long actorId) {
        var page = getPage(pageId, "ERR59");
        assertCanView(pageId, actorId);
        var owner = pageOwnerService.resolveOwner(page.getWorkspace());
        // The page's own flag, the flag inherited from ancestors, and the combined effective state
        // are read separately so the caller can tell why a page is archived.
        var archivedExplicit = page.isArchived();
        var archivedInherited = pageArchiveService.hasArchivedAncestor(page);
        var archived = pageArchiveService.isArchivedEffective(page);

        // Restore is only offered when the page itself is archived, not when the archive comes
        // only from an ancestor.
        var canRestore = archivedExplicit && pageAccessService.canManageArchived(page.getId(), actorId);
        String effectiveRole;
        // Archived pages use the archived-specific access level, so even the owner gets FULL, EDIT
        // or VIEW and never OWNER; an owner whose archived access is EDIT is reported as "EDIT".
        if (archived) {
            PageAccess archivedAccess = pageAccessService.effectiveAccessArchived(page.getId(), actorId);
            // Any other archived access value, including NONE, falls through to "VIEW".
            effectiveRole = archivedAccess == PageAccess.FULL ? "FULL"
                    : archivedAccess == PageAccess.EDIT ? "EDIT" : "VIEW";
        } else if (owner.isPresent() && owner.get().getId().equals(actorId)) {
            effectiveRole = "OWNER";
        } else if (pageAccessService.canManage(page.getId(), actorId)) {
            effectiveRole = "FULL";
        } else if (pageAccessService.canEdit(page.getId(), actorId)) {
            effectiveRole = "EDIT";
        } else {
            // This fallback is reached only after assertCanView has passed, so VIEW is the minimum
            // the actor actually holds.
            effectiveRole = "VIEW";
        }
        // Unlike canRestore, permanent deletion is offered for any effectively archived page,
        // whether explicit or inherited.
        var canDeletePermanently = archived && pageAccessService.canManageArchived(page.getId(), actorId);
        return new PageDetails(page, owner, archived, archivedExplicit, archivedInherited, canRestore, canDeletePermanently, effectiveRole);
    }

    @Transactional(readOnly = true)
    public Map<String, Object> getContent(UUID pageId, Long actorId) {
        var page = getPage(pageId, "ERR61");
        assertCanView(pageId, actorId);
        return page.getContent();
    }

    @Transactional(readOnly = true)
    public PageSettings getSettings(UUID pageId, Long actorId) {
        var page = getPage(pageId, "ERR63");
        assertCanView(pageId, actorId);
        return new PageSettings(page.getFont(), page.isSmallText(), page.isFullWidth(), page.isLock());
    }

    /**
     * The error code lets callers tell which getter failed, for example "ERR59" for details and
     * "ERR61" for content.
     */
    private Page getPage(UUID pageId, String errorCode) {
        return pageRepository.findById(pageId)
                .orElseThrow(() -> new PageReadException(HttpStatus.NOT_FOUND, "Page not found", errorCode));
    }

    private void assertCanView(UUID pageId, Long userId) {
        if (!pageAccessService.canView(pageId, userId)) {
            throw new PageReadException(HttpStatus.FORBIDDEN, "You do not have permission to view this page", "ERR403");
        }
    }

    /**
     * Immutable result of getDetails; owner is empty when the workspace has no resolvable owner.
     */
    public record PageDetails(Page page,
                              Optional<User> owner,
                              boolean archived,
                              boolean archivedExplicit,
                              boolean archivedInherited,
                              boolean canRestore,
                              boolean canDeletePermanently,
                              String effectiveRole) {}

    public record PageSettings(String font, boolean smallText, boolean fullWidth, boolean lock) {}

    /**
     * Carries an HTTP status and an optional error code to ApiOperationException; the PDF path
     * passes a null code.
     */
    public static final class PageReadException extends ApiOperationException {
        public PageReadException(HttpStatus status, String message, String errorCode) {
            super(status, message, errorCode);
        }
    }
}
