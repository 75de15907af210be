/*
 * Finds FileMetadata rows with a blank storedFileName or relativePath and tries to locate each
 * one's file under the uploaded-files directory. repair filters every row through needsRepair, and
 * resolveRepairMatch classifies each candidate as HEALED, MISSING or AMBIGUOUS. In APPLY mode,
 * applyHealedMetadata fills the blank pointer fields and all changed rows are saved in one saveAll
 * call. In DRY_RUN mode it only reports. The returned RepairReport holds the counts and
 * unmodifiable id lists.
 */
package io.taltelix.service;

import io.taltelix.model.entity.FileMetadata;
import io.taltelix.repository.FileMetadataRepository;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

/**
 * Repair utility for legacy FileMetadata rows missing
 * storedFileName/relativePath and pointing to root-level files.
 */
@Service
@RequiredArgsConstructor
public class LegacyFileMetadataRepairService {

    private final FileMetadataRepository fileMetadataRepository;
    /**
     * A relative path, so the directory searched depends on the process working directory.
     */
    private final Path rootLocation = Paths.get("uploaded-files");

    public enum RepairMode {
        OFF,
        DRY_RUN,
        APPLY;

        public static RepairMode fromProperty(String value) {
            if (value == null || value.isBlank()) {
                return OFF;
            }
            // Examples: "dry-run" becomes "DRY_RUN", " Apply " becomes "APPLY", and "dryrun"
            // becomes "DRYRUN". Any other value falls through to OFF.
            String normalized = value.trim().replace('-', '_').toUpperCase();
            return switch (normalized) {
                case "DRY_RUN", "DRYRUN" -> DRY_RUN;
                case "APPLY" -> APPLY;
                default -> OFF;
            };
        }
    }

    /**
     * totalCandidates always equals healed plus missing plus ambiguous, because each candidate
     * lands in exactly one switch case.
     */
    public record RepairReport(
            RepairMode mode,
            int totalCandidates,
            int healed,
            int missing,
            int ambiguous,
            List<String> healedIds,
            List<String> missingIds,
            List<String> ambiguousIds
    ) {
    }

    /**
     * Scans legacy metadata rows and optionally writes repaired pointer fields.
     */
    public RepairReport repair(RepairMode mode) {
        // findAll loads every metadata row into memory before the filter runs.
        List<FileMetadata> candidates = fileMetadataRepository.findAll().stream()
                .filter(this::needsRepair)
                .toList();

        int healed = 0;
        int missing = 0;
        int ambiguous = 0;
        List<String> healedIds = new ArrayList<>();
        List<String> missingIds = new ArrayList<>();
        List<String> ambiguousIds = new ArrayList<>();

        // The root is made absolute and normalized once, so the startsWith containment checks
        // compare like with like.
        Path rootAbs = rootLocation.toAbsolutePath().normalize();
        List<FileMetadata> toSave = new ArrayList<>();

        for (FileMetadata meta : candidates) {
            MatchResult match = resolveRepairMatch(meta, rootAbs);

            switch (match.status()) {
                case HEALED -> {
                    healed++;
                    healedIds.add(meta.getId());
                    // Counts and healedIds are updated in every mode; only APPLY changes the
                    // entity.
                    if (mode == RepairMode.APPLY) {
                        applyHealedMetadata(meta, rootAbs, match.path(), match.fileName());
                        toSave.add(meta);
                    }
                }
                case MISSING -> {
                    missing++;
                    missingIds.add(meta.getId());
                }
                case AMBIGUOUS -> {
                    ambiguous++;
                    ambiguousIds.add(meta.getId());
                }
            }
        }

        // saveAll is skipped when no row changed.
        if (mode == RepairMode.APPLY && !toSave.isEmpty()) {
            fileMetadataRepository.saveAll(toSave);
        }

        return new RepairReport(
                mode,
                candidates.size(),
                healed,
                missing,
                ambiguous,
                List.copyOf(healedIds),
                List.copyOf(missingIds),
                List.copyOf(ambiguousIds)
        );
    }

    private boolean needsRepair(FileMetadata meta) {
        // Rows without an id are skipped, because the fallback search matches file names by id.
        if (meta.getId() == null || meta.getId().isBlank()) {
            return false;
        }
        return meta.getStoredFileName() == null
                || meta.getStoredFileName().isBlank()
                || meta.getRelativePath() == null
                || meta.getRelativePath().isBlank();
    }

    private MatchResult resolveRepairMatch(FileMetadata meta, Path rootAbs) {
        // Row-level pointers present: only validate existing path.
        if (meta.getStoredFileName() != null && !meta.getStoredFileName().isBlank()) {
            // Resolving and then normalizing before startsWith means a value such as "../x" that
            // points outside the root is reported MISSING, not HEALED.
            Path resolved = rootAbs.resolve(meta.getStoredFileName()).normalize().toAbsolutePath();
            if (resolved.startsWith(rootAbs) && Files.isRegularFile(resolved)) {
                return new MatchResult(MatchStatus.HEALED, resolved, resolved.getFileName().toString());
            }
            return new MatchResult(MatchStatus.MISSING, null, null);
        }
        // Reached only when storedFileName is blank, so this checks a row that has just a
        // relativePath.
        if (meta.getRelativePath() != null && !meta.getRelativePath().isBlank()) {
            Path resolved = rootAbs.resolve(meta.getRelativePath()).normalize().toAbsolutePath();
            if (resolved.startsWith(rootAbs) && Files.isRegularFile(resolved)) {
                return new MatchResult(MatchStatus.HEALED, resolved, resolved.getFileName().toString());
            }
            return new MatchResult(MatchStatus.MISSING, null, null);
        }

        // Both pointers are blank, so the directory is searched by id instead.
        return findLegacyRootFile(meta, rootAbs);
    }

    private MatchResult findLegacyRootFile(FileMetadata meta, Path rootAbs) {
        String fileId = meta.getId();
        List<Path> matches = new ArrayList<>();

        // Only the top level of the root directory is listed. Id "abc" matches "abc" and "abc.pdf"
        // but not "abcd.pdf". If both "abc.pdf" and "abc.png" exist, the result is AMBIGUOUS.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(rootAbs)) {
            for (Path candidate : stream) {
                if (!Files.isRegularFile(candidate)) {
                    continue;
                }
                String fileName = candidate.getFileName().toString();
                if (fileName.equals(fileId) || fileName.startsWith(fileId + ".")) {
                    matches.add(candidate.toAbsolutePath().normalize());
                }
            }
        } catch (IOException ignored) {
            // An unreadable or absent root directory makes the row MISSING instead of failing the
            // whole run.
            return new MatchResult(MatchStatus.MISSING, null, null);
        }

        if (matches.isEmpty()) {
            return new MatchResult(MatchStatus.MISSING, null, null);
        }
        if (matches.size() > 1) {
            return new MatchResult(MatchStatus.AMBIGUOUS, null, null);
        }

        Path resolved = matches.get(0);
        return new MatchResult(MatchStatus.HEALED, resolved, resolved.getFileName().toString());
    }

    private void applyHealedMetadata(FileMetadata meta, Path rootAbs, Path resolved, String fileName) {
        // Gives the path relative to the root, with backslashes turned into forward slashes;
        // root/sub/a.pdf becomes "sub/a.pdf".
        String relativePath = rootAbs.relativize(resolved).toString().replace("\\", "/");
        // Only blank fields are filled, so a stored value that was just validated is kept as it
        // is.
        if (meta.getStoredFileName() == null || meta.getStoredFileName().isBlank()) {
            meta.setStoredFileName(fileName);
        }
        if (meta.getRelativePath() == null || meta.getRelativePath().isBlank()) {
            meta.setRelativePath(relativePath);
        }
    }

    private enum MatchStatus {
        HEALED,
        MISSING,
        AMBIGUOUS
    }

    /**
     * path and fileName are non-null only when the status is HEALED.
     */
    private record MatchResult(MatchStatus status, Path path, String fileName) {
    }
}
