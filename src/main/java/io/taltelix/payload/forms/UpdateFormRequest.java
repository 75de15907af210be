/*
 * Carries the changes a client sends for a form, filled from JSON by Jackson through its setters.
 * The boxed fields and the icon flag let a consumer tell a key left out from one that was sent.
 * The primitive fields cannot tell these apart, because an omitted key leaves them at false or 0.
 */
package io.taltelix.payload.forms;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.UUID;

public class UpdateFormRequest {
    private String name;
    private String editorConfig;
    private String uiConfig;
    private String icon;
    @JsonIgnore
    private boolean iconPresent;
    private UUID parentId;
    private UUID workspaceId;
    /**
     * Because the accessors drop the "is", Jackson maps this to the key deleted, and isPublic to
     * public; an omitted key reads as false.
     */
    private boolean isDeleted;
    private boolean isPublic;
    /**
     * An omitted order reads as 0, the same as an explicit 0.
     */
    private int order;
    /**
     * These four are boxed, so null means the key was missing or sent as null.
     */
    private Boolean timeLimitEnabled;
    private Integer timeLimitSeconds;
    private Boolean authRequired;
    private Boolean singleSubmissionOnly;

    public UpdateFormRequest() { }

    public Boolean getAuthRequired() {
        return authRequired;
    }

    public void setAuthRequired(Boolean authRequired) {
        this.authRequired = authRequired;
    }

    public Boolean getSingleSubmissionOnly() {
        return singleSubmissionOnly;
    }

    public void setSingleSubmissionOnly(Boolean singleSubmissionOnly) {
        this.singleSubmissionOnly = singleSubmissionOnly;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEditorConfig() {
        return editorConfig;
    }

    public void setEditorConfig(String editorConfig) {
        this.editorConfig = editorConfig;
    }

    public String getUiConfig() {
        return uiConfig;
    }

    public void setUiConfig(String uiConfig) {
        this.uiConfig = uiConfig;
    }

    public String getIcon() {
        return icon;
    }

    public boolean isIconPresent() {
        return iconPresent;
    }

    @JsonSetter("icon")
    public void setIcon(String icon) {
        this.icon = icon;
        this.iconPresent = true;
    }

    public UUID getParentId() {
        return parentId;
    }

    public void setParentId(UUID parentId) {
        this.parentId = parentId;
    }

    public UUID getWorkspaceId() {
        return workspaceId;
    }

    public void setWorkspaceId(UUID workspaceId) {
        this.workspaceId = workspaceId;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public Boolean getTimeLimitEnabled() {
        return timeLimitEnabled;
    }

    public void setTimeLimitEnabled(Boolean timeLimitEnabled) {
        this.timeLimitEnabled = timeLimitEnabled;
    }

    public Integer getTimeLimitSeconds() {
        return timeLimitSeconds;
    }

    public void setTimeLimitSeconds(Integer timeLimitSeconds) {
        this.timeLimitSeconds = timeLimitSeconds;
    }
}
