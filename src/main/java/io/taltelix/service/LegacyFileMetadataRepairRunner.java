/*
 * Runs the legacy file-metadata repair once at application startup, in the mode read from
 * app.files.legacy-backfill.mode. When the mode resolves to OFF, it logs that the run was skipped
 * and returns. Otherwise it calls the repair service and logs the counts and id lists at warn
 * level.
 */
package io.taltelix.service;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Startup hook for legacy metadata repair.
 * Default mode is OFF, so normal startup changes nothing.
 */
@Component
@Order(100)
@RequiredArgsConstructor
public class LegacyFileMetadataRepairRunner implements ApplicationRunner {

    private static final Logger log = LoggerFactory.getLogger(LegacyFileMetadataRepairRunner.class);

    private final LegacyFileMetadataRepairService repairService;

    /**
     * Defaults to "off", and fromProperty maps any unrecognised value to OFF as well.
     */
    @Value("${app.files.legacy-backfill.mode:off}")
    private String configuredMode;

    @Override
    public void run(ApplicationArguments args) {
        LegacyFileMetadataRepairService.RepairMode mode =
                LegacyFileMetadataRepairService.RepairMode.fromProperty(configuredMode);

        if (mode == LegacyFileMetadataRepairService.RepairMode.OFF) {
            log.info("FILES.LEGACY_BACKFILL skipped mode=OFF");
            return;
        }

        log.warn("FILES.LEGACY_BACKFILL started mode={}", mode);
        // The repair runs synchronously inside run, so startup waits for the full scan to finish.
        LegacyFileMetadataRepairService.RepairReport report = repairService.repair(mode);

        log.warn("FILES.LEGACY_BACKFILL completed mode={} totalCandidates={} healed={} missing={} ambiguous={}",
                report.mode(), report.totalCandidates(), report.healed(), report.missing(), report.ambiguous());

        // Id lists are logged only when they are non-empty, which keeps a clean run to one summary
        // line.
        if (!report.missingIds().isEmpty()) {
            log.warn("FILES.LEGACY_BACKFILL missingIds={}", report.missingIds());
        }
        if (!report.ambiguousIds().isEmpty()) {
            log.warn("FILES.LEGACY_BACKFILL ambiguousIds={}", report.ambiguousIds());
        }
        // In DRY_RUN nothing is saved, so this list names the rows that APPLY would rewrite.
        if (mode == LegacyFileMetadataRepairService.RepairMode.DRY_RUN && !report.healedIds().isEmpty()) {
            log.warn("FILES.LEGACY_BACKFILL dryRunHealedIds={}", report.healedIds());
        }
    }
}
