/*
 * Binds app.external-http.maxAttempts and backoffMs. They default to 3 attempts and 200 ms when
 * unset.
 */
package io.taltelix.config;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Getter
@Setter
@Component
@ConfigurationProperties(prefix = "app.external-http")
public class ExternalHttpProperties {
    private int maxAttempts = 3;
    private long backoffMs = 200;
}
