/*
 * JPA entity for an invitation to a workspace. It holds an email, a unique token, an optional
 * workspace role, the invitee's first name and surname, and creation and expiry times. No callback
 * fills createdAt or expiresAt, so both stay null unless the creator sets them.
 */
package io.taltelix.model.entity;

import io.taltelix.model.enums.WorkspaceRoleName;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.GenericGenerator;

@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "invitations")
public class Invitation {

    @Id
    @GenericGenerator(name = "UUID", strategy = "org.hibernate.id.UUIDGenerator")
    @GeneratedValue(generator = "UUID")
    @Column(nullable = false, updatable = false)
    private UUID id;

    @Column(name = "email", nullable = false)
    private String email;

    /**
     * Unique in the database, so inserting a second invitation with the same token fails.
     */
    @Column(name = "token", nullable = false, unique = true)
    private String token;

    /**
     * Stored as the enum name in up to 32 characters. It is nullable, so an invitation may carry
     * no role.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "role", length = 32)
    private WorkspaceRoleName role;

    /**
     * A required many-to-one that loads eagerly by JPA default, so the workspace is read together
     * with the invitation.
     */
    @ManyToOne(optional = false)
    @JoinColumn(name = "workspace_id", nullable = false)
    private Workspace workspace;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at")
    private Date createdAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "expires_at")
    private Date expiresAt;

    @Column(name = "first_name")
    private String firstName;

    @Column(name = "surname")
    private String surname;
}
