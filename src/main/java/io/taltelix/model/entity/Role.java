/*
 * JPA entity holding a RoleName, stored by enum name. The name is unique, so each RoleName has at
 * most one row.
 */
package io.taltelix.model.entity;

import io.taltelix.model.enums.RoleName;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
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
@Table(name = "roles")
public class Role {

    /**
     * An identity column, so the id is assigned by the database on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Enumerated(EnumType.STRING)
    @Column(name = "name", length = 60, nullable = false, unique = true)
    private RoleName name;

    /**
     * Leaves the id null, so the row is numbered when it is persisted.
     */
    public Role(RoleName name) {
        this.name = name;
    }
}
