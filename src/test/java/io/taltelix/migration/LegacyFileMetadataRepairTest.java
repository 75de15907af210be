/*
 * Integration test for the legacy metadata repair, run once with the mode "dry-run" and then with
 * "apply". It writes a real file named after a random id into uploaded-files and saves a
 * FileMetadata row for that id with no stored name or path. It then checks that the dry run
 * changes nothing yet reports the id, and that apply fills both fields from the file.
 */
package io.taltelix.migration;

import io.taltelix.model.entity.FileMetadata;
import io.taltelix.repository.FileMetadataRepository;
import io.taltelix.service.LegacyFileMetadataRepairRunner;
import io.taltelix.service.LegacyFileMetadataRepairService;
import io.taltelix.support.IntegrationTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.DefaultApplicationArguments;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;

class LegacyFileMetadataRepairTest extends IntegrationTest {

    @Autowired
    private FileMetadataRepository fileMetadataRepository;
    @Autowired
    private LegacyFileMetadataRepairService repairService;

    @Test
    void dryRunOnlyReportsAndApplyFillsStoredNameAndPath() throws Exception {
        String id = UUID.randomUUID().toString();
        // The apply assertions expect exactly this file name, the row id plus ".txt", as both the
        // stored name and the relative path.
        Path legacy = Files.write(Path.of("uploaded-files", id + ".txt"), "legacy".getBytes());
        try {
            FileMetadata row = new FileMetadata();
            row.setId(id);
            row.setFileName("old.txt");
            row.setContentType("text/plain");
            fileMetadataRepository.save(row);

            run("dry-run");
            // The dry run left the row unchanged, yet a direct DRY_RUN call on the service still
            // lists the id among the rows it would heal.
            assertThat(fileMetadataRepository.findById(id).orElseThrow().getStoredFileName()).isNull();
            assertThat(repairService.repair(LegacyFileMetadataRepairService.RepairMode.DRY_RUN).healedIds()).contains(id);

            run("apply");
            FileMetadata repaired = fileMetadataRepository.findById(id).orElseThrow();
            assertThat(repaired.getStoredFileName()).isEqualTo(id + ".txt");
            assertThat(repaired.getRelativePath()).isEqualTo(id + ".txt");
        } finally {
            // Runs even when an assertion fails, so no test file is left behind in uploaded-files.
            Files.deleteIfExists(legacy);
        }
    }

    private void run(String mode) {
        // A new runner is built on each call, so the mode written below applies to that run only.
        LegacyFileMetadataRepairRunner runner = new LegacyFileMetadataRepairRunner(repairService);
        // Writes the private configuredMode field by reflection, with "dry-run" or "apply" as the
        // value.
        ReflectionTestUtils.setField(runner, "configuredMode", mode);
        // Empty arguments, so the only mode input is the field set above.
        runner.run(new DefaultApplicationArguments());
    }
}
