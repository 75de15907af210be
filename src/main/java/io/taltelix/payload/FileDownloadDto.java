/*
 * Pairs the raw bytes of a file with the HTTP headers to send with them; both are fixed at
 * construction.
 */
package io.taltelix.payload;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.springframework.http.HttpHeaders;

@Getter
@AllArgsConstructor
public class FileDownloadDto {
    private final byte[] bytes;
    private final HttpHeaders headers;
}
