/*
 * Maps one row of user_page_shortcut, which links a user to a page inside a workspace and gives it
 * an optional parent page and a sort position. The unique constraint on user, page and workspace
 * allows at most one shortcut per user for each page and workspace, so inserting a duplicate is
 * rejected by the database.
 */
package io.taltelix.model.entity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.GenericGenerator;

@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "user_page_shortcut",
        uniqueConstraints = @UniqueConstraint(
                name = "uq_ups_user_page_ws",
                columnNames = {"user_id", "page_id", "workspace_id"}
        ))
public class UserPageShortcut {

    @Id
    @GenericGenerator(name = "UUID", strategy = "org.hibernate.id.UUIDGenerator")
    @GeneratedValue(generator = "UUID")
    @Column(nullable = false, updatable = false)
    private UUID id;

    @ManyToOne(optional = false)
    @JoinColumn(name = "user_id", nullable = false)
    private User user;

    @ManyToOne(optional = false)
    @JoinColumn(name = "page_id", nullable = false)
    private Page page;

    @ManyToOne(optional = false)
    @JoinColumn(name = "workspace_id", nullable = false)
    private Workspace workspace;

    // This is the only association that is lazily loaded and the only one that may be null, which
    // it is when the shortcut has no parent page.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_page_id")
    private Page parentPage;

    // Persisted in column sort_order and set to 0 for new instances.
    @Column(name = "sort_order", nullable = false)
    private int order = 0;

    @Column(name = "created_by")
    private Long createdBy;
}
