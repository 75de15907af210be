/*
 * Gives a user a PageAccess role on a page. The unique (user_id, page_id) constraint allows at
 * most one row per user and page. An optional, lazily loaded link points to a further page in
 * inheritance_source_page_id.
 */
package io.taltelix.model.entity;

import io.taltelix.model.enums.PageAccess;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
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
@Table(name = "user_page_role",
        uniqueConstraints = @UniqueConstraint(columnNames = {"user_id", "page_id"}))
public class UserPageRole {

    // Hibernate generates the UUID id on persist.
    @Id
    @GenericGenerator(name = "UUID", strategy = "org.hibernate.id.UUIDGenerator")
    @GeneratedValue(generator = "UUID")
    @Column(nullable = false, updatable = false)
    private UUID id;

    // Required and loaded eagerly by the many-to-one default, as the page is.
    @ManyToOne(optional = false)
    @JoinColumn(name = "user_id", nullable = false)
    private User user;

    @ManyToOne(optional = false)
    @JoinColumn(name = "page_id", nullable = false)
    private Page page;

    // Stored by enum name in up to 16 characters, and required.
    @Enumerated(EnumType.STRING)
    @Column(name = "role", nullable = false, length = 16)
    private PageAccess role;

    // Nullable and lazy, so the linked page is read only when it is accessed.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "inheritance_source_page_id")
    private Page inheritanceSourcePage;
}
