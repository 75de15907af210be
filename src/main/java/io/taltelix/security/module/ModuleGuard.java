/*
 * Wraps the module authorization decision for a request and logs it. allow passes the
 * authentication and request to ModuleAuthorizationManager and reads whether access was granted.
 * It then writes one info line with the path, method, user name or anon, authorities and whether a
 * bearer token was attached, and returns the same decision unchanged.
 */
package io.taltelix.security.module;

import java.util.Collection;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.web.access.intercept.RequestAuthorizationContext;
import org.springframework.stereotype.Component;

@Component("moduleGuard")
@RequiredArgsConstructor
public class ModuleGuard {

    private static final Logger log = LoggerFactory.getLogger(ModuleGuard.class);

    private final ModuleAuthorizationManager moduleAuthorizationManager;

    public boolean allow(HttpServletRequest request, Authentication authentication) {
        long t0 = System.nanoTime();

        boolean granted = moduleAuthorizationManager
                .check(() -> authentication, new RequestAuthorizationContext(request))
                .isGranted();

        Collection<? extends GrantedAuthority> roles = (authentication != null)
                ? authentication.getAuthorities()
                : Collections.emptyList();

        Object tokenAttr = request.getAttribute("ACCESS_TOKEN");
        // A bearer counts as present when the ACCESS_TOKEN request attribute is set and its string
        // form is not blank.
        boolean bearerPresent = tokenAttr != null && !String.valueOf(tokenAttr).isBlank();

        // Elapsed nanoseconds are divided down to whole milliseconds, so a check taking 1.9 ms
        // logs as 1.
        log.info("GUARD path={} method={} user={} roles={} bearerPresent={} -> {} tookMs={}",
                request.getRequestURI(),
                request.getMethod(),
                (authentication != null ? authentication.getName() : "anon"),
                roles,
                bearerPresent,
                granted,
                (System.nanoTime() - t0) / 1_000_000);

        return granted;
    }
}
