package io.taltelix.payload.forms.answers;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One answer value of a chart-type step and how many submissions chose it. */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ChartBucketDto {
    private String value;
    private Integer count;
}
