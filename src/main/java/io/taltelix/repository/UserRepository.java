package io.taltelix.repository;

import io.taltelix.model.entity.Page;
import io.taltelix.model.entity.User;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Repository interface for managing {@link User} entities.
 */
@Repository
public interface UserRepository extends CrudRepository<User, Long> {
	/**
     * Finds a user by their email address exactly.
     */
    Optional<User> findByEmail(String email);

    /**
     * Finds a user by their email address (case-insensitive).
     */
    Optional<User> findByEmailIgnoreCase(String email);

    /**
     * Finds users whose email contains the given string (case-insensitive).
     */
    List<User> findByEmailContainingIgnoreCase(String email, Pageable pageable);
	
    /**
     * Finds a user by either their username or email address.
     */
    Optional<User> findByUsernameOrEmail(String username, String email);

    /**
     * Retrieves a list of users matching the given IDs.
     */
    List<User> findByIdIn(List<Long> userIds);
    
    /**
     * Finds a user by their username.
     */
    Optional<User>  findByUsername(String username);
    
    /**
     * Checks whether a user exists with the given username.
     */
    Boolean  existsByUsername(String username);
    
    /**
     * Checks whether a user exists with the given email.
     */
    Boolean  existsByEmail(String email);

    /**
     * Retrieves all users by their IDs. Overrides default behavior to provide {@link List}.
     */
    @Override
    List<User> findAllById(Iterable<Long> ids);

    /**
     * Finds all users who have a specific page marked as a favorite.
     */
    @Query("SELECT u FROM User u JOIN u.favorites f WHERE f.id = :pageId")
    List<User> findUsersWithFavoritePage(@Param("pageId") UUID pageId);

    /**
     * Returns a set of non-deleted favorite pages for the given user.
     */
    @Query("SELECT p FROM User u JOIN u.favorites p WHERE u.id = :userId AND p.isDeleted = false")
    Set<Page> findNonDeletedFavoritesByUserId(@Param("userId") Long userId);
    
    /**
     * Searches organization users by email, name, or username (case-insensitive).
     * Results are sorted alphabetically by name and limited by the given Pageable.
     */
    @Query("""
		select u from User u
		where lower(u.email) like lower(concat('%', :q, '%'))
		   or lower(u.name)  like lower(concat('%', :q, '%'))
		   or lower(u.username) like lower(concat('%', :q, '%'))
		order by u.name asc
		""")
	List<User> searchOrgUsers(@Param("q") String q, Pageable pageable);
    
    /**
     * Finds a user by their user ID.
     */
    Optional<User> findByUserId(String userId);
    
	/**
	 * Case-insensitive counterpart of findByUserId. Spring Data throws when more than one user
	 * matches, so two user ids that differ only in letter case make this lookup fail.
	 */
	Optional<User> findByUserIdIgnoreCase(String userId);
}
