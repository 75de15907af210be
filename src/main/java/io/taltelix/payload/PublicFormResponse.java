/*
 * Mutable response bean describing a form as shown publicly. It carries the UI config, time-limit
 * settings, access flags, whether the caller already submitted, an attempt status and a language.
 * The seven-argument constructor delegates to the eight-argument one with a null attempt status,
 * so both paths set every field in one place.
 */
package io.taltelix.payload;

public class PublicFormResponse {
  private String uiConfig;
  private Boolean timeLimitEnabled;
  private Integer timeLimitSeconds;
  private Boolean authRequired;
  private Boolean singleSubmissionOnly;
  /**
   * Boxed like the other flags, so each may be null as well as true or false, and the getters
   * return it unchanged.
   */
  private Boolean alreadySubmitted;
  /**
   * Free-form string: no set of allowed values is enforced in this class.
   */
  private String attemptStatus;
  private String lang;

  /**
   * Leaves attemptStatus null, for responses with no attempt status to report.
   */
  public PublicFormResponse(String uiConfig, Boolean timeLimitEnabled, Integer timeLimitSeconds, Boolean authRequired, Boolean singleSubmissionOnly, Boolean alreadySubmitted, String lang) {
    this(uiConfig, timeLimitEnabled, timeLimitSeconds, authRequired, singleSubmissionOnly, alreadySubmitted, null, lang);
  }

  /**
   * Stores each argument as given, with no defaults or checks, so null flags pass through to the
   * getters.
   */
  public PublicFormResponse(String uiConfig, Boolean timeLimitEnabled, Integer timeLimitSeconds, Boolean authRequired, Boolean singleSubmissionOnly, Boolean alreadySubmitted, String attemptStatus, String lang) {
    this.uiConfig = uiConfig;
    this.timeLimitEnabled = timeLimitEnabled;
    this.timeLimitSeconds = timeLimitSeconds;
    this.authRequired = authRequired;
    this.singleSubmissionOnly = singleSubmissionOnly;
    this.alreadySubmitted = alreadySubmitted;
    this.attemptStatus = attemptStatus;
    this.lang = lang;
  }

  public String getUiConfig() {
    return this.uiConfig;
  }

  public Boolean getTimeLimitEnabled() {
    return this.timeLimitEnabled;
  }

  public Integer getTimeLimitSeconds() {
    return this.timeLimitSeconds;
  }

  public Boolean getAuthRequired() {
    return this.authRequired;
  }

  public Boolean getSingleSubmissionOnly() {
    return this.singleSubmissionOnly;
  }

  public Boolean getAlreadySubmitted() {
    return this.alreadySubmitted;
  }

  public String getAttemptStatus() {
    return this.attemptStatus;
  }

  public String getLang() {
    return this.lang;
  }

  public void setUiConfig(final String uiConfig) {
    this.uiConfig = uiConfig;
  }

  public void setTimeLimitEnabled(final Boolean timeLimitEnabled) {
    this.timeLimitEnabled = timeLimitEnabled;
  }

  public void setTimeLimitSeconds(final Integer timeLimitSeconds) {
    this.timeLimitSeconds = timeLimitSeconds;
  }

  public void setAuthRequired(final Boolean authRequired) {
    this.authRequired = authRequired;
  }

  public void setSingleSubmissionOnly(final Boolean singleSubmissionOnly) {
    this.singleSubmissionOnly = singleSubmissionOnly;
  }

  public void setAlreadySubmitted(final Boolean alreadySubmitted) {
    this.alreadySubmitted = alreadySubmitted;
  }

  public void setAttemptStatus(final String attemptStatus) {
    this.attemptStatus = attemptStatus;
  }

  public void setLang(final String lang) {
    this.lang = lang;
  }
}
