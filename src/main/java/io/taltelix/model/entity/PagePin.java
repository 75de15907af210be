/*
 * Stores a pin string per page, with a failed attempt counter that starts at 0 for new rows.
 */
package io.taltelix.model.entity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "page_pins")
public class PagePin {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique, so a page has at most one pin row. It is a plain UUID, not a mapped relation.
     */
    @Column(name = "page_id", nullable = false, unique = true)
    private UUID pageId;

    @Column(name = "pin")
    private String pin;

    @Column(name = "failed_attempts", nullable = false)
    private int failedAttempts = 0;
}
