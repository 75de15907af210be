/*
 * Spring Data JPA repository giving inherited CRUD access to FileMetadata rows keyed by String
 * ids.
 */
package io.taltelix.model;

import io.taltelix.model.entity.FileMetadata;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FileMetadataRepository extends JpaRepository<FileMetadata, String> {
}
