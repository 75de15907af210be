/*
 * Starts an import batch from a list of uploads: one batch job is created, then each file becomes
 * its own child job linked by the batch id. ZIP files, recognized by name, go to a zip job as a
 * whole upload; any other file has its type forced by the caller or resolved from the upload, its
 * bytes validated, and a single job created. A problem with one file, whether it is empty, of
 * unknown type, invalid or fails while its job is created, is stored as a failed child job and
 * reported as an ERROR item rather than stopping the other files. The response holds one item per
 * input file, in input order.
 */
package io.taltelix.service.migration;

import io.taltelix.model.entity.ImportJob;
import io.taltelix.model.enums.ImportSource;
import io.taltelix.model.enums.ImportType;
import io.taltelix.payload.ImportBatchMixedResponseDto;
import io.taltelix.repository.PageRepository;
import io.taltelix.security.UserPrincipal;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class ImportBatchService {

    private static final String KIND_ZIP = "ZIP";
    private static final String KIND_SINGLE = "SINGLE";
    private static final String STATUS_ACCEPTED = "ACCEPTED";
    private static final String STATUS_ERROR = "ERROR";
    private static final String ERR_UNSUPPORTED_TYPE = "Unsupported file type";

    private final ImportJobService importJobService;
    private final ImportValidationService importValidationService;
    private final PageRepository pageRepository;

    public ImportBatchMixedResponseDto importBatch(
            ImportSource importSource,
            ImportType forcedSingleType,
            UUID workspaceId,
            UUID parentId,
            String title,
            List<MultipartFile> files,
            UserPrincipal currentUser
    ) {
        // A missing user is rejected before any job exists, so no empty batch is left behind.
        if (currentUser == null) {
            throw new IllegalArgumentException("Unauthorized");
        }

        // With no source given, AUTO is used for the batch and for every ZIP child.
        ImportSource src = (importSource != null) ? importSource : ImportSource.AUTO;
        // When only a parent page is given, the workspace is taken from that page; if the page has
        // none or does not exist, the workspace stays null.
        if (workspaceId == null && parentId != null) {
            workspaceId = pageRepository.findWorkspaceId(parentId).orElse(null);
        }

        ImportJob batch = importJobService.createBatchJob(
                src,
                workspaceId,
                parentId,
                title,
                currentUser.getId()
        );

        ImportBatchContext ctx = new ImportBatchContext(
                batch.getId(),
                src,
                forcedSingleType,
                workspaceId,
                parentId,
                title,
                currentUser.getId()
        );

        List<ImportBatchMixedResponseDto.Item> items = new ArrayList<>(files.size());

        for (MultipartFile f : files) {
            items.add(processOneFile(ctx, f));
        }

        return new ImportBatchMixedResponseDto(ctx.batchId(), items);
    }

    private ImportBatchMixedResponseDto.Item processOneFile(
            ImportBatchContext ctx,
            MultipartFile file
    ) {
        // A null upload gives a null file name, which makes the zip flag false, so it is reported
        // as a SINGLE error.
        String fileName = (file != null) ? file.getOriginalFilename() : null;
        boolean zip = (fileName != null) && ImportFileTypeResolver.isZip(fileName);

        ImportType singleType = null;

        try {
            // An empty ZIP still counts as kind ZIP here, because the flag was computed from the
            // name before this check.
            if (file == null || file.isEmpty()) {
                return failedChild(ctx, fileName, zip ? KIND_ZIP : KIND_SINGLE, "File is empty", null);
            }

            if (zip) {
                return handleZip(ctx, file, fileName);
            }

            // single
            singleType = resolveSingleType(ctx.forcedSingleType(), file);

            // Null means no type was forced and the resolver could not tell the type of the
            // upload.
            if (singleType == null) {
                return failedChild(ctx, fileName, KIND_SINGLE, ERR_UNSUPPORTED_TYPE, null);
            }

            // The bytes are read once and the same array is used for validation and for the stored
            // job.
            byte[] bytes = file.getBytes();

            importValidationService.validateOrThrow(singleType, bytes, fileName);
            return handleSingle(ctx, singleType, bytes, file, fileName);

        } catch (Exception e) {
            // The message is cut to 2000 characters; the type is only reported for a single file
            // whose type was resolved before the failure, so a validation error reports it and a
            // read error before resolution does not.
            return failedChild(
                    ctx,
                    fileName,
                    zip ? KIND_ZIP : KIND_SINGLE,
                    safeMsg(e),
                    zip ? null : singleType
            );
        }
    }

    /**
     * The whole upload is passed to the zip job rather than its bytes, and the item reports the
     * batch source with no single import type.
     */
    private ImportBatchMixedResponseDto.Item handleZip(
            ImportBatchContext ctx,
            MultipartFile file,
            String fileName
    ) {
        ImportJob job = importJobService.createZipJob(
                ctx.importSource(),
                ctx.workspaceId(),
                ctx.parentId(),
                ctx.title(),
                file,
                ctx.userId(),
                ctx.batchId()
        );

        return new ImportBatchMixedResponseDto.Item(
                fileName,
                KIND_ZIP,
                STATUS_ACCEPTED,
                null,
                job.getId(),
                ctx.importSource(),
                null,
                null
        );
    }

    /**
     * The item reports the import type and no source, the opposite of a ZIP item; the content type
     * comes from the upload as sent.
     */
    private ImportBatchMixedResponseDto.Item handleSingle(
            ImportBatchContext ctx,
            ImportType type,
            byte[] bytes,
            MultipartFile file,
            String fileName
    ) {
        ImportJob job = importJobService.createSingleJob(
                type,
                ctx.workspaceId(),
                ctx.parentId(),
                ctx.title(),
                bytes,
                fileName,
                file.getContentType(),
                ctx.userId(),
                ctx.batchId()
        );

        return new ImportBatchMixedResponseDto.Item(
                fileName,
                KIND_SINGLE,
                STATUS_ACCEPTED,
                null,
                job.getId(),
                null,
                type,
                null
        );
    }

    /**
     * ZIP failures keep the batch source while single-file failures are filed as GENERIC. The job
     * title is the batch title, or the file name when no title was given; for example, batch title
     * null and file "notes.html" gives the failed job the title "notes.html".
     */
    private ImportBatchMixedResponseDto.Item failedChild(
            ImportBatchContext ctx,
            String fileName,
            String kind,
            String errorMessage,
            ImportType importType
    ) {
        ImportSource src = kind.equals(KIND_ZIP) ? ctx.importSource() : ImportSource.GENERIC;

        ImportJob failed = importJobService.createFailedChildJob(
                src,
                ctx.workspaceId(),
                ctx.parentId(),
                (ctx.title() != null) ? ctx.title() : fileName,
                ctx.userId(),
                ctx.batchId(),
                errorMessage
        );

        return new ImportBatchMixedResponseDto.Item(
                fileName,
                kind,
                STATUS_ERROR,
                errorMessage,
                failed.getId(),
                kind.equals(KIND_ZIP) ? ctx.importSource() : null,
                importType,
                null
        );
    }

    /**
     * A forced type wins over whatever the file itself would resolve to.
     */
    private ImportType resolveSingleType(ImportType forcedSingleType, MultipartFile file) {
        if (forcedSingleType != null) return forcedSingleType;
        return ImportFileTypeResolver.resolveOrNull(file);
    }

    /**
     * A null or blank message falls back to the exception's simple class name, for example
     * "NullPointerException"; a message of 2500 characters is cut to its first 2000.
     */
    private static String safeMsg(Exception e) {
        String msg = e.getMessage();
        if (msg == null || msg.isBlank()) {
            msg = e.getClass().getSimpleName();
        }
        return msg.length() > 2000 ? msg.substring(0, 2000) : msg;
    }

    public ImportBatchService(final ImportJobService importJobService,
                              final ImportValidationService importValidationService,
                              final PageRepository pageRepository) {
        this.importJobService = importJobService;
        this.importValidationService = importValidationService;
        this.pageRepository = pageRepository;
    }

    /**
     * Per-batch values shared by every file handler, built once after the batch job exists so each
     * child gets the same batch id, source, workspace, parent, title and user.
     */
    private record ImportBatchContext(
            UUID batchId,
            ImportSource importSource,
            ImportType forcedSingleType,
            UUID workspaceId,
            UUID parentId,
            String title,
            Long userId
    ) {}
}
