/*
 * Decides whether a feature module is enabled, using settings fetched through SettingsClient and
 * cached per bearer token for ttlSeconds. hasAccess takes the token from the current request's
 * ACCESS_TOKEN attribute, gets cached or fresh settings, and maps the module to a named setting.
 * When no settings can be obtained, failMode alone decides. The cache is a concurrent map shared
 * by all callers; entries are replaced per key on refetch and removed only by clearCache.
 */
package io.taltelix.security.module;

import io.taltelix.payload.SettingsDto;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

@Service
@RequiredArgsConstructor
public class ModuleAccessService {

    private static final Logger log = LoggerFactory.getLogger(ModuleAccessService.class);

    private final SettingsClient client;

    @Value("${settings.cache.ttl-seconds:30}")
    private long ttlSeconds;

    @Value("${security.modules.fail-mode:OPEN}")
    private FailMode failMode;

    private final Map<String, CacheEntry> cache = new ConcurrentHashMap<>();

    /**
     * userId appears only in logs. The answer depends on the request's token and the settings it
     * yields, not on the user.
     */
    public boolean hasAccess(Long userId, Module module) {
        var bearer = currentBearer();
        var settings = getSettingsCached(bearer);

        log.debug("MODULE.hasAccess: start userId={} module={} failMode={} ttl={}",
                userId, module, failMode, ttlSeconds);

        if (settings == null) {
            var allowed = (failMode == FailMode.OPEN);
            log.warn("ModuleAccess.hasAccess NO_SETTINGS failMode={} -> {} (userId={}, module={})",
                    failMode, allowed, userId, module);
            return allowed;
        }

        // Exhaustive switch over Module: adding a constant needs a case here, or this will not
        // compile.
        boolean enabled = switch (module) {
            case PAGES -> settings.isEnabled("pages");
            case FORMS -> settings.isEnabled("forms");
        };

        log.debug("MODULE.hasAccess: settings present -> enabled={} module={}", enabled, module);
        log.info("ModuleAccess.hasAccess userId={}, module={}, enabled={}", userId, module, enabled);

        return enabled;
    }

    private SettingsDto getSettingsCached(String bearer) {
        long now = Instant.now().getEpochSecond();
        // Requests without a token share the key public; others key on the token's hash, so one
        // entry serves every request bearing the same token.
        String key = (bearer == null || bearer.isBlank())
                ? "public"
                : "bearer" + Integer.toHexString(bearer.hashCode());

        var hit = cache.get(key);
        // An entry is live while until is later than now. Fetched at second 1000 with a ttl of 30,
        // it is served through second 1029 and refetched at 1030.
        if (hit != null && hit.until > now) {
            log.debug("SETTINGS.CACHE: HIT key={} secondsLeft={}", key, (hit.until - now));
            return hit.dto;
        } else {
            log.debug("SETTINGS.CACHE: MISS key={} bearerPresent={} -> fetch", key, (bearer != null && !bearer.isBlank()));
        }

        SettingsDto fresh = client.fetch(bearer);
        // A null fetch is not cached, so the next call for this key fetches again.
        if (fresh != null) {
            cache.put(key, new CacheEntry(fresh, now + ttlSeconds));
            log.debug("SETTINGS.CACHE: PUT key={} ttl={}", key, ttlSeconds);
        } else {
            log.debug("SETTINGS.CACHE: NO_UPDATE key={} (fetch=null)", key);
        }
        return fresh;
    }

    public void clearCache() {
        cache.clear();
        log.info("Settings cache CLEARED");
    }

    private String currentBearer() {
        try {
            // currentRequestAttributes throws IllegalStateException when no request is bound to
            // the thread. That case falls back to the public settings key.
            var attrs = RequestContextHolder.currentRequestAttributes();
            Object bearer = attrs.getAttribute("ACCESS_TOKEN", RequestAttributes.SCOPE_REQUEST);
            String token = bearer == null ? null : bearer.toString();

            log.debug("MODULE.currentBearer: present={}", (token != null && !token.isBlank()));

            if (token == null || token.isBlank()) {
                log.debug("current Bearer: none");
            } else {
                log.debug("current Bearer: present");
            }

            return token;
        } catch (IllegalStateException noReq) {
            log.debug("currentBearer: no request context");
            return null;
        }
    }

    /**
     * Static so ModuleAuthorizationManager can call it without an instance; it returns true for
     * either ROLE_SUPERADMIN or ROLE_ADMIN.
     */
    public static boolean isSuperAdmin(Authentication auth) {
        if (auth == null) return false;
        return auth.getAuthorities().stream()
                .map(GrantedAuthority::getAuthority)
                .anyMatch(r -> "ROLE_SUPERADMIN".equals(r) || "ROLE_ADMIN".equals(r));
    }

    private record CacheEntry(SettingsDto dto, long until) {
    }

    /**
     * OPEN allows access when settings are missing and CLOSED denies it; the value is bound from
     * security.modules.fail-mode.
     */
    public enum FailMode {OPEN, CLOSED}
}
