/*
 * JPA entity tracking one import job: status, source and type, target workspace and parent,
 * progress counters, resulting root page and any error text. On first insert prePersist stamps
 * both timestamps with the same instant and defaults a missing status to PENDING and missing
 * counters to 0. Later updates refresh only updatedAt. Equality follows the generated UUID after a
 * persistent-class check, as in Form.
 */
package io.taltelix.model.entity;

import io.taltelix.model.enums.ImportJobStatus;
import io.taltelix.model.enums.ImportSource;
import io.taltelix.model.enums.ImportType;
import io.taltelix.persistence.hibernate.HibernateEntitySupport;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "import_jobs")
public class ImportJob {

    @Id
    @GeneratedValue
    private UUID id;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    private ImportJobStatus status;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    private ImportSource source;

    @Column(name = "workspace_id", nullable = false)
    private UUID workspaceId;

    @Column(name = "parent_id")
    private UUID parentId;

    @Column(name = "title")
    private String title;

    @Column(name = "created_by", nullable = false)
    private Long createdBy;

    /**
     * Stays null until set, because prePersist defaults the three other counters but not this one.
     */
    @Column(name = "total_pages")
    private Integer totalPages;

    @Column(name = "processed_pages")
    private Integer processedPages;

    @Column(name = "pages_created")
    private Integer pagesCreated;

    @Column(name = "assets_stored")
    private Integer assetsStored;

    @Column(name = "root_page_id")
    private UUID rootPageId;

    @Column(name = "parent_job_id")
    private UUID parentJobId;

    @Column(name = "batch_id", length = 32)
    private String batchId;

    @Column(name = "error_message", length = 2048)
    private String errorMessage;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;

    @Column(name = "zip_file_id", length = 64)
    private String zipFileId;

    @Enumerated(EnumType.STRING)
    @Column(name = "import_type")
    private ImportType importType;

    @Column(name = "file_id")
    private String fileId;

    @PrePersist
    void prePersist() {
        Date now = new Date();
        // createdAt and updatedAt share one Date, so a new row shows identical timestamps; values
        // set before persist are replaced.
        this.createdAt = now;
        this.updatedAt = now;
        if (this.status == null) {
            this.status = ImportJobStatus.PENDING;
        }
        if (this.processedPages == null) {
            this.processedPages = 0;
        }
        if (this.pagesCreated == null) {
            this.pagesCreated = 0;
        }
        if (this.assetsStored == null) {
            this.assetsStored = 0;
        }
    }

    @PreUpdate
    void preUpdate() {
        // Only updatedAt changes on update, and the prePersist defaults are not reapplied.
        this.updatedAt = new Date();
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!HibernateEntitySupport.hasSamePersistentClass(this, other)) return false;

        ImportJob that = (ImportJob) other;
        UUID currentId = getId();
        // A job without an id equals only itself, so unsaved jobs in a set are kept apart.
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
