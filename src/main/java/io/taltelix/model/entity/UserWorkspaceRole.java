/*
 * Maps one row of user_workspace_roles, giving one user one role in one workspace. The unique pair
 * of user_id and workspace_id allows at most one role row per user and workspace, so inserting a
 * second row for the same pair is rejected by the database.
 */
package io.taltelix.model.entity;

import io.taltelix.model.enums.WorkspaceRoleName;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "user_workspace_roles",
        uniqueConstraints = @UniqueConstraint(columnNames = {"user_id", "workspace_id"}))
public class UserWorkspaceRole {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(optional = false)
    @JoinColumn(name = "user_id", nullable = false)
    private User user;

    @ManyToOne(optional = false)
    @JoinColumn(name = "workspace_id", nullable = false)
    private Workspace workspace;

    // Stored as the enum constant's name, at most 32 characters long, so renaming a constant
    // leaves existing rows unreadable.
    @Enumerated(EnumType.STRING)
    @Column(name = "role", nullable = false, length = 32)
    private WorkspaceRoleName role;
}
