/*
 * Maps a workspace_roles row to a generated id and one stored role name.
 */
package io.taltelix.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name="workspace_roles")
public class WorkspaceRole {
	
	/**
	 * Null until persisted; the database identity column assigns it on insert.
	 */
	@Id
	 @GeneratedValue(strategy = GenerationType.IDENTITY)
	 private Long id;

	/**
	 * Saved as the constant's name text, so reordering enum constants leaves stored rows valid.
	 */
	@Enumerated(EnumType.STRING)
    @Column(length = 20)
	 private WorkspaceRoleName name;

	 public WorkspaceRole() {}
	 
	 public Long getId() {
		 return id;
	 }
     public void setId(Long id) {
    	 this.id = id;
     }
     
	 public WorkspaceRoleName getName() {
	    return name;
	 }

	 public void setName(WorkspaceRoleName name) {
	     this.name = name;
	 }
}
