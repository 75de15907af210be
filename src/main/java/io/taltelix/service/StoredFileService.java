/*
 * Writes uploaded files under a storage root, records their metadata, and reads them back by id.
 * The multipart store path and storeBytes both rate-limit and record activity for a known user,
 * name the file with a random UUID plus its original extension, and place it in the namespace
 * directory plus an optional sanitized subdirectory. They then save a FileMetadata row keyed by
 * the same UUID. Every write and read path is normalized and checked to stay inside the absolute
 * storage root, which init creates at startup.
 */
package io.taltelix.service;

import io.taltelix.model.entity.FileMetadata;
import io.taltelix.model.enums.FileNamespace;
import io.taltelix.payload.StoredFileResultDto;
import io.taltelix.repository.FileMetadataRepository;
import io.taltelix.util.PublicApiPrefixResolver;
import io.sentry.Sentry;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.StringJoiner;
import java.util.UUID;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
@RequiredArgsConstructor
public class StoredFileService {

    /**
     * Empty by default; PublicApiPrefixResolver combines it with the servlet context path to form
     * download URIs.
     */
    @Value("${app.publicApiPrefix:}")
    private String publicApiPrefix;

    private final FileMetadataRepository fileMetadataRepository;
    private final RateLimiter rateLimiter;
    /**
     * This is a relative path, so the storage root lives under the process working directory; its
     * absolute form is the boundary that every stored or read file must stay within.
     */
    private final Path rootLocation = Paths.get("uploaded-files");

    @Value("${server.servlet.context-path:}")
    private String servletContextPath;

    /**
     * Runs once after injection. createDirectories makes missing parents and does nothing if the
     * folder exists; a failure is reported and rethrown, so the bean does not start.
     */
    @PostConstruct
    public void init() {
        try {
            // Создаём корневую папку хранилища
            Files.createDirectories(rootLocation);
        } catch (final IOException e) {
            Sentry.captureException(e);
            throw new StorageInitializationException("Could not initialize storage", e);
        }
    }

    public StoredFileResultDto store(final MultipartFile file, final boolean isPublic, final Long currentUserIdOrNull) {
        // По умолчанию: namespace FORMS без подпапки
        return store(file, isPublic, currentUserIdOrNull, FileNamespace.FORMS, null);
    }

    /**
     * Multi-namespace API:
     * - namespace: к какому бизнес-модулю относится (например, FORMS)
     * - relativeDir: опциональная подпапка внутри namespace, например "forms/{formId}"
     */
    public StoredFileResultDto store(
            final MultipartFile file,
            final boolean isPublic,
            final Long currentUserIdOrNull,
            final FileNamespace namespace,
            final String relativeDir
    ) {
        // 1) Rate limit (если есть пользователь)
        if (currentUserIdOrNull != null && rateLimiter.isRateLimited(currentUserIdOrNull.toString())) {
            throw new RateLimitExceededException();
        }

        // Activity is recorded after the rate check passes but before the empty-file check. Here
        // the limiter key is the bare user id, unlike storeBytes, which uses userId:rateKey.
        if (currentUserIdOrNull != null) {
            UserActivityTracker.updateLastActivity(currentUserIdOrNull);
        }

        if (file == null || file.isEmpty()) {
            throw new IllegalArgumentException("File is empty");
        }

        try {
            final String originalFileName = file.getOriginalFilename() != null ? file.getOriginalFilename() : "file";
            final String uniqueId = UUID.randomUUID().toString();

            // 2) Имя файла на диске: uuid + оригинальное расширение
            final String fileExtension = getFileExtension(originalFileName);
            // иногда расширение может быть пустое (например, "file")
            final String safeExt = fileExtension.isEmpty() ? "bin" : fileExtension;
            // The UUID is both the metadata id and the stem of the stored name, so one id locates
            // both the row and the file.
            final String storedFileName = uniqueId + "." + safeExt;

            // 3) Путь: root/<namespace-dir>/<relativeDir>/<storedFileName>
            final Path dir = resolveDir(namespace, relativeDir);
            final Path destinationFile = resolveDestination(dir, storedFileName);

            // 4) Сохраняем файл
            try (InputStream in = file.getInputStream()) {
                // REPLACE_EXISTING matters only on a UUID collision; try-with-resources closes the
                // stream even if copying fails.
                Files.copy(in, destinationFile, StandardCopyOption.REPLACE_EXISTING);
            }

            final String relativePath = buildRelativePath(destinationFile);

            // 5) Сохраняем в БД
            final FileMetadata fileMetadata = new FileMetadata();
            fileMetadata.setId(uniqueId);
            fileMetadata.setFileName(originalFileName);
            fileMetadata.setContentType(file.getContentType());
            fileMetadata.setPublic(isPublic);
            fileMetadata.setStoredFileName(storedFileName);

            // multi-namespace fields
            fileMetadata.setNamespace(namespace);
            fileMetadata.setRelativePath(relativePath);
            fileMetadata.setSizeBytes(file.getSize());

            fileMetadataRepository.save(fileMetadata);

            return new StoredFileResultDto(uniqueId, storedFileName, buildDownloadUri(uniqueId));

        } catch (final IOException e) {
            Sentry.captureException(e);
            throw new StorageWriteException("Failed to upload file", e);
        }
    }

    /**
     * Сохраняет файл из raw-байт. Те же правила namespace/relativeDir, что и для multipart.
     */
    public StoredFileResultDto storeBytes(final StoreBytesRequest req) {
        // Follows the same order as the multipart path: the rate limit and activity come first,
        // then the emptiness check.
        applyRateLimitAndActivity(req.currentUserIdOrNull(), req.rateKey());
        validateBytes(req.bytes());

        // A null or blank name falls back to "file", which has no extension and so gives a ".bin"
        // stored name.
        final String safeOrig = safeOriginalName(req.originalFileName());
        final String uniqueId = UUID.randomUUID().toString();
        String ext = getFileExtension(safeOrig);
        if (ext.isEmpty()) {
            ext = "bin";
        }
        final String storedFileName = uniqueId + "." + ext;

        try {
            final Path dir = resolveDir(req.namespace(), req.relativeDir());
            final Path destinationFile = resolveDestination(dir, storedFileName);

            // Files.write with no options creates the file or truncates an existing one.
            Files.write(destinationFile, req.bytes());

            final String relativePath = buildRelativePath(destinationFile);

            final FileMetadata meta = new FileMetadata();
            meta.setId(uniqueId);
            meta.setFileName(safeOrig);
            meta.setContentType(req.contentType());
            meta.setPublic(req.isPublic());
            meta.setStoredFileName(storedFileName);
            meta.setNamespace(req.namespace());
            meta.setRelativePath(relativePath);
            meta.setSizeBytes((long) req.bytes().length);

            fileMetadataRepository.save(meta);

            return new StoredFileResultDto(uniqueId, storedFileName, buildDownloadUri(uniqueId));
        } catch (final IOException e) {
            Sentry.captureException(e);
            throw new StorageWriteException("Failed to upload file", e);
        }
    }

    /**
     * An unknown id fails with IllegalArgumentException carrying the id; I/O failures are reported
     * and wrapped in StorageWriteException.
     */
    public StoredFileRead read(final String fileId) {
        final FileMetadata meta = fileMetadataRepository.findById(fileId)
                .orElseThrow(() -> new IllegalArgumentException("File not found: " + fileId));

        try {
            // The stored relative path is resolved again and normalized, and it must still start
            // with the absolute root; for example, a row holding "../other/x.bin" normalizes
            // outside the root and is refused.
            final Path filePath = rootLocation
                    .resolve(meta.getRelativePath())
                    .normalize()
                    .toAbsolutePath();

            final Path rootAbs = rootLocation.toAbsolutePath().normalize();

            if (!filePath.startsWith(rootAbs)) {
                throw new InvalidStoragePathException("Invalid storage path");
            }

            final byte[] bytes = Files.readAllBytes(filePath);

            return new StoredFileRead(
                    meta.getId(),
                    meta.getFileName(),
                    meta.getContentType(),
                    bytes
            );
        } catch (final IOException e) {
            Sentry.captureException(e);
            throw new StorageWriteException("Failed to read file", e);
        }
    }

    public StoredFileResultDto storeBytes(
            final byte[] bytes,
            final String originalFileName,
            final String contentType,
            final boolean isPublic,
            final Long currentUserIdOrNull,
            final FileNamespace namespace,
            final String relativeDir,
            final String rateKey
    ) {
        return storeBytes(new StoreBytesRequest(
                bytes,
                originalFileName,
                contentType,
                isPublic,
                currentUserIdOrNull,
                namespace,
                relativeDir,
                rateKey
        ));
    }

    /**
     * Without a user there is no rate limit and no activity update. The "import" key skips the
     * limiter but still records activity; other keys are scoped per user, so user 42 with a null
     * key checks "42:upload".
     */
    private void applyRateLimitAndActivity(final Long userId, final String rateKey) {
        if (userId == null) {
            return;
        }
        if (!"import".equals(rateKey)) {
            final String key = userId + ":" + (rateKey != null ? rateKey : "upload");
            if (rateLimiter.isRateLimited(key)) {
                throw new RateLimitExceededException();
            }
        }
        UserActivityTracker.updateLastActivity(userId);
    }

    private static void validateBytes(final byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            throw new IllegalArgumentException("File is empty");
        }
    }

    private static String safeOriginalName(final String originalFileName) {
        return originalFileName == null || originalFileName.isBlank() ? "file" : originalFileName;
    }

    /**
     * Builds root/<namespace dir>/<sanitized relativeDir> and creates it; a sanitized result of ""
     * resolves to the namespace directory itself.
     */
    private Path resolveDir(final FileNamespace namespace, final String relativeDir) throws IOException {
        Path dir = rootLocation.resolve(namespace.dir());
        if (relativeDir != null && !relativeDir.isBlank()) {
            dir = dir.resolve(sanitizeRelativeDir(relativeDir));
        }
        Files.createDirectories(dir);
        return dir;
    }

    /**
     * Normalizing before the startsWith check collapses any ".." segments, so a stored name cannot
     * place the file outside the root.
     */
    private Path resolveDestination(final Path dir, final String storedFileName) {
        final Path destinationFile = dir.resolve(storedFileName).normalize().toAbsolutePath();
        final Path rootAbs = rootLocation.toAbsolutePath().normalize();
        if (!destinationFile.startsWith(rootAbs)) {
            throw new InvalidStoragePathException("Invalid storage path");
        }
        return destinationFile;
    }

    /**
     * Relativizes against the absolute root and turns backslashes into "/", so the stored path has
     * the same form on every operating system.
     */
    private String buildRelativePath(final Path destinationFile) {
        final Path rootAbs = rootLocation.toAbsolutePath().normalize();
        return rootAbs.relativize(destinationFile).toString().replace("\\", "/");
    }

    private String buildDownloadUri(final String uniqueId) {
        final String prefix = PublicApiPrefixResolver.resolve(servletContextPath, publicApiPrefix);
        return prefix + "/v1/files/" + uniqueId;
    }

    /**
     * Example: the input " /forms/../a b\c " becomes "forms/../a b/c"; the ".." segment is then
     * dropped and the space becomes "_", giving "forms/a_b/c". Any character outside ASCII
     * letters, digits, dot, underscore and hyphen is replaced one for one.
     */
    private String sanitizeRelativeDir(final String relativeDir) {
        if (relativeDir == null) return "";

        String s = relativeDir.replace("\\", "/").trim();

        // убираем ведущие слеши
        while (s.startsWith("/")) s = s.substring(1);

        final StringJoiner joiner = new StringJoiner("/");
        for (final String part : s.split("/")) {
            if (part.isBlank()) continue;
            if (".".equals(part) || "..".equals(part)) continue;

            // лёгкий sanitize, без региональных удивлений
            final String safe = part.replaceAll("[^a-zA-Z0-9._-]", "_");
            if (!safe.isBlank()) joiner.add(safe);
        }
        return joiner.toString();
    }

    /**
     * Returns the text after the last dot, or "" when there is no dot or the dot is the last
     * character; for example, "archive.tar.gz" gives "gz" and "notes." gives "".
     */
    private String getFileExtension(final String fileName) {
        if (fileName == null) {
            return "";
        }
        final int lastIndexOfDot = fileName.lastIndexOf('.');
        if (lastIndexOfDot == -1 || lastIndexOfDot == fileName.length() - 1) {
            return "";
        }
        return fileName.substring(lastIndexOfDot + 1);
    }

    public static class RateLimitExceededException extends RuntimeException {}

    public static class StorageInitializationException extends RuntimeException {
        public StorageInitializationException(final String message, final Throwable cause) {
            super(message, cause);
        }
    }

    public static class StorageWriteException extends RuntimeException {
        public StorageWriteException(final String message, final Throwable cause) {
            super(message, cause);
        }
    }

    public static class InvalidStoragePathException extends RuntimeException {
        public InvalidStoragePathException(final String message) {
            super(message);
        }
    }

    public record StoredFileRead(
            String id,
            String originalFileName,
            String contentType,
            byte[] bytes
    ) {}

    /**
     * rateKey selects the limiter bucket: null means "upload", and "import" bypasses the limiter
     * entirely.
     */
    public record StoreBytesRequest(
            byte[] bytes,
            String originalFileName,
            String contentType,
            boolean isPublic,
            Long currentUserIdOrNull,
            FileNamespace namespace,
            String relativeDir,
            String rateKey
    ) {}
}
