/*
 * Links a page and a user to a PageAccess level under an archiveScopeId. The page and user are
 * required relations, and the level is stored by enum name.
 */
package io.taltelix.model.entity;

import io.taltelix.model.enums.PageAccess;

import java.util.Date;
import java.util.UUID;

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
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "page_archive_access")
public class PageArchiveAccess {

    /**
     * An identity column, so the id stays null until the database assigns it on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Both relations are required and load eagerly by default, so reading a row also reads its
     * page and user.
     */
    @ManyToOne(optional = false)
    @JoinColumn(name = "page_id", nullable = false)
    private Page page;

    /**
     * A bare UUID with no mapped relation, so nothing in the mapping ties it to another row.
     */
    @Column(name = "archive_scope_id", nullable = false)
    private UUID archiveScopeId;

    @ManyToOne(optional = false)
    @JoinColumn(name = "user_id", nullable = false)
    private User user;

    @Enumerated(EnumType.STRING)
    @Column(name = "access_level", nullable = false, length = 16)
    private PageAccess accessLevel;

    /**
     * Set by no callback here; it stays null unless assigned.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at")
    private Date createdAt;
}
