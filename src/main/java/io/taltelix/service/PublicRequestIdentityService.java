/*
 * Maps an optional access token to a user id for requests that may be anonymous: the token is
 * validated, its external id is read as an email, and the user is looked up by that email. Every
 * failed step returns null instead of throwing.
 */
package io.taltelix.service;

import io.taltelix.model.entity.User;
import io.taltelix.repository.UserRepository;
import io.taltelix.security.JwtTokenProvider;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
@RequiredArgsConstructor
public class PublicRequestIdentityService {

    private final JwtTokenProvider jwtTokenProvider;
    private final UserRepository userRepository;

    @Transactional(readOnly = true)
    public Long resolveUserId(final String accessToken) {
        if (!StringUtils.hasText(accessToken)) {
            return null;
        }

        try {
            if (!jwtTokenProvider.validateToken(accessToken)) {
                return null;
            }

            // The external-id claim is used as the email, so a token carrying any other identifier
            // matches no user.
            final String email = jwtTokenProvider.getExternalIdFromJWT(accessToken);
            if (!StringUtils.hasText(email)) {
                return null;
            }

            return userRepository.findByEmail(email)
                    .map(User::getId)
                    .orElse(null);
        } catch (Exception e) {
            // Parsing or lookup errors leave the caller treating the request as anonymous.
            return null;
        }
    }
}
