package io.taltelix.model.entity;

import io.taltelix.model.enums.FileNamespace;
import io.taltelix.persistence.hibernate.HibernateEntitySupport;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * Metadata of a stored file. The id is an assigned UUID string; the file lives under
 * {@code uploaded-files/<relativePath>}. Legacy rows only have id, file name, content type and
 * the public flag, so the newer columns are nullable.
 */
@Getter
@Setter
@Entity
@Table(name = "file_metadata")
public class FileMetadata {

    @Id
    @Column(name = "id", nullable = false, updatable = false, length = 36)
    private String id;

    @Column(name = "file_name")
    private String fileName;

    @Column(name = "content_type")
    private String contentType;

    @Column(name = "is_public", nullable = false)
    private boolean isPublic;

    @Column(name = "stored_file_name")
    private String storedFileName;

    @Enumerated(EnumType.STRING)
    @Column(name = "namespace", length = 16)
    private FileNamespace namespace;

    @Column(name = "relative_path", length = 1024)
    private String relativePath;

    @Column(name = "size_bytes")
    private Long sizeBytes;

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!HibernateEntitySupport.hasSamePersistentClass(this, other)) return false;

        FileMetadata that = (FileMetadata) other;
        String currentId = getId();
        return currentId != null && currentId.equals(that.getId());
    }

    @Override
    public final int hashCode() {
        return HibernateEntitySupport.persistentClassHashCode(this);
    }

    @Override
    public final String toString() {
        return HibernateEntitySupport.idOnlyToString(this, getId());
    }
}
