/*
 * Carries the fields of a form-creation request as a mutable bean with plain getters and setters.
 * Every field uses a reference or wrapper type, so any property absent from the request stays
 * null. That lets a caller tell a missing flag or number apart from false or zero.
 */
package io.taltelix.payload;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.UUID;

/**
 * Without ignoreUnknown, Jackson's default would fail on a JSON property that has no matching
 * field here.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateFormRequestDto {
  private String name;

  /**
   * Both configs are kept as raw strings, and nothing in this class parses or checks their
   * content.
   */
  private String editorConfig;

  private String uiConfig;

  private String icon;

  private UUID parentId;

  private UUID workspaceId;

  /**
   * Boxed, so an omitted order stays null instead of turning into 0.
   */
  private Integer order;

  /**
   * The flag and the seconds are independent: nothing here ties a limit to the flag or rejects
   * zero or negative seconds.
   */
  private Boolean timeLimitEnabled;

  private Integer timeLimitSeconds;

  private String publicLang;

  private Boolean authRequired;

  private Boolean singleSubmissionOnly;

  public String getName() {
    return this.name;
  }

  public String getEditorConfig() {
    return this.editorConfig;
  }

  public String getUiConfig() {
    return this.uiConfig;
  }

  public String getIcon() {
    return this.icon;
  }

  public UUID getParentId() {
    return this.parentId;
  }

  public UUID getWorkspaceId() {
    return this.workspaceId;
  }

  public Integer getOrder() {
    return this.order;
  }

  public Boolean getTimeLimitEnabled() {
    return this.timeLimitEnabled;
  }

  public Integer getTimeLimitSeconds() {
    return this.timeLimitSeconds;
  }

  public String getPublicLang() {
    return this.publicLang;
  }

  public Boolean getAuthRequired() {
    return this.authRequired;
  }

  public Boolean getSingleSubmissionOnly() {
    return this.singleSubmissionOnly;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public void setEditorConfig(final String editorConfig) {
    this.editorConfig = editorConfig;
  }

  public void setUiConfig(final String uiConfig) {
    this.uiConfig = uiConfig;
  }

  public void setIcon(final String icon) {
    this.icon = icon;
  }

  public void setParentId(final UUID parentId) {
    this.parentId = parentId;
  }

  public void setWorkspaceId(final UUID workspaceId) {
    this.workspaceId = workspaceId;
  }

  public void setOrder(final Integer order) {
    this.order = order;
  }

  public void setTimeLimitEnabled(final Boolean timeLimitEnabled) {
    this.timeLimitEnabled = timeLimitEnabled;
  }

  public void setTimeLimitSeconds(final Integer timeLimitSeconds) {
    this.timeLimitSeconds = timeLimitSeconds;
  }

  public void setPublicLang(final String publicLang) {
    this.publicLang = publicLang;
  }

  public void setAuthRequired(final Boolean authRequired) {
    this.authRequired = authRequired;
  }

  public void setSingleSubmissionOnly(final Boolean singleSubmissionOnly) {
    this.singleSubmissionOnly = singleSubmissionOnly;
  }
}
