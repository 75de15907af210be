/*
 * Result of storing a file: its unique id, the name it was stored under and its download URL.
 */
package io.taltelix.payload;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class StoredFileResultDto {
    private final String uniqueId;
    private final String storedFileName;
    private final String downloadUrl;
}
