/*
 * JPA entity mapped to the form_data table that holds one submitted entry of a form as text, along
 * with the session, user or device behind it and the reason it was submitted. The id is generated
 * on insert. onCreate stamps submittedAt with the current time just before the first persist, so a
 * value set through setSubmittedAt beforehand is replaced. The formId, data, submittedAt and
 * submitReason columns are non-null.
 */
package io.taltelix.model;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.Table;

@Entity
@Table(name = "form_data")
public class FormData {

  @Id
  @GeneratedValue(strategy = GenerationType.AUTO)
  private UUID id;

  @Column(name = "form_id", nullable = false)
  private UUID formId;

  // JSON/Text representation of submitted model for this form entry
  @Column(name = "f_data", columnDefinition = "TEXT", nullable = false)
  private String data;

  /**
   * Callers need not fill this on insert, because onCreate sets it and so meets the non-null
   * constraint.
   */
  @Column(name = "submitted_at", nullable = false)
  private Date submittedAt;

  // Analytics: reference to the session if this entry came from an interactive session
  @Column(name = "session_id")
  private UUID sessionId;

  // Actor linkage/copy (helpful for quick checks if needed)
  @Column(name = "user_id")
  private Long userId;

  @Column(name = "device_uid")
  private String deviceUid;

  /**
   * Starts as MANUAL for a new instance, and setting it to null would break the non-null column on
   * insert.
   */
  @Column(name = "submit_reason", nullable = false)
  private String submitReason = "MANUAL";

  @PrePersist
  protected void onCreate() {
    this.submittedAt = new Date();
  }

  public UUID getId() { return id; }

  public UUID getFormId() { return formId; }

  public String getData() { return data; }

  public Date getSubmittedAt() { return submittedAt; }

  public UUID getSessionId() { return sessionId; }

  public Long getUserId() { return userId; }

  public String getDeviceUid() { return deviceUid; }

  public String getSubmitReason() { return submitReason; }

  public void setId(final UUID id) { this.id = id; }

  public void setFormId(final UUID formId) { this.formId = formId; }

  public void setData(final String data) { this.data = data; }

  public void setSubmittedAt(final Date submittedAt) { this.submittedAt = submittedAt; }

  public void setSessionId(final UUID sessionId) { this.sessionId = sessionId; }

  public void setUserId(final Long userId) { this.userId = userId; }

  public void setDeviceUid(final String deviceUid) { this.deviceUid = deviceUid; }

  public void setSubmitReason(final String submitReason) { this.submitReason = submitReason; }
}
