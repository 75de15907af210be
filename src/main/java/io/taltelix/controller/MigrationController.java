/*
 * Exposes the page import endpoints: a single-file import, an asynchronous ZIP import job, a
 * multi-file batch upload, and status lookups for batches and jobs. The single import delegates to
 * PageMigrationService and, on success, rewrites the body into a small id map through
 * extractPageId, so its result can be polled like a job. The job lookup first reads ImportJob
 * records and otherwise falls back to the page table, building a finished job view from the page;
 * this lets ids returned by the single import be polled through the same endpoint. The batch
 * upload hands the service's items to the tracking service, which returns the batchId that the
 * batch status endpoint is queried with.
 */
package io.taltelix.controller;

import io.taltelix.model.entity.ImportJob;
import io.taltelix.model.entity.Page;
import io.taltelix.model.enums.ImportJobStatus;
import io.taltelix.model.enums.ImportSource;
import io.taltelix.model.enums.ImportType;
import io.taltelix.payload.ImportBatchMixedResponseDto;
import io.taltelix.payload.ImportBatchStatusResponseDto;
import io.taltelix.payload.ImportBatchUploadResponseDto;
import io.taltelix.payload.ImportJobDto;
import io.taltelix.repository.ImportJobRepository;
import io.taltelix.repository.PageRepository;
import io.taltelix.security.CurrentUser;
import io.taltelix.security.UserPrincipal;
import io.taltelix.service.PageAccessService;
import io.taltelix.service.migration.ImportBatchService;
import io.taltelix.service.migration.ImportBatchTrackingService;
import io.taltelix.service.migration.ImportFileTypeResolver;
import io.taltelix.service.migration.ImportJobService;
import io.taltelix.service.migration.PageMigrationService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/v1/migration")
@RequiredArgsConstructor
@SuppressWarnings("null")
public class MigrationController {

    private final PageMigrationService pageMigrationService;
    private final ImportJobService importJobService;
    private final ImportJobRepository importJobRepository;
    private final ImportBatchService importBatchService;
    private final ImportBatchTrackingService importBatchTrackingService;
    private final PageRepository pageRepository;
    private final PageAccessService pageAccessService;

    @PostMapping(value = "/pages/import")
    @PreAuthorize("hasAnyRole('USER', 'ADMIN')")
    public ResponseEntity<Object> importPage(
            @RequestParam(value = "type", required = false) ImportType type,
            @RequestParam(value = "workspaceId", required = false) UUID workspaceId,
            @RequestParam(value = "parentId", required = false) UUID parentId,
            @RequestParam(value = "title", required = false) String title,
            @RequestParam("file") MultipartFile file,
            @CurrentUser UserPrincipal currentUser
    ) {
        // An explicit type parameter wins; otherwise the type is resolved from the uploaded file,
        // and a null result means no supported type was recognised, which yields 400 with
        // ERR_IMPORT_TYPE before the service is called.
        ImportType effectiveType = (type != null) ? type : ImportFileTypeResolver.resolveOrNull(file);
        if (effectiveType == null) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new io.taltelix.payload.ApiErrorResponse(false, "Unsupported file type", "ERR_IMPORT_TYPE"));
        }
        ResponseEntity<Object> result = pageMigrationService.importOne(effectiveType, workspaceId, parentId, title, file, currentUser);
        // Non-2xx responses from the service pass through untouched, so its own error body and
        // status reach the client.
        if (!result.getStatusCode().is2xxSuccessful()) {
            return result;
        }
        String pageId = extractPageId(result.getBody());
        // When no id can be pulled from the body (an unexpected body type, or a map without id or
        // jobId), the original successful response is returned as is rather than an empty map.
        if (pageId == null || pageId.isBlank()) {
            return result;
        }
        // LinkedHashMap keeps jobId ahead of id in the JSON; both hold the same value so clients
        // reading either key work, and the service's status code is kept, so a 201 stays 201.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("jobId", pageId);
        body.put("id", pageId);
        return ResponseEntity.status(result.getStatusCode()).body(body);
    }

    /**
     * Async ZIP import job; its status is polled by job id.
     */
    @CrossOrigin
    @PostMapping(value = "/pages/import-zip")
    @PreAuthorize("hasAnyRole('USER', 'ADMIN')")
    public ResponseEntity<Object> importZip(
            @RequestParam(value = "source", required = false, defaultValue = "AUTO") ImportSource importSource,
            @RequestParam("workspaceId") UUID workspaceId,
            @RequestParam(value = "parentId", required = false) UUID parentId,
            @RequestParam(value = "title", required = false) String title,
            @RequestParam("file") MultipartFile file,
            @CurrentUser UserPrincipal currentUser
    ) {
        // A missing principal or id gives 401 before any job is created.
        Long uid = currentUser != null ? currentUser.getId() : null;
        if (uid == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }
        var job = importJobService.createZipJob(importSource, workspaceId, parentId, title, file, uid);
        // Returns 202 with the same two-key shape as the rewritten single-import body, both keys
        // holding the job id as a string.
        return ResponseEntity.accepted().body(Map.of("jobId", job.getId().toString(), "id", job.getId().toString()));
    }

    /**
     * Multi-file upload endpoint (workspaceId is optional).
     * Registers the batch and returns its batchId and items; see the batch tracking endpoint for status.
     */
    @PostMapping(value = "/pages/import-batch")
    @PreAuthorize("hasAnyRole('USER', 'ADMIN')")
    public ResponseEntity<ImportBatchUploadResponseDto> importBatch(
        @RequestParam(value = "source", required = false, defaultValue = "AUTO") ImportSource importSource,
        @RequestParam(value = "type", required = false) ImportType forcedSingleType,
        @RequestParam(value = "workspaceId", required = false) UUID workspaceId,
        @RequestParam(value = "parentId", required = false) UUID parentId,
        @RequestParam(value = "title", required = false) String title,
        @RequestParam("files") List<MultipartFile> files,
        @CurrentUser UserPrincipal currentUser
    ) {
        if (currentUser == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }

        var dto = importBatchService.importBatch(importSource, forcedSingleType, workspaceId, parentId, title, files, currentUser);
        // The id returned by registration, not dto.getBatchId() directly, is what the response and
        // later status queries use.
        String batchId = importBatchTrackingService.registerBatch(dto.getBatchId(), dto.getItems());
        var responseDto = importBatchTrackingService.toUploadResponse(batchId, dto.getItems());
        return ResponseEntity.ok(responseDto);
    }

    @GetMapping(value = "/import-batches/{batchId}")
    @PreAuthorize("hasAnyRole('USER', 'ADMIN')")
    public ImportBatchStatusResponseDto getBatch(@PathVariable String batchId) {
        // Lookup is delegated entirely to the tracking service using the raw path string.
        return importBatchTrackingService.getBatchStatus(batchId);
    }

    @GetMapping(value = "/import-jobs/{jobId}")
    @PreAuthorize("hasAnyRole('USER', 'ADMIN')")
    public ImportJobDto get(@PathVariable UUID jobId, @CurrentUser UserPrincipal currentUser) {
        Long uid = currentUser != null ? currentUser.getId() : null;
        // A miss here is not yet an error: the id may instead be a page id handed out by the
        // single import endpoint.
        var job = importJobRepository.findById(jobId).orElse(null);
        if (job == null) {

            Page page = pageRepository.findById(jobId).orElse(null);
            if (page != null) {
                // uid may be null here; the decision for that case rests with canView.
                if (!pageAccessService.canView(page.getId(), uid)) {
                    throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Forbidden");
                }
                // Synthesised view of an already imported page: status DONE, source GENERIC,
                // counts 1, 1, 1 and 0 in the same positions the job branch fills with total,
                // processed, created and assets, the page itself as root id, and no batch id or
                // error.
                return new ImportJobDto(
                        page.getId(),
                        ImportJobStatus.DONE,
                        ImportSource.GENERIC, // unknown; best-effort
                        page.getWorkspace() != null ? page.getWorkspace().getId() : null,
                        page.getParentPage() != null ? page.getParentPage().getId() : null,
                        page.getTitle(),
                        1,
                        1,
                        1,
                        0,
                        page.getId(),
                        null,
                        null,
                        page.getCreatedAt(),
                        page.getUpdatedAt()
                );
            }
            // Reached only when the id matches neither an import job nor a page.
            throw new IllegalArgumentException("Import job not found");
        }
        // Ownership is enforced only when both the caller id and the job creator are known; a
        // mismatch gives 403, while a null on either side skips the check.
        if (uid != null && job.getCreatedBy() != null && !job.getCreatedBy().equals(uid)) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Forbidden");
        }
        return new ImportJobDto(
                job.getId(),
                job.getStatus(),
                job.getSource(),
                job.getWorkspaceId(),
                job.getParentId(),
                job.getTitle(),
                job.getTotalPages(),
                job.getProcessedPages(),
                job.getPagesCreated(),
                job.getAssetsStored(),
                job.getRootPageId(),
                job.getBatchId(),
                job.getErrorMessage(),
                job.getCreatedAt(),
                job.getUpdatedAt()
        );
    }

    /**
     * Reads the created id from the single-import body: an ImportJob yields its id, a Map yields
     * "id" falling back to "jobId", and any other type yields null. For example {"jobId": 42}
     * gives "42" through String.valueOf.
     */
    private String extractPageId(Object body) {
        if (body == null) {
            return null;
        }
        if (body instanceof ImportJob job) {
            return (job.getId() != null) ? job.getId().toString() : null;
        }
        if (!(body instanceof Map<?, ?> map)) {
            return null;
        }
        Object id = map.get("id");
        if (id == null) {
            id = map.get("jobId");
        }
        if (id == null) {
            return null;
        }
        return String.valueOf(id);
    }
}
