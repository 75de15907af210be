/*
 * Mutable form-start data with Lombok-generated accessors, using boxed types so each value may be
 * null.
 */
package io.taltelix.payload;

import lombok.Data;

import java.util.Date;
import java.util.UUID;

@Data
public class StartFormRequest {
    private UUID sessionId;
    private Date deadline;
    private Integer timeLimitSeconds;
    private Boolean authRequired;
    private Boolean singleSubmissionOnly;
    private Boolean alreadySubmitted;

}
