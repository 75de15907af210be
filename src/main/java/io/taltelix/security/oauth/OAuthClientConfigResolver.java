/*
 * Maps a request's server host to one of two OAuth client registration ids and fetches those
 * registrations from Spring's ClientRegistrationRepository. The host is lowercased and compared
 * against a configured prefix for each module, falling back to a built-in prefix when the property
 * is blank. resolveClientId tries forms before pages and rejects any other host. refreshCandidates
 * builds on it, returning the host's own registration first and the other module's second,
 * skipping any that are not configured.
 */
package io.taltelix.security.oauth;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
@RequiredArgsConstructor
public class OAuthClientConfigResolver {
    public static final String PAGES_CLIENT_ID = "custom-client";
    public static final String FORMS_CLIENT_ID = "forms-client";

    private final ClientRegistrationRepository clientRegistrationRepository;

    @Value("${app.oauth.forms-host-prefix:forms}")
    private String formsHostPrefix;

    @Value("${app.oauth.pages-host-prefix:pages}")
    private String pagesHostPrefix;

    public String resolveClientId(HttpServletRequest request) {
        String host = normalizedHost(request);
        // Forms is checked first, so a host matching both prefixes resolves to the forms client.
        if (matchesModuleHost(host, formsHostPrefix, "forms")) {
            return FORMS_CLIENT_ID;
        }
        if (matchesModuleHost(host, pagesHostPrefix, "pages")) {
            return PAGES_CLIENT_ID;
        }
        // This is also thrown for a null request or blank server name, because normalizedHost then
        // returns an empty string that matches no prefix.
        throw new IllegalArgumentException("Unsupported OAuth module host: " + host);
    }

    public ClientRegistration require(String oauthClientId) {
        ClientRegistration clientConfig = clientRegistrationRepository.findByRegistrationId(oauthClientId);
        if (clientConfig == null) {
            throw new IllegalStateException("OAuth client is not configured: " + oauthClientId);
        }
        return clientConfig;
    }

    public List<ClientRegistration> refreshCandidates(HttpServletRequest request) {
        String preferredId = resolveClientId(request);
        // The fallback is always the other of the two ids.
        String fallbackId = FORMS_CLIENT_ID.equals(preferredId) ? PAGES_CLIENT_ID : FORMS_CLIENT_ID;

        List<ClientRegistration> candidates = new ArrayList<>(2);
        // The preferred registration goes first, so callers try it first. Unconfigured ids are
        // skipped, so the list can hold zero, one or two entries.
        addIfConfigured(candidates, preferredId);
        addIfConfigured(candidates, fallbackId);
        return candidates;
    }

    boolean isFormsRequest(HttpServletRequest request) {
        return matchesModuleHost(normalizedHost(request), formsHostPrefix, "forms");
    }

    private String normalizedHost(HttpServletRequest request) {
        if (request == null || !StringUtils.hasText(request.getServerName())) {
            return "";
        }
        return request.getServerName().toLowerCase(Locale.ROOT);
    }

    private boolean matchesModuleHost(String host, String configuredPrefix, String defaultPrefix) {
        if (!StringUtils.hasText(host)) {
            return false;
        }

        // Trailing dots and dashes are stripped, so a configured "Forms-." becomes "forms".
        String prefix = StringUtils.hasText(configuredPrefix)
                ? configuredPrefix.toLowerCase(Locale.ROOT).replaceFirst("[.-]+$", "")
                : defaultPrefix;
        // With prefix "forms", the hosts "forms", "forms.x" and "forms-eu.x" match, but "formsx.y"
        // does not, since the separator must follow the prefix.
        return host.equals(prefix) || host.startsWith(prefix + ".") || host.startsWith(prefix + "-");
    }

    private void addIfConfigured(List<ClientRegistration> clientConfigs, String oauthClientId) {
        ClientRegistration clientConfig = clientRegistrationRepository.findByRegistrationId(oauthClientId);
        if (clientConfig != null) {
            clientConfigs.add(clientConfig);
        }
    }
}
