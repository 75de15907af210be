package io.taltelix.service;

import io.taltelix.payload.SettingsDto;
import io.taltelix.security.module.SettingsClient;

import javax.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Resolves the caller's language from the settings service ({@code Culture}),
 * forwarding the request's cookies; null when the service gives none.
 */
@Service
@RequiredArgsConstructor
public class LanguageResolverService {

    private final SettingsClient settingsClient;

    public String resolveFromSettings(HttpServletRequest request) {
        String cookieHeader = request != null ? request.getHeader(HttpHeaders.COOKIE) : null;
        SettingsDto settings = StringUtils.hasText(cookieHeader)
                ? settingsClient.fetchByCookieHeader(cookieHeader)
                : settingsClient.fetchByAuthToken(null);
        return settings != null && StringUtils.hasText(settings.getCulture()) ? settings.getCulture() : null;
    }
}
