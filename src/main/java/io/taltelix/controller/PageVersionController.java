/*
 * Serves page version history under /v1/pages/{pageId}/versions: viewing one version, listing
 * versions, copying a version into a new page, deleting, exporting as PDF, and restoring. Each
 * endpoint first asks PageAccessService for the right level of permission and answers 403 with an
 * ApiErrorResponse coded ERR_403 before touching version data. Viewing, listing and PDF export
 * need view rights, copy and restore need edit rights, and delete needs manage rights. The PDF
 * export builds a Page projection of the version, exports it, and names the file after the
 * sanitised title, falling back to the version number.
 */
package io.taltelix.controller;

import io.taltelix.model.entity.Page;
import io.taltelix.model.entity.PageVersion;
import io.taltelix.payload.pageversion.PageVersionViewDto;
import io.taltelix.security.CurrentUser;
import io.taltelix.security.UserPrincipal;
import io.taltelix.service.PageAccessService;
import io.taltelix.service.PagePdfExportService;
import io.taltelix.service.PageVersionQueryService;
import io.taltelix.service.PageVersionService;
import io.taltelix.payload.ApiErrorResponse;

import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/pages")
@RequiredArgsConstructor
public class PageVersionController {

    private final PageAccessService pageAccessService;
    private final PageVersionService pageVersionService;
    private final PageVersionQueryService pageVersionQueryService;
    private final PagePdfExportService pagePdfExportService;

    @CrossOrigin
    @GetMapping("/{pageId}/versions/{versionId}")
    @PreAuthorize("hasAnyRole('USER', 'ADMIN')")
    public ResponseEntity<?> getVersionById(
            @PathVariable UUID pageId,
            @PathVariable UUID versionId,
            @CurrentUser UserPrincipal currentUser
    ) {
        // The principal is dereferenced directly here, as in every endpoint of this controller.
        Long uid = currentUser.getId();
        if (!pageAccessService.canView(pageId, uid)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "You don't have permission to view this version", "ERR_403"));
        }
        // Fetched only after the permission check; what happens for an unknown version or one
        // belonging to another page is decided by the version service.
        PageVersion version = pageVersionService.get(pageId, versionId);
        // Flattens the entity into the view DTO: the action type is sent by enum name and the
        // source version only by id, each null when absent, while raw content, content bytes and
        // snapshot bytes are passed along as stored.
        PageVersionViewDto dto = new PageVersionViewDto(
                version.getId(),
                version.getVersionNo(),
                version.getCreatedAt(),
                version.getCreatedBy(),
                version.getTitle(),
                version.getIcon(),
                version.getCoverPictureUrl(),
                version.getVerticalPosition(),
                version.getContent(),
                version.getContentBytes(),
                version.getSnapshotBytes(),
                version.getPath(),
                version.getFont(),
                version.isSmallText(),
                version.isFullWidth(),
                version.isLock(),
                version.isPublic(),
                version.isHasChildren(),
                version.isCrypted(),
                version.getComment(),
                version.getLabel(),
                version.getActionType() != null ? version.getActionType().name() : null,
                version.getSourceVersion() != null ? version.getSourceVersion().getId() : null,
                version.getChecksum()
        );
        return ResponseEntity.ok(dto);
    }

    @CrossOrigin
    @GetMapping("/{pageId}/versions")
    @PreAuthorize("hasAnyRole('USER', 'ADMIN')")
    public ResponseEntity<?> getVersions(
            @PathVariable UUID pageId,
            @RequestParam(defaultValue = "0") int offset,
            @RequestParam(defaultValue = "20") int limit,
            @CurrentUser UserPrincipal currentUser
    ) {
        Long uid = currentUser.getId();
        if (!pageAccessService.canView(pageId, uid)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "You don't have permission to view versions", "ERR_403"));
        }
        // offset and limit default to 0 and 20 and are handed to the query service without further
        // validation.
        return ResponseEntity.ok(pageVersionQueryService.list(pageId, offset, limit));
    }

    @CrossOrigin
    @PostMapping("/{pageId}/versions/{versionId}/copy")
    @PreAuthorize("hasAnyRole('USER', 'ADMIN')")
    public ResponseEntity<?> copyVersion(
            @PathVariable UUID pageId,
            @PathVariable UUID versionId,
            @CurrentUser UserPrincipal currentUser
    ) {
        Long uid = currentUser.getId();
        if (!pageAccessService.canEdit(pageId, uid)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "You don't have permission to copy this version", "ERR_403"));
        }
        Page copied = pageVersionService.copyVersion(pageId, versionId, uid);
        // Copying produces a new page, answered with 201 and only that page's id as a string.
        return ResponseEntity.status(HttpStatus.CREATED).body(Map.of("id", copied.getId().toString()));
    }

    @CrossOrigin
    @DeleteMapping("/{pageId}/versions/{versionId}")
    @PreAuthorize("hasAnyRole('USER', 'ADMIN')")
    public ResponseEntity<?> deleteVersion(
            @PathVariable UUID pageId,
            @PathVariable UUID versionId,
            @CurrentUser UserPrincipal currentUser
    ) {
        Long uid = currentUser.getId();
        // Deleting a version requires manage rights on the page
        if (!pageAccessService.canManage(pageId, uid)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "You don't have permission to delete this version", "ERR_403"));
        }
        pageVersionService.delete(pageId, versionId);
        // Success returns 204 with no body.
        return ResponseEntity.noContent().build();
    }

    @CrossOrigin
    @GetMapping("/{pageId}/versions/{versionId}/pdf")
    @PreAuthorize("hasAnyRole('USER', 'ADMIN')")
    public ResponseEntity<?> getVersionAsPdf(
            @PathVariable UUID pageId,
            @PathVariable UUID versionId,
            @CurrentUser UserPrincipal currentUser
    ) {
        Long uid = currentUser.getId();
        if (!pageAccessService.canView(pageId, uid)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "You don't have permission to download this version as pdf", "ERR_403"));
        }
        // The projection is a Page assembled from the version's data, so the PDF reflects that
        // version rather than the current page.
        Page projection = pageVersionService.buildPageProjection(pageId, versionId);
        // Encrypted versions are not exported at all and get 204 instead of a PDF.
        if (projection.isIscrypted()) {
            return ResponseEntity.status(HttpStatus.NO_CONTENT)
                    .body("No content available to convert to PDF");
        }

        byte[] pdf = pagePdfExportService.export(projection);
        // An exporter result of zero bytes is treated the same way as an encrypted version.
        if (pdf.length == 0) {
            return ResponseEntity.status(HttpStatus.NO_CONTENT)
                    .body("No content available to convert to PDF");
        }
        String safeName = sanitizeFileName(projection.getTitle());
        // If title is empty/blank, keep a stable default.
        if (safeName.isBlank()) {
            // The version is read a second time only when the title yields no usable name; for
            // version number 7 the download becomes page-version-v7.pdf.
            PageVersion version = pageVersionService.get(pageId, versionId);
            safeName = "page-version-v" + version.getVersionNo();
        }

        // The sanitised name is wrapped in quotes inside Content-Disposition, and since double
        // quotes and line breaks are stripped by sanitizeFileName they cannot end the header value
        // early.
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_PDF_VALUE)
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + safeName + ".pdf\"")
                .body(pdf);
    }

    @CrossOrigin
    @PostMapping("/{pageId}/versions/{versionId}/restore")
    @PreAuthorize("hasAnyRole('USER', 'ADMIN')")
    public ResponseEntity<?> restoreVersion(
            @PathVariable UUID pageId,
            @PathVariable UUID versionId,
            @CurrentUser UserPrincipal currentUser
    ) {
        Long uid = currentUser.getId();
        if (!pageAccessService.canEdit(pageId, uid)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "You don't have permission to restore this version", "ERR_403"));
        }
        // Restore returns a PageVersion whose id and number are reported as newVersionId and
        // newVersionNo, next to the version it was restored from.
        PageVersion newSnapshot = pageVersionService.restore(pageId, versionId, uid);
        return ResponseEntity.ok(Map.of(
                "restoreFrom", versionId.toString(),
                "newVersionId", newSnapshot.getId().toString(),
                "newVersionNo", newSnapshot.getVersionNo()
        ));
    }

    /**
     * Each run of consecutive unsafe characters becomes a single underscore before trimming, so
     * "Q1: plan//draft" becomes "Q1_ plan_draft". A null title gives an empty string, which the
     * caller then replaces with the version-number name.
     */
    private String sanitizeFileName(String fileName) {
        if (fileName == null) return "";
        // Replaces filesystem-unsafe characters and line breaks with underscores.
        return fileName.replaceAll("[\\\\/:*?\"<>|\\r\\n]+", "_").trim();
    }
}
