package io.taltelix.service;

import io.taltelix.model.entity.FileMetadata;
import io.taltelix.payload.FileDownloadDto;
import io.taltelix.repository.FileMetadataRepository;
import io.taltelix.security.JwtTokenProvider;
import io.sentry.Sentry;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class FileDownloadService {

    private final FileMetadataRepository fileMetadataRepository;
    private final JwtTokenProvider jwtTokenProvider;

    private final Path rootLocation = Paths.get("uploaded-files");

    public FileDownloadDto downloadById(String id, String authorizationHeader) {
        return downloadById(id, authorizationHeader, Long.MAX_VALUE);
    }

    public FileDownloadDto downloadById(String id, String authorizationHeader, long maxBytes) {
        if (maxBytes <= 0) {
            throw new IllegalArgumentException("maxBytes must be positive");
        }

        FileMetadata meta = fileMetadataRepository.findById(id)
                .orElseThrow(() -> new NotFoundException("File not found"));

        checkAccess(meta, authorizationHeader);
        ensureWithinLimit(meta.getSizeBytes(), maxBytes);

        Path filePath = resolveFilePath(meta);
        byte[] bytes = readAllBytes(filePath, maxBytes);

        HttpHeaders headers = buildHeaders(meta, filePath, bytes.length);
        return new FileDownloadDto(bytes, headers);
    }

    // =====================
    // ACCESS
    // =====================

    private void checkAccess(FileMetadata meta, String authorizationHeader) {
        if (meta.isPublic()) return;

        if (isAuthorizedByBearer(authorizationHeader) || isAuthorizedBySecurityContext()) {
            return;
        }

        throw new ForbiddenException("Authorization is required for private file");
    }

    private boolean isAuthorizedByBearer(String authorizationHeader) {
        if (authorizationHeader == null || !authorizationHeader.startsWith("Bearer ")) return false;

        String token = authorizationHeader.substring(7).trim();
        if (token.isEmpty()) return false;

        try {
            return jwtTokenProvider.validateToken(token);
        } catch (Exception ex) {
            return false;
        }
    }

    private boolean isAuthorizedBySecurityContext() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth == null) return false;
        if (!auth.isAuthenticated()) return false;
        return !(auth instanceof AnonymousAuthenticationToken);
    }

    // =====================
    // PATH
    // =====================

    private Path resolveFilePath(FileMetadata meta) {
        Path rootAbs = rootLocation.toAbsolutePath().normalize();

        Path filePath;

        if (meta.getRelativePath() != null && !meta.getRelativePath().isBlank()) {
            filePath = rootAbs.resolve(meta.getRelativePath()).normalize().toAbsolutePath();
        } else if (meta.getStoredFileName() != null && !meta.getStoredFileName().isBlank()) {
            filePath = rootAbs.resolve(meta.getStoredFileName()).normalize().toAbsolutePath();
        } else {
            // self-healing для старых записей без пути в метаданных
            filePath = resolveLegacyFilePath(meta, rootAbs);
        }

        if (!filePath.startsWith(rootAbs)) {
            throw new ForbiddenException("File path is invalid");
        }

        if (!Files.exists(filePath)) {
            throw new NotFoundException("File not found");
        }

        return filePath;
    }

    /**
     * Legacy-режим:
     * - Файл лежит в root без subfolder,
     * - Имя файла = meta.id или meta.id + ".<ext>".
     */
    private Path resolveLegacyFilePath(FileMetadata meta, Path rootAbs) {
        String fileId = meta.getId();

        if (fileId == null || fileId.isBlank()) {
            throw new NotFoundException("File path is missing");
        }

        List<Path> matches = new ArrayList<>();

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(rootAbs)) {
            for (Path path : stream) {
                if (!Files.isRegularFile(path)) continue;

                String fileName = path.getFileName().toString();

                if (fileName.equals(fileId) || fileName.startsWith(fileId + ".")) {
                    matches.add(path.toAbsolutePath().normalize());
                }
            }
        } catch (IOException e) {
            Sentry.captureException(e);
            throw new StorageException("Failed to inspect legacy storage", e);
        }

        if (matches.isEmpty()) {
            throw new NotFoundException("File path is missing");
        }

        if (matches.size() > 1) {
            // двусмысленность: лучше явно упасть и не угадывать
            throw new StorageException(
                    "Multiple legacy files match id=" + fileId,
                    null
            );
        }

        Path resolved = matches.get(0);

        // self-heal метаданных
        selfHealLegacyMetadata(meta, rootAbs, resolved);

        return resolved;
    }

    private void selfHealLegacyMetadata(FileMetadata meta, Path rootAbs, Path resolved) {
        String fileName = resolved.getFileName().toString();
        String relativePath = rootAbs.relativize(resolved).toString().replace("\\", "/");

        boolean changed = false;

        if (meta.getStoredFileName() == null || meta.getStoredFileName().isBlank()) {
            meta.setStoredFileName(fileName);
            changed = true;
        }

        if (meta.getRelativePath() == null || meta.getRelativePath().isBlank()) {
            meta.setRelativePath(relativePath);
            changed = true;
        }

        if (changed) {
            fileMetadataRepository.save(meta);
        }
    }

    // =====================
    // READ + LIMITS
    // =====================

    private byte[] readAllBytes(Path filePath, long maxBytes) {
        try {
            long size = Files.size(filePath);
            ensureWithinLimit(size, maxBytes);

            int readLimit = (maxBytes >= Integer.MAX_VALUE - 1)
                    ? (Integer.MAX_VALUE)
                    : (int) maxBytes + 1;

            try (InputStream input = Files.newInputStream(filePath)) {
                byte[] bytes = input.readNBytes(readLimit);
                ensureWithinLimit((long) bytes.length, maxBytes);
                return bytes;
            }
        } catch (IOException e) {
            Sentry.captureException(e);
            throw new StorageException("Failed to read file", e);
        }
    }

    private void ensureWithinLimit(Long sizeBytes, long maxBytes) {
        if (sizeBytes != null && sizeBytes > maxBytes) {
            throw new PayloadTooLargeException("File exceeds PDF resource limit");
        }
    }

    // =====================
    // HEADERS
    // =====================

    private HttpHeaders buildHeaders(FileMetadata meta, Path filePath, long contentLength) {
        String originalFilename = safeHeaderName(meta.getFileName());

        String contentType = meta.getContentType();
        if (contentType == null || contentType.isBlank()) {
            try {
                contentType = Files.probeContentType(filePath);
            } catch (IOException ignored) {
            }
        }

        if (contentType == null || contentType.isBlank()) {
            contentType = "application/octet-stream";
        }

        HttpHeaders headers = new HttpHeaders();

        boolean preview =
                "application/pdf".equals(contentType)
                        || (contentType.startsWith("image/") && !isSvgMimeType(contentType));

        ContentDisposition cd = (preview ? ContentDisposition.inline() : ContentDisposition.attachment())
                .filename(originalFilename, StandardCharsets.UTF_8)
                .build();
        headers.setContentDisposition(cd);

        try {
            headers.setContentType(MediaType.parseMediaType(contentType));
        } catch (IllegalArgumentException ex) {
            headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        }

        headers.setContentLength(contentLength);
        return headers;
    }

    private static boolean isSvgMimeType(String contentType) {
        if (contentType == null) return false;
        String normalized = contentType.trim().toLowerCase();
        return normalized.startsWith("image/svg+xml");
    }

    private static String safeHeaderName(String name) {
        if (name == null || name.isBlank()) return "file";

        String n = name
                .replace("\r", "")
                .replace("\n", "");

        n = n.replaceAll("[\\u0000-\\u001F]", "");
        n = n.replace("\"", "'");

        final int maxCodePoints = 200;
        if (n.codePointCount(0, n.length()) > maxCodePoints) {
            int end = n.offsetByCodePoints(0, maxCodePoints);
            n = n.substring(0, end);
        }

        return n.isBlank() ? "file" : n;
    }

    // =====================
    // EXCEPTIONS
    // =====================

    public static class NotFoundException extends RuntimeException {
        public NotFoundException(String msg) { super(msg); }
    }

    public static class ForbiddenException extends RuntimeException {
        public ForbiddenException(String msg) { super(msg); }
    }

    public static class StorageException extends RuntimeException {
        public StorageException(String msg, Throwable cause) { super(msg, cause); }
    }

    public static class PayloadTooLargeException extends RuntimeException {
        public PayloadTooLargeException(String msg) { super(msg); }
    }
}
