/*
 * Spring Security authorization rule that gates request paths by feature module. check lets admin
 * roles through, then resolve maps the method and path to a module and to public or private
 * visibility; paths with no match are allowed. Public matches only ask ModuleAccessService whether
 * the module is enabled. Private matches also require an authenticated UserPrincipal.
 */
package io.taltelix.security.module;

import io.taltelix.security.UserPrincipal;

import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.authorization.AuthorizationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.access.intercept.RequestAuthorizationContext;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ModuleAuthorizationManager implements AuthorizationManager<RequestAuthorizationContext> {

    private static final Logger log = LoggerFactory.getLogger(ModuleAuthorizationManager.class);

    private final ModuleAccessService moduleAccessService;

    private enum Visibility {PUBLIC, PRIVATE}

    private record Match(Module module, Visibility visibility) {
    }

    @Override
    public AuthorizationDecision check(Supplier<Authentication> authentication,
                                       RequestAuthorizationContext requestAuthorizationContext) {
        var auth = authentication.get();
        var req = requestAuthorizationContext.getRequest();
        var method = req.getMethod();
        var path = req.getRequestURI();

        log.debug("AUTHZ.check: start method={} path={}", method, path);

        // Admin roles skip the module check entirely, even when the module is disabled.
        if (ModuleAccessService.isSuperAdmin(auth)) {
            log.debug("ModuleAuth: superadmin allow path={} method={}", path, method);
            return new AuthorizationDecision(true);
        }

        var match = resolve(method, path);
        log.debug("AUTHZ.check: resolve -> {}", match != null ? (match.module + "/" + match.visibility) : "no-match");

        if (match == null) {
            log.debug("AUTHZ.check: no-match -> ALLOW method={} path={}", method, path);
            return new AuthorizationDecision(true);
        }

        boolean allowed;
        if (match.visibility == Visibility.PUBLIC) {
            // Public routes pass a null user; hasAccess decides from the request's token, or from
            // the public settings when there is none.
            allowed = moduleAccessService.hasAccess(null, match.module);
            log.info("AUTHZ.check: PUBLIC module={} path={} -> {}", match.module, path, allowed);
        } else {
            // Spring's anonymous token reports itself as authenticated, so it passes this test. It
            // is denied below because its principal is not a UserPrincipal.
            if (auth == null || !auth.isAuthenticated()) {
                log.info("AUTHZ.check: PRIVATE unauthenticated -> DENY path={} module={}", path, match.module);
                return new AuthorizationDecision(false);
            }
            var uid = auth.getPrincipal() instanceof UserPrincipal p ? p.getId() : null;
            allowed = uid != null && moduleAccessService.hasAccess(uid, match.module);
            log.info("AUTHZ.check: PRIVATE uid={} module={} path={} -> {}", uid, match.module, path, allowed);
        }

        return new AuthorizationDecision(allowed);
    }

    /**
     * Matches the base itself or a sub-path: /v1/pages and /v1/pages/7 match /v1/pages, but
     * /v1/pagesx does not.
     */
    private boolean under(String path, String base) {
        return path.equals(base) || path.startsWith(base + "/");
    }

    /**
     * Checks run in order and the first hit wins. Returns null when no rule applies, which check
     * treats as allow.
     */
    private Match resolve(String method, String path) {
        if (under(path, "/v1/forms") || under(path, "/app/v1/forms")) {
            return new Match(Module.FORMS, Visibility.PRIVATE);
        }
        // Matches /v1/public/form and its sub-paths only, not /v1/public/forms.
        if (under(path, "/v1/public/form") || under(path, "/app/v1/public/form")) {
            return new Match(Module.FORMS, Visibility.PUBLIC);
        }

        // A GET on one 36-character segment of hex digits and hyphens directly under /v1/public
        // counts as a public form; 36 is the length of a hyphenated UUID.
        if ("GET".equalsIgnoreCase(method) &&
                (path.matches("^/v1/public/[0-9a-fA-F\\-]{36}$") ||
                        path.matches("^/app/v1/public/[0-9a-fA-F\\-]{36}$"))) {
            return new Match(Module.FORMS, Visibility.PUBLIC);
        }

        // workspaces-access is listed on its own because under requires a slash after the base, so
        // /v1/workspaces does not cover it.
        if (under(path, "/v1/pages") || under(path, "/app/v1/pages")
                || under(path, "/v1/workspaces") || under(path, "/app/v1/workspaces")
                || under(path, "/v1/workspaces-access") || under(path, "/app/v1/workspaces-access")
                || under(path, "/v1/favorites") || under(path, "/app/v1/favorites")) {
            return new Match(Module.PAGES, Visibility.PRIVATE);
        }

        if (under(path, "/v1/public/pages") || under(path, "/app/v1/public/pages")
                || under(path, "/v1/public/workspaces") || under(path, "/app/v1/public/workspaces")
                || "/v1/public/pages/search".equals(path) || "/app/v1/public/pages/search".equals(path)) {
            return new Match(Module.PAGES, Visibility.PUBLIC);
        }

        return null;
    }
}
