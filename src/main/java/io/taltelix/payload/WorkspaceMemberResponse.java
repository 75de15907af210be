/*
 * Mutable workspace-member response row with Lombok getters, setters and a nine-argument
 * constructor taking values in field order.
 */
package io.taltelix.payload;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import java.util.Date;
import java.util.UUID;

@AllArgsConstructor
@Getter
@Setter
public class WorkspaceMemberResponse {
    private String id;
    private UUID inviteId;
    private String email;
    private String role;
    private String name;
    private Date lastActivity;
    private String inviteToken;
    private String avatarUrl;
    private String lastActivityId;
}
