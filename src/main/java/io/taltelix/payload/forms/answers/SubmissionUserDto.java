package io.taltelix.payload.forms.answers;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Who sent a submission (userId is null for anonymous visitors). */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class SubmissionUserDto {
    private Long userId;
    private String name;
    private String email;
    private String avatarUrl;
}
