/*
 * Partial-update body for page settings, nested as {"settings": {...}}. Every setter, outer and
 * inner, flags its key as present, so a reader can apply only the keys the client sent and treat
 * an explicit null differently from an absent key. The presence flags and their getters are
 * @JsonIgnore, so they are neither read from nor written to JSON.
 */
package io.taltelix.payload.page;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;

public class PageSettingsUpdateRequest {
    private Settings settings;
    @JsonIgnore
    private boolean settingsPresent;

    public Settings getSettings() {
        return settings;
    }

    /**
     * If "settings" arrives as null, settingsPresent becomes true while getSettings() returns
     * null, so readers must check both before touching the inner flags.
     */
    @JsonSetter("settings")
    public void setSettings(Settings settings) {
        this.settings = settings;
        settingsPresent = true;
    }

    @JsonIgnore
    public boolean isSettingsPresent() {
        return settingsPresent;
    }

    /**
     * Each of the four values is typed Object so any JSON type passes through unchanged; for
     * example {"font": null, "lock": true} leaves isFontPresent() and isLockPresent() true with
     * font null and lock Boolean.TRUE, while the other two flags stay false.
     */
    public static class Settings {
        private Object font;
        private Object smallText;
        private Object fullWidth;
        private Object lock;
        @JsonIgnore
        private boolean fontPresent;
        @JsonIgnore
        private boolean smallTextPresent;
        @JsonIgnore
        private boolean fullWidthPresent;
        @JsonIgnore
        private boolean lockPresent;

        public Object getFont() {
            return font;
        }

        @JsonSetter("font")
        public void setFont(Object font) {
            this.font = font;
            fontPresent = true;
        }

        public Object getSmallText() {
            return smallText;
        }

        @JsonSetter("smallText")
        public void setSmallText(Object smallText) {
            this.smallText = smallText;
            smallTextPresent = true;
        }

        public Object getFullWidth() {
            return fullWidth;
        }

        @JsonSetter("fullWidth")
        public void setFullWidth(Object fullWidth) {
            this.fullWidth = fullWidth;
            fullWidthPresent = true;
        }

        public Object getLock() {
            return lock;
        }

        @JsonSetter("lock")
        public void setLock(Object lock) {
            this.lock = lock;
            lockPresent = true;
        }

        @JsonIgnore
        public boolean isFontPresent() {
            return fontPresent;
        }

        @JsonIgnore
        public boolean isSmallTextPresent() {
            return smallTextPresent;
        }

        @JsonIgnore
        public boolean isFullWidthPresent() {
            return fullWidthPresent;
        }

        @JsonIgnore
        public boolean isLockPresent() {
            return lockPresent;
        }
    }
}
