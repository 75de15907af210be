package io.taltelix.payload;

import io.taltelix.model.enums.FormAccess;
import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.Date;
import java.util.UUID;

/** A form shared with the current user, with the user's effective role. */
@Getter
@AllArgsConstructor
public class SharedFormDto {
    private UUID formId;
    private String name;
    private String icon;
    private UUID workspaceId;
    private boolean isPublic;
    private Date updatedAt;
    private int submitCount;
    private FormAccess role;
}
