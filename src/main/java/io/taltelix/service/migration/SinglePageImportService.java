/*
 * Imports one uploaded file as a new page, placed either under an existing parent page or at the
 * top level of a workspace. importSingle first validates its arguments, then resolves the
 * workspace and parent, then checks the caller's right to create there. Only after those checks
 * does it pass the bytes to PageImportDispatcher, which turns them into a content map. It then
 * saves the page and marks the parent as having children. Everything runs in one transaction, so
 * the new page and the parent's flag are committed or rolled back together.
 */
package io.taltelix.service.migration;

import io.taltelix.model.entity.Page;
import io.taltelix.model.entity.User;
import io.taltelix.model.entity.Workspace;
import io.taltelix.model.enums.ImportType;
import io.taltelix.repository.PageRepository;
import io.taltelix.repository.UserRepository;
import io.taltelix.repository.WorkspaceRepository;
import io.taltelix.service.PageAccessService;
import io.taltelix.service.WorkspaceRoleService;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class SinglePageImportService {

    private final UserRepository userRepository;
    private final WorkspaceRepository workspaceRepository;
    private final WorkspaceRoleService workspaceRoleService;
    private final PageRepository pageRepository;
    private final PageAccessService pageAccessService;
    private final PageImportDispatcher pageImportDispatcher;

    /**
     * Returns the id of the saved page. All checks and lookups happen before any repository write,
     * so a rejected call leaves nothing behind.
     */
    @Transactional
    public UUID importSingle(
            ImportType type,
            UUID workspaceId,
            UUID parentId,
            String title,
            byte[] bytes,
            String originalFilename,
            String contentType,
            Long userId
    ) {
        if (userId == null) throw new SecurityException("Unauthorized");
        // An empty array is rejected the same way as a null one.
        if (bytes == null || bytes.length == 0) throw new IllegalArgumentException("File is empty");
        if (type == null) throw new IllegalArgumentException("Import type is required");

        WorkspaceAndParent ctx = resolveWorkspaceAndParentOrThrow(workspaceId, parentId);
        ensureCanCreateOrThrow(ctx.workspace, ctx.parentPage, userId);

        // A null or blank title falls back to the file name without its extension, so a blank
        // title with "notes.md" gives "notes".
        final String safeTitle = (title != null && !title.isBlank())
                ? title
                : defaultTitleFromFile(originalFilename);

        final String reference = buildReference(safeTitle);

        // The dispatcher chooses the converter by type, and its map is stored as the page content
        // unchanged.
        Map<String, Object> content = pageImportDispatcher.importContent(
                type, bytes, originalFilename, safeTitle, userId
        );

        Page newPage = new Page();
        newPage.setTitle(safeTitle);
        newPage.setContent(content);
        newPage.setFavorite(new ArrayList<>());
        newPage.setWorkspace(ctx.workspace);
        newPage.setCreatedAt(new Date());
        newPage.setUpdatedAt(new Date());
        newPage.setReference(reference);
        newPage.setOrder(0);
        newPage.setIscrypted(false);

        if (ctx.parentPage != null) {
            newPage.setParentPage(ctx.parentPage);
            // A public parent makes the child public; under a private parent or at the top level,
            // the flag is left as a new Page has it.
            if (ctx.parentPage.isPublic()) newPage.setPublic(true);
        }

        Page saved = pageRepository.save(newPage);

        // hasChildren may be null, and Boolean.TRUE.equals treats null as false, so the parent is
        // saved again only when its flag is not already true.
        if (ctx.parentPage != null && !Boolean.TRUE.equals(ctx.parentPage.isHasChildren())) {
            ctx.parentPage.setHasChildren(true);
            pageRepository.save(ctx.parentPage);
        }

        return saved.getId();
    }

    /* ===================== helpers ===================== */

    private static class WorkspaceAndParent {
        /**
         * parentPage is null when the page is created at the workspace top level.
         */
        final Workspace workspace;
        final Page parentPage;
        WorkspaceAndParent(Workspace w, Page p) { this.workspace = w; this.parentPage = p; }
    }

    /**
     * When parentId is given, the workspace is taken from the parent and workspaceId is ignored.
     * workspaceId is required only without a parent. A missing row raises NoSuchElementException.
     */
    private WorkspaceAndParent resolveWorkspaceAndParentOrThrow(UUID workspaceId, UUID parentId) {
        Page parentPage = null;
        if (parentId != null) {
            parentPage = pageRepository.findById(parentId)
                    .orElseThrow(() -> new NoSuchElementException("Parent page not found"));
            // Either a deletion timestamp or the deleted flag is enough to count the parent as
            // deleted.
            if (parentPage.getDeletedAt() != null || parentPage.isDeleted()) {
                throw new IllegalStateException("Cannot create under deleted parent");
            }
        }

        Workspace workspace;
        if (parentPage != null) {
            workspace = parentPage.getWorkspace();
            if (workspace == null) throw new IllegalArgumentException("Workspace is missing");
        } else {
            if (workspaceId == null) throw new IllegalArgumentException("workspaceId is required when parentId is null");
            workspace = workspaceRepository.findById(workspaceId)
                    .orElseThrow(() -> new NoSuchElementException("Workspace not found"));
        }

        if (parentPage != null && parentPage.getWorkspace() != null
                && !parentPage.getWorkspace().getId().equals(workspace.getId())) {
            throw new IllegalArgumentException("Parent and child must be in the same workspace");
        }

        return new WorkspaceAndParent(workspace, parentPage);
    }

    /**
     * Under a parent, only pageAccessService.canCreateChild decides and workspace roles are not
     * consulted. At the top level, the user must be the workspace owner or a participant.
     */
    private void ensureCanCreateOrThrow(Workspace workspace, Page parentPage, Long uid) {
        if (parentPage != null) {
            if (!pageAccessService.canCreateChild(parentPage.getId(), uid)) {
                throw new SecurityException("EDIT (or FULL) access to parent is required");
            }
            return;
        }
        // An unknown user id is reported as a SecurityException, not as a missing row.
        User user = userRepository.findById(uid).orElseThrow(() -> new SecurityException("User not found"));
        boolean isOwner = workspaceRoleService.isOwner(user, workspace);
        boolean isParticipant = workspaceRoleService.isParticipant(user, workspace);
        if (!isOwner && !isParticipant) {
            throw new SecurityException("You do not have permission");
        }
    }

    /**
     * Only the last extension is cut: "report.v2.docx" gives "report.v2". A leading dot at index 0
     * keeps the whole name, so ".env" stays ".env".
     */
    private String defaultTitleFromFile(String originalName) {
        if (originalName == null || originalName.isBlank()) return "Imported page";
        int dot = originalName.lastIndexOf('.');
        return dot > 0 ? originalName.substring(0, dot) : originalName;
    }

    /**
     * Each run of whitespace or slashes becomes one hyphen, then a hyphen and the first 8
     * characters of a random UUID are appended. For example, "My  Notes/2" becomes
     * "My-Notes-2-3f9a1c2e".
     */
    private String buildReference(String safeTitle) {
        String kebabTitle = safeTitle.trim().replaceAll("[\\s/]+", "-");
        return kebabTitle + "-" + UUID.randomUUID().toString().substring(0, 8);
    }
}
