/*
 * Looks up User rows by email, username, string user id or numeric id, searches them by text, and
 * links users with their favorite pages.
 */
package io.taltelix.model;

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

// Parameter unused is a false positive as we don't have compiled JPA queries

// @Repository is redundant because Spring Data automatically assumes that interfaces extending
// CrudRepository (or any of the other Repository interfaces) are repositories and registers them
// as beans
@SuppressWarnings({"unused"})
@Repository
public interface UserRepository extends CrudRepository<User, Long> {
  Optional<User> findByEmail(String email);

  Optional<User> findByEmailIgnoreCase(String email);

  // Pageable here only bounds the list; no total is computed.
  List<User> findByEmailContainingIgnoreCase(String term, Pageable pageable);

  // Matches a username equal to the first argument or an email equal to the second.
  Optional<User> findByUsernameOrEmail(String usernameOrEmail, String email);

  List<User> findByIdIn(List<Long> userIds);

  Optional<User> findByUsername(String username);

  Boolean existsByUsername(String username);

  Boolean existsByEmail(String email);

  @Override
  List<User> findAllById(Iterable<Long> ids);

  @Query("SELECT u FROM User u JOIN u.favorites f WHERE f.id = :pageId")
  List<User> findUsersWithFavoritePage(@Param("pageId") UUID pageId);

  // Filters favorites by the isDeleted flag rather than by deletedAt.
  @Query("SELECT p FROM User u JOIN u.favorites p WHERE u.id = :userId AND p.isDeleted = false")
  Set<Page> findNonDeletedFavoritesByUserId(@Param("userId") Long userId);

  // Case-insensitive substring match on email, name or username; a match in any one field is
  // enough. Results are sorted by name, and the Pageable sets the window.
  @Query(
          "select u from User u where "
                  + "lower(u.email) like lower(concat('%', :q, '%')) "
                  + "  or lower(u.name)  like lower(concat('%', :q, '%')) "
                  + "  or lower(u.username) like lower(concat('%', :q, '%')) "
                  + "order by u.name asc")
  List<User> searchOrgUsers(@Param("q") String q, Pageable pageable);

  // userId is a string field, separate from the numeric id key.
  Optional<User> findByUserId(String userId);
  Optional<User> findByUserIdIgnoreCase(String userId);
}
