/*
 * Fetches a settings document with a GET to baseUrl plus "/api/v1/settings" and turns the JSON
 * object into a SettingsDto. The three public methods differ only in how they pass credentials: a
 * bearer Authorization header that is sent only when forwarding is enabled, an AuthToken cookie,
 * or a Cookie header passed through as given. Each call runs through externalHttpCallExecutor
 * under its own operation label, and each successful body goes through adapt. Any exception raised
 * while calling or adapting is logged and turned into a null result, so callers must treat null as
 * "settings unavailable".
 */
package io.taltelix.security.module;

import io.taltelix.payload.SettingsDto;
import io.taltelix.service.ExternalHttpCallExecutor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

@Component
@RequiredArgsConstructor
public class SettingsClient {
    private static final Logger log = LoggerFactory.getLogger(SettingsClient.class);
    private final RestTemplate restTemplate;
    private final ExternalHttpCallExecutor externalHttpCallExecutor;

    @Value("${settings.base-url}")
    private String baseUrl;

    /**
     * Defaults to false when the property is absent; while false, fetch never sends the bearer
     * token, whatever the caller passes.
     */
    @Value("${settings.auth.forward:false}")
    private boolean forwardAuth;

    /**
     * Returns null on any failure; on success the result is never null, because adapt always
     * builds a new dto.
     */
    public SettingsDto fetch(String bearerToken) {
        String url = baseUrl + "/api/v1/settings";
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));

        // Null, empty and whitespace-only tokens are skipped, so no "Bearer " header without a
        // value is sent.
        if (forwardAuth && bearerToken != null && !bearerToken.isBlank()) {
            headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + bearerToken);
        }

        // Информативный лог на входе
        log.debug("SETTINGS.fetch: start url={} forwardAuth={} hasBearer={} accept={}",
                url, forwardAuth, (bearerToken != null && !bearerToken.isBlank()), headers.getAccept());
        try {
            log.info("SettingsClient.fetch url={}, forwardAuth={}, bearerPresent={}", url, forwardAuth,
                    (bearerToken != null && !bearerToken.isBlank()));
            // The label names this call for the executor; the request runs inside the supplier, so
            // the executor decides when and whether it runs.
            ResponseEntity<Map> resp = externalHttpCallExecutor.execute(
                    "settings.fetch",
                    () -> restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), Map.class)
            );
            Map body = resp.getBody();
            log.debug("SettingsClient.fetch status={}, bodyKeys={}", resp.getStatusCode(), body != null ? body.keySet() : List.of());
            // A 2xx response with no body still reaches here; adapt then returns a dto with null
            // culture and null modules.
            SettingsDto dto = adapt(body);
            log.info("SettingsClient.adapt module={}", dto != null ? dto.getModules() != null ? dto.getModules() : "null" : "null");
            return dto;
        } catch (Exception e) {
            // Исключение не пробрасываем — возвращаем null.
            log.warn("SETTINGS.fetch: FAILED exClass={} exMsg={}", e.getClass().getName(), e.getMessage());
            log.warn("Settings fetch failed: {}", e.toString());
            return null;
        }
    }

    /**
     * The token is sent as an AuthToken cookie regardless of forwardAuth; without text in it, the
     * request goes out with no credentials at all.
     */
    public SettingsDto fetchByAuthToken(String authToken) {
        final String url = baseUrl + "/api/v1/settings";

        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));
        if (StringUtils.hasText(authToken)) {
            // Передаём токен в cookie AuthToken
            headers.add(HttpHeaders.COOKIE, "AuthToken=" + authToken);
        }

        log.debug("SETTINGS.fetchByAuthToken url={} hasAuthToken={}", url, StringUtils.hasText(authToken));

        try {
            ResponseEntity<Map> resp = externalHttpCallExecutor.execute(
                    "settings.fetch-by-auth-token",
                    () -> restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), Map.class)
            );
            Map body = resp.getBody();
            SettingsDto dto = adapt(body);
            log.info("SettingsClient.fetchByAuthToken culture={}", dto != null ? dto.getCulture() : null);
            return dto;
        } catch (Exception e) {
            log.warn("SETTINGS.fetchByAuthToken FAILED ex={}", e.toString());
            return null;
        }
    }

    /**
     * The header value is forwarded verbatim, so the caller must already have formatted it as
     * "name=value; name2=value2".
     */
    public SettingsDto fetchByCookieHeader(String cookieHeader) {
        final String url = baseUrl + "/api/v1/settings";

        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));
        if (StringUtils.hasText(cookieHeader)) {
            headers.add(HttpHeaders.COOKIE, cookieHeader);
        }

        try {
            ResponseEntity<Map> resp = externalHttpCallExecutor.execute(
                    "settings.fetch-by-cookie-header",
                    () -> restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), Map.class)
            );

            return adapt(resp.getBody());
        } catch (Exception e) {
            log.warn("SETTINGS.fetchByCookieHeader FAILED ex={}", e.toString());
            return null;
        }
    }

    /**
     * Never returns null; culture is set only when "Culture" is a String, and a non-string value
     * is ignored rather than converted.
     */
    @SuppressWarnings("unchecked")
    private SettingsDto adapt(Map body) {
        SettingsDto dto = new SettingsDto();
        Map<String, Object> modules = new HashMap<>();

        // 0) Culture
        var cultureObj = body != null ? body.get("Culture") : null;
        if (cultureObj instanceof String s) dto.setCulture(s);

        // --- формат B: { "modules": { "pages": true, "forms": true } }
        Object simpleModules = (body != null ? body.get("modules") : null);
        // Format B wins over format A when both are present, and its map is used as is, with no
        // filtering of key names or value types.
        if (simpleModules instanceof Map) {
            dto.setModules((Map<String, Object>) simpleModules);
            log.debug("SettingsClient.adapt matcher simple modules format");
            return dto;
        }

        // --- формат A: { "ModuleSettings": { "ModuleUrls": [ { "Name": "Pages"/"Forms", "HasAccess": bool, ... } ] } }
        Object moduleSettings = (body != null ? body.get("ModuleSettings") : null);
        if (moduleSettings instanceof Map msMap) {
            Object urls = msMap.get("ModuleUrls");
            if (urls instanceof Iterable<?> it) {
                for (Object o : it) {
                    if (!(o instanceof Map urlObj)) continue;
                    Object name = urlObj.get("Name");
                    Object has  = urlObj.get("HasAccess");
                    // Entries without a String name or a Boolean flag are skipped; a later entry
                    // with the same name overwrites an earlier one.
                    if (name instanceof String && has instanceof Boolean) {
                        String moduleName = ((String) name).toLowerCase();
                        // The match ignores case, e.g. {"Name":"Pages","HasAccess":false} stores
                        // pages=false; other module names are dropped.
                        if ("pages".equals(moduleName) || "forms".equals(moduleName)) {
                            modules.put(moduleName, has);
                        }
                    }
                }
            }
            log.debug("SettingsClient.adapt admin format parsed modules={}", modules);
        } else {
            log.debug("SettingsClient.adapt no known modules format found in body");
        }

        // An empty result is stored as null, so callers see "no module information" rather than an
        // empty map.
        dto.setModules(modules.isEmpty() ? null : modules);
        return dto;
    }

}
