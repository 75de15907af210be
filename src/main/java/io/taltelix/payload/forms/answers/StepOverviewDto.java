/*
 * Summary row for one step inside AnswersOverviewResponseDto. @AllArgsConstructor takes the fields
 * in declaration order, so reordering them changes every positional constructor call.
 */
package io.taltelix.payload.forms.answers;

import io.taltelix.model.enums.AnswerBlockType;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class StepOverviewDto {
    private String stepId;
    private String title;
    private String type;
    private boolean deleted;
    private int order;
    private AnswerBlockType blockType;
    private int totalSubmissions;
    /** Non-absent answers for this step across submissions */
    private int answeredCount;
}
