/*
 * JPA entity for one stored submission of a form: the submitted data as text, who or which device
 * sent it, and why. Only the submission time is set automatically, at insert, and it replaces any
 * value assigned before.
 */
package io.taltelix.model.entity;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Getter
@Entity
@Table(name = "form_data")
public class FormData {

    @Setter
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private UUID id;

    @Setter
    @Column(name = "form_id", nullable = false)
    private UUID formId;

    @Setter
    @Column(name = "f_data", columnDefinition = "TEXT", nullable = false)
    private String data;

    @Setter
    @Column(name = "submitted_at", nullable = false)
    private Date submittedAt;

    @Setter
    @Column(name = "session_id")
    private UUID sessionId;

    @Setter
    @Column(name = "user_id")
    private Long userId;

    @Setter
    @Column(name = "device_uid")
    private String deviceUid;

    @Setter
    @Column(name = "submit_reason", nullable = false)
    private String submitReason = "MANUAL";

    @PrePersist
    protected void onCreate() {
        this.submittedAt = new Date();
    }
}
