package io.taltelix.repository;

import io.taltelix.model.entity.Form;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.Repository;
import org.springframework.data.repository.query.Param;

/**
 * Read-only repository surface for public (unauthenticated) form access.
 *
 * <p>Contract
 * <ul>
 *   <li>No {@code save}, {@code saveAll}, {@code delete*}, or other mutators.</li>
 *   <li>Lookup is only allowed by the secret {@code publicToken} (no {@code findById}).</li>
 * </ul>
 *
 * <p>This repository must NOT be used for normal authenticated CRUD flows.
 */
public interface PublicFormReadRepository extends Repository<Form, UUID> {

	/**
	 * Finds a form by its public token.
	 *
	 * @param publicToken public capability token included in the share URL.
	 * @return the matching form, or {@link Optional#empty()} when not found.
	 */
	Optional<Form> findByPublicToken(String publicToken); 

	/**
	 * Projection helper: resolves form ID by public token.
	 *
	 * <p>Use to avoid loading the full entity when you only need the UUID.
	 *
	 * @param publicToken public capability token.
	 * @return form id (UUID) or {@link Optional#empty()} if token is invalid.
	 */
	@Query("select f.id from Form f where f.publicToken = :publicToken") 
    Optional<UUID> findIdByPublicToken(@Param("publicToken") String publicToken);
}
