package io.taltelix.payload.forms.answers;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class StepAnswerCardDto {
    /** Human-friendly preview for tables/forms */
    private String valuePreview;
    /** Type-specific raw value (string/number/map/array) */
    private Object valueRaw;
    private SubmissionMetaDto meta;
}
