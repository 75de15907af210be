/*
 * Immutable Lombok value that reports the ids and counts from one import batch.
 */
package io.taltelix.payload;

import java.util.UUID;

import lombok.Value;

@Value
public class ImportBatchResultDto {

  UUID rootPageId;

  String batchId;

  int pagesCreated;

  int assetsStored;
}
