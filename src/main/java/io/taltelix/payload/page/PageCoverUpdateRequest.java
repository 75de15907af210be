/*
 * Partial-update body for a page cover, where each setter records that its key appeared in the
 * JSON so a caller can tell an omitted field from one sent as null. Jackson calls a setter even
 * for an explicit null, so isUrlPresent() is true for {"url":null} but false for {}.
 */
package io.taltelix.payload.page;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;

public class PageCoverUpdateRequest {
    private String url;
    /**
     * Typed Object so any JSON value type is accepted as it arrives; whoever reads it decides how
     * to interpret it.
     */
    private Object verticalPosition;
    @JsonIgnore
    private boolean urlPresent;
    @JsonIgnore
    private boolean verticalPositionPresent;

    public String getUrl() {
        return url;
    }

    @JsonSetter("url")
    public void setUrl(String url) {
        this.url = url;
        urlPresent = true;
    }

    public Object getVerticalPosition() {
        return verticalPosition;
    }

    @JsonSetter("verticalPosition")
    public void setVerticalPosition(Object verticalPosition) {
        this.verticalPosition = verticalPosition;
        verticalPositionPresent = true;
    }

    @JsonIgnore
    public boolean isUrlPresent() {
        return urlPresent;
    }

    @JsonIgnore
    public boolean isVerticalPositionPresent() {
        return verticalPositionPresent;
    }
}
