/*
 * Response body that sums up a form's answers as a submission total plus one StepOverviewDto per
 * step, with Lombok accessors.
 */
package io.taltelix.payload.forms.answers;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class AnswersOverviewResponseDto {
    private String formId;
    private boolean includeDeleted;
    private int totalSubmissions;
    private List<StepOverviewDto> steps;
}
