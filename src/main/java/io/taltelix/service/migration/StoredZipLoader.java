/*
 * Maps a stored file id to the absolute path of its zip file, using the relative path saved in the
 * file's metadata. The result must fall inside the upload root, or the call throws.
 */
package io.taltelix.service.migration;

import io.taltelix.model.entity.FileMetadata;
import io.taltelix.repository.FileMetadataRepository;

import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class StoredZipLoader {

    private final FileMetadataRepository fileMetadataRepository;
    /**
     * This relative root is resolved against the process working directory.
     */
    private final Path rootLocation = Paths.get("uploaded-files");

    /** Возвращает Path к zip-файлу по fileId. Бросает, если не найден/небезопасно. */
    public Path loadAsPath(String fileId) {
        FileMetadata meta = fileMetadataRepository.findById(fileId)
                .orElseThrow(() -> new IllegalArgumentException("Zip file not found: " + fileId));

        Path rootAbs = rootLocation.toAbsolutePath().normalize();
        String rel = meta.getRelativePath();
        if (rel == null || rel.isBlank()) throw new IllegalStateException("relativePath is empty for fileId=" + fileId);

        // normalize folds ".." segments first, so a stored path such as "../x.zip" points outside
        // the root and fails the startsWith check. An absolute stored path replaces the root in
        // resolve and passes only if it lies under the root.
        Path p = rootAbs.resolve(rel).normalize().toAbsolutePath();
        if (!p.startsWith(rootAbs)) {
            throw new SecurityException("Invalid stored zip path");
        }
        return p;
    }
}
