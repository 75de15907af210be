/*
 * Runs page trash commands inside transactions: owner deletion (soft or permanent), restore from
 * trash, and a soft delete whose path depends on the actor's role. Each public method loads the
 * page by id and checks access through PageAccessService, plus ownership through
 * WorkspaceRoleService where needed. It then hands the state change to PageTrashService or
 * PageMoveService, except restore, which clears deletion markers itself and walks child pages
 * recursively. Failures surface as PageTrashCommandException with an HTTP status and error code.
 */
package io.taltelix.service;

import io.taltelix.exception.ApiOperationException;
import io.taltelix.model.entity.Page;
import io.taltelix.model.entity.User;
import io.taltelix.model.entity.Workspace;
import io.taltelix.repository.PageRepository;
import io.taltelix.repository.UserRepository;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Application service for page trash operations that edit page state.
 */
@Service
@RequiredArgsConstructor
public class PageTrashCommandService {

    private final PageRepository pageRepository;
    private final UserRepository userRepository;
    private final PageAccessService pageAccessService;
    private final WorkspaceRoleService workspaceRoleService;
    private final PageTrashService pageTrashService;
    private final PageMoveService pageMoveService;

    /**
     * Requires both edit access and workspace ownership, and an actor with no user record counts
     * as not owner. Only the string "true", in any letter case, selects permanent deletion, while
     * null or any other value falls through to a soft delete.
     */
    @Transactional
    public void deleteAsOwner(UUID pageId, String isPermanent, Long actorId) {
        Page page = pageRepository.findById(pageId).orElseThrow(() -> new PageTrashCommandException(HttpStatus.NOT_FOUND,
                "Page not found", "ERR47"));

        if (!pageAccessService.canEdit(pageId, actorId)) {
            throw new PageTrashCommandException(HttpStatus.FORBIDDEN, "You do not have permission to modify this page",
                    "ERR403");
        }

        User user = userRepository.findById(actorId).orElse(null);
        Workspace workspace = page.getWorkspace();
        if (user == null || !workspaceRoleService.isOwner(user, workspace)) {
            throw new PageTrashCommandException(HttpStatus.FORBIDDEN, "Only owner can delete/restore", "ERR403");
        }

        if ("true".equalsIgnoreCase(isPermanent)) {
            pageTrashService.deletePermanently(page);
            return;
        }

        pageTrashService.softDeleteAsOwner(page);
    }

    /**
     * Fails with BAD_REQUEST when the page has no deletion time, which becomes the cascade mark
     * compared against each descendant's.
     */
    @Transactional
    public void restoreFromTrash(UUID pageId, Long actorId) {
        Page page = pageRepository.findById(pageId).orElseThrow(() -> new PageTrashCommandException(HttpStatus.NOT_FOUND,
                "Page not found", "ERR49"));

        if (!pageAccessService.canEdit(pageId, actorId)) {
            throw new PageTrashCommandException(HttpStatus.FORBIDDEN, "You do not have permission to modify this page",
                    "ERR403");
        }

        Date cascadeMark = page.getDeletedAt();
        if (cascadeMark == null) {
            throw new PageTrashCommandException(HttpStatus.BAD_REQUEST, "Page is not deleted", "ERR_STATE");
        }

        // For a top-level page, descendants deleted before it also come back, while for a nested
        // page only those in the same cascade do.
        boolean includeEarlierDeletedDescendants = page.getParentPage() == null;
        restorePageFromTrash(page, cascadeMark, includeEarlierDeletedDescendants, true);
    }

    /**
     * Ownership is checked before manage rights: an owner soft-deletes in place, a non-owner
     * manager goes through PageMoveService, and anyone else gets FORBIDDEN.
     */
    @Transactional
    public SoftDeleteOutcome softDelete(UUID pageId, Long actorId) {
        Page page = pageRepository.findById(pageId).orElseThrow(() -> new PageTrashCommandException(HttpStatus.NOT_FOUND,
                "Page not found", "ERR_PAGE"));

        User user = userRepository.findById(actorId).orElse(null);
        boolean isOwner = user != null && page.getWorkspace() != null && workspaceRoleService.isOwner(user,
                page.getWorkspace());
        boolean isFull = pageAccessService.canManage(pageId, actorId);

        // Either the timestamp or the flag marks a page as trashed. A non-owner manager still
        // triggers the move here, yet the reported outcome is ALREADY_IN_TRASH.
        if (page.getDeletedAt() != null || page.isDeleted()) {
            if (!isOwner && isFull) {
                pageMoveService.softDeleteAsFullUser(pageId, actorId);
            }
            return SoftDeleteOutcome.ALREADY_IN_TRASH;
        }

        if (isOwner) {
            pageTrashService.softDeleteAsOwner(page);
            return SoftDeleteOutcome.MOVED_TO_OWNER_TRASH;
        }

        if (isFull) {
            pageMoveService.softDeleteAsFullUser(pageId, actorId);
            return SoftDeleteOutcome.BRANCH_MOVED_TO_ACTOR_TRASH;
        }

        throw new PageTrashCommandException(HttpStatus.FORBIDDEN, "You cannot move this page to trash", "ERR403");
    }

    /**
     * Clears both deletion markers, saves, then recurses into each child that has a deletion time.
     * Only the first call may detach the page from a parent that is still deleted, making it a
     * root page. Recursive calls pass false because their parent was just restored.
     */
    private void restorePageFromTrash(
            Page page,
            Date cascadeMark,
            boolean includeEarlierDeletedDescendants,
            boolean detachIfParentDeleted
    ) {
        Page parent = page.getParentPage();
        if (detachIfParentDeleted && parent != null && parent.getDeletedAt() != null) {
            page.setParentPage(null);
        }

        page.setDeletedAt(null);
        page.setDeleted(false);
        pageRepository.save(page);

        // Children with no deletion time are skipped, so their subtrees are not visited.
        List<Page> childPages = pageRepository.findByParentPage_Id(page.getId());
        for (Page child : childPages) {
            Date childDeletedAt = child.getDeletedAt();
            if (childDeletedAt == null) {
                continue;
            }

            // Children deleted at or after the restored page's deletion belong to the same cascade
            boolean sameCascade = !childDeletedAt.before(cascadeMark);
            if (!sameCascade && !includeEarlierDeletedDescendants) {
                continue;
            }

            restorePageFromTrash(child, cascadeMark, includeEarlierDeletedDescendants, false);
        }
    }

    /**
     * Result of softDelete, and each constant carries the message returned by getMessage.
     */
    public enum SoftDeleteOutcome {
        ALREADY_IN_TRASH("Already in trash"),
        MOVED_TO_OWNER_TRASH("Moved to owner's trash"),
        BRANCH_MOVED_TO_ACTOR_TRASH("Branch moved to your workspace and sent to your trash");

        private final String message;

        SoftDeleteOutcome(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Passes status, message and error code unchanged to ApiOperationException.
     */
    public static final class PageTrashCommandException extends ApiOperationException {
        public PageTrashCommandException(HttpStatus status, String message, String code) {
            super(status, message, code);
        }
    }
}
