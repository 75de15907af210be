/*
 * Metadata for one submission, with its time kept as a string and the submitting user nested as a
 * SubmissionUserDto.
 */
package io.taltelix.payload.forms.answers;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class SubmissionMetaDto {
    private String submitId;
    private String submittedAt;
    private String submitReason;
    private String sessionId;
    private SubmissionUserDto user;
}
