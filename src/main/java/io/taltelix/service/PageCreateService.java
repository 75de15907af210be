/*
 * Creates a page, either under an existing parent page or at the root of a workspace, after
 * validating the request and the caller's rights. createPage runs its steps in a fixed order. It
 * resolves the parent first, because a parent decides the workspace. It then checks consistency
 * and access, builds and saves the page, takes an initial snapshot through pageWriteService, and
 * finally flags the parent as having children. Failures surface as PageCreationException carrying
 * an HTTP status and an error code, or as the archive exception for archived parents.
 */
package io.taltelix.service;

import io.taltelix.exception.ApiOperationException;
import io.taltelix.exception.ArchivedPageOperationException;
import io.taltelix.model.entity.Page;
import io.taltelix.model.entity.User;
import io.taltelix.model.entity.Workspace;
import io.taltelix.payload.PageRequestDTO;
import io.taltelix.repository.PageRepository;
import io.taltelix.repository.UserRepository;
import io.taltelix.repository.WorkspaceRepository;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class PageCreateService {

    /**
     * One shared generator supplies the random suffix of every page reference.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private final PageRepository pageRepository;
    private final WorkspaceRepository workspaceRepository;
    private final UserRepository userRepository;
    private final WorkspaceRoleService workspaceRoleService;
    private final PageAccessService pageAccessService;
    private final ContentSanitizationService contentSanitizationService;
    private final PageWriteService pageWriteService;
    private final PageArchiveService pageArchiveService;

    /**
     * Saving the page, taking the snapshot and updating the parent all run inside one Spring
     * transaction.
     */
    @Transactional
    public Page createPage(final PageRequestDTO pageRequest, final Long currentUserId) {
        // A null request leaves both ids null, so it has no parent and fails in resolveWorkspace
        // with BAD_REQUEST before buildPage would read it.
        final String wsIdRaw = pageRequest != null ? pageRequest.getWorkspaceId() : null;
        final String parentRaw = pageRequest != null ? pageRequest.getParentId() : null;

        // The parent must be resolved before the workspace, because a present parent overrides any
        // workspaceId in the request.
        final Page parentPage = resolveParentPage(parentRaw);
        final Workspace workspace = resolveWorkspace(wsIdRaw, parentPage);

        validateWorkspaceConsistency(parentPage, workspace);
        validateAccess(currentUserId, parentPage, workspace);

        final Page newPage = buildPage(pageRequest, workspace, parentPage);
        final Page savedPage = pageRepository.save(newPage);

        // snapshot v1
        pageWriteService.snapshotPage(savedPage, currentUserId, "Initial version");

        // Only the first child flips the flag, so a parent already marked is not saved again.
        if (parentPage != null && !parentPage.isHasChildren()) {
            parentPage.setHasChildren(true);
            pageRepository.save(parentPage);
        }
        return savedPage;
    }

    // ========= Helpers =========

    private Page resolveParentPage(final String parentRaw) {
        // A null or blank parentId means a root page; a malformed id makes UUID.fromString throw
        // IllegalArgumentException.
        if (parentRaw == null || parentRaw.isBlank()) return null;
        UUID parentId = UUID.fromString(parentRaw);
        Page parentPage = pageRepository.findById(parentId)
                .orElseThrow(() -> new PageCreationException(HttpStatus.NOT_FOUND, "Parent page not found", "ERR_NOT_FOUND"));
        // Either deletion marker (a timestamp or the flag) blocks creation with CONFLICT.
        if (parentPage.getDeletedAt() != null || parentPage.isDeleted()) {
            throw new PageCreationException(HttpStatus.CONFLICT, "Cannot create under deleted parent", "ERR_STATE");
        }
        // A parent that pageArchiveService reports as effectively archived also rejects new
        // children.
        if (pageArchiveService.isArchivedEffective(parentPage)) {
            throw new ArchivedPageOperationException("Cannot create under archived parent");
        }
        return parentPage;
    }

    private Workspace resolveWorkspace(final String workspaceIdRaw, final Page parentPage) {
        // With a parent, the workspaceId from the request is ignored entirely.
        if (parentPage != null) {
            Workspace ws = parentPage.getWorkspace();
            if (ws == null) {
                throw new PageCreationException(HttpStatus.BAD_REQUEST, "Workspace is missing", "ERR_WORKSPACE");
            }
            return ws;
        }
        if (workspaceIdRaw == null || workspaceIdRaw.isBlank()) {
            throw new PageCreationException(HttpStatus.BAD_REQUEST, "workspaceId is required when parentId is null", "ERR_WORKSPACE");
        }
        return workspaceRepository.findById(UUID.fromString(workspaceIdRaw))
                .orElseThrow(() -> new PageCreationException(HttpStatus.NOT_FOUND, "Workspace not found", "ERR_NOT_FOUND"));
    }

    private void validateWorkspaceConsistency(final Page parentPage, final Workspace workspace) {
        if (parentPage != null && parentPage.getWorkspace() != null) {
            if (!parentPage.getWorkspace().getId().equals(workspace.getId())) {
                throw new PageCreationException(HttpStatus.BAD_REQUEST, "Parent and child must be in the same workspace", "ERR_WS_MISMATCH");
            }
        }
    }

    /**
     * Child pages are authorised against the parent through pageAccessService. Root pages require
     * the user to be an owner or participant of the workspace.
     */
    private void validateAccess(final Long currentUserId, final Page parentPage, final Workspace workspace) {
        if (parentPage != null) {
            // любые роли FULL / EDIT (или спец. canCreateChild) могут создавать детей
            if (!pageAccessService.canCreateChild(parentPage.getId(), currentUserId)) {
                throw new PageCreationException(HttpStatus.FORBIDDEN,
                        "EDIT (or FULL) access to parent is required to create children", "ERR403");
            }
        } else {
            // An unknown user id is treated as lacking rights and yields FORBIDDEN, not NOT_FOUND.
            User user = userRepository.findById(currentUserId).orElse(null);
            boolean isOwner = user != null && workspaceRoleService.isOwner(user, workspace);
            boolean isParticipant = user != null && workspaceRoleService.isParticipant(user, workspace);
            if (!(isOwner || isParticipant)) {
                throw new PageCreationException(HttpStatus.FORBIDDEN, "You do not have permission to modify this page", "ERR403");
            }
        }
    }

    private Page buildPage(final PageRequestDTO pageRequest, final Workspace workspace, final Page parentPage) {
        String title = (pageRequest.getTitle() != null && !pageRequest.getTitle().isBlank())
                ? pageRequest.getTitle() : "Untitled";

        // Runs of whitespace and slashes collapse into one hyphen. For example, " My / Notes "
        // trims to "My / Notes" and becomes "My-Notes", giving a reference like "My-Notes-"
        // followed by 32 hex characters.
        String kebabTitle = title.trim().replaceAll("[\\s/]+", "-");
        String reference = kebabTitle + "-" + generateUniqueId();

        PageRequestDTO.CoverPicture coverPicture = pageRequest.getCoverPicture();
        PageRequestDTO.PageSettings pageSettings = pageRequest.getPageSettings();

        Page newPage = new Page();
        newPage.setTitle(title);
        newPage.setIcon(pageRequest.getIcon());
        if (coverPicture != null) {
            newPage.setCoverPictureUrl(coverPicture.getUrl());
            if (coverPicture.getVerticalPosition() != null) {
                newPage.setVerticalPosition(coverPicture.getVerticalPosition());
            }
        }
        if (pageRequest.getContent() != null) {
            newPage.setContent(contentSanitizationService.sanitizeContent(pageRequest.getContent()));
        }
        // A missing favorite list is stored as an empty list rather than null.
        newPage.setFavorite(pageRequest.getFavorite() != null ? pageRequest.getFavorite() : new ArrayList<>());

        // Without settings, font and the three flags keep whatever defaults Page has.
        if (pageSettings != null) {
            newPage.setFont(pageSettings.getFont());
            newPage.setSmallText(pageSettings.isSmallText());
            newPage.setFullWidth(pageSettings.isFullWidth());
            newPage.setLock(pageSettings.isLock());
        }

        // A single Date instance makes createdAt and updatedAt identical on creation.
        Date now = new Date();
        newPage.setPath(pageRequest.getPath());
        newPage.setWorkspace(workspace);
        newPage.setCreatedAt(now);
        newPage.setUpdatedAt(now);
        newPage.setReference(reference);
        newPage.setOrder(resolveOrder(pageRequest, workspace, parentPage));
        newPage.setIscrypted(false);
        newPage.setParentPage(parentPage);

        // public унасливается от родителя (если родитель public)
        if (parentPage != null && parentPage.isPublic()) {
            newPage.setPublic(true);
        }

        return newPage;
    }

    private int resolveOrder(final PageRequestDTO pageRequest, final Workspace workspace, final Page parentPage) {
        // An explicit order is taken as given, even if a sibling already uses it.
        if (pageRequest.getOrder() != null) return pageRequest.getOrder();
        Optional<Page> previousSibling = (parentPage != null)
                ? pageRepository.findTopByParentPage_IdAndDeletedAtIsNullOrderByOrderDesc(parentPage.getId())
                : pageRepository.findTopByWorkspace_IdAndParentPageIsNullAndDeletedAtIsNullOrderByOrderDesc(workspace.getId());
        // The order is appended after the highest non-deleted sibling. If that sibling has order
        // 4, the result is 5; with no siblings, -1 + 1 gives 0.
        return previousSibling.map(Page::getOrder).orElse(-1) + 1;
    }

    private String generateUniqueId() {
        // 16 random bytes format to 32 lowercase hex characters.
        byte[] randomBytes = new byte[16];
        SECURE_RANDOM.nextBytes(randomBytes);
        return HexFormat.of().formatHex(randomBytes);
    }

    /**
     * Passes status, message and code unchanged to ApiOperationException, so each failure maps to
     * its own HTTP status and error code.
     */
    public static class PageCreationException extends ApiOperationException {
        public PageCreationException(HttpStatus status, String message, String code) {
            super(status, message, code);
        }
    }
}
