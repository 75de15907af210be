/*
 * Carries a session id and free-form JSON submitted under key data or dataJson.
 */
package io.taltelix.payload;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.databind.JsonNode;
import lombok.Data;

@Data
public class SubmitFormRequest {
    private String sessionId;
    @JsonAlias({"data", "dataJson"})
    private JsonNode dataJson;
}
