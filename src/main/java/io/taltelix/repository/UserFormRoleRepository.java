/*
 * Spring Data JPA access to per-user form roles, looked up or deleted by user id, form id or both;
 * findByForm_Id and findAllByForm_Id derive the same query.
 */
package io.taltelix.repository;

import io.taltelix.model.entity.UserFormRole;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface UserFormRoleRepository extends JpaRepository<UserFormRole, UUID> {
    Optional<UserFormRole> findByUser_IdAndForm_Id(Long userId, UUID formId);

    List<UserFormRole> findByForm_Id(UUID formId);

    List<UserFormRole> findByUser_Id(Long userId);

    void deleteByUser_IdAndForm_Id(Long userId, UUID formId);
    
    List<UserFormRole> findAllByForm_Id(UUID id);
     
    void deleteAllByForm_Id(UUID id);
}
