/*
 * Holds the answers to one form step, with Lombok accessors and constructors. It has room for both
 * answer cards and chart buckets, so table, form and chart views share one shape.
 */
package io.taltelix.payload.forms.answers;

import io.taltelix.model.enums.AnswerBlockType;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class StepAnswersResponseDto {
    private String formId;
    private String stepId;
    private String title;
    private String type;
    private boolean deleted;
    private AnswerBlockType blockType;

    private int totalSubmissions;
    /** Non-absent answers for this step across submissions */
    private int answeredCount;

    private List<StepAnswerCardDto> cards;            // for table/form
    private List<ChartBucketDto> buckets; // for charts
}
