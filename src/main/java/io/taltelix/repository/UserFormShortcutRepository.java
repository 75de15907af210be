/*
 * Spring Data JPA access to a user's form shortcuts: listing them unsorted or by their order
 * field, checking or deleting one user and form pair, and matching on workspace too, plus removing
 * every shortcut of a form.
 */
package io.taltelix.repository;

import io.taltelix.model.entity.UserFormShortcut;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface UserFormShortcutRepository extends JpaRepository<UserFormShortcut, UUID> {
	List<UserFormShortcut> findByUser_Id(Long userId);
	
	List<UserFormShortcut> findByUser_IdOrderByOrderAsc(Long userId);

	boolean existsByUser_IdAndForm_Id(Long userId, UUID formId);

	void deleteByUser_IdAndForm_Id(Long userId, UUID formId);
	
	Optional<UserFormShortcut> findByUser_IdAndForm_IdAndWorkspace_Id(Long userId, UUID formId, UUID workspaceId);
    
    void deleteAllByForm_Id(UUID id);
}
