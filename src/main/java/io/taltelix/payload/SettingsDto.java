/*
 * Settings with a culture and a map of module flags: when the map is null every module counts as
 * enabled, and otherwise only a key mapped to Boolean true does, so a missing key or the string
 * "true" means off.
 */
package io.taltelix.payload;

import java.util.Map;

import lombok.Data;

@Data
public class SettingsDto {
    private String culture;
    private Map<String, Object> modules;

    public boolean isEnabled(String key) {
        if (modules == null) {
            return true;
        }
        return Boolean.TRUE.equals(modules.get(key));
    }
}
