/*
 * Runs once per request, before the rest of the chain, and turns a valid token into an
 * authenticated UserPrincipal in the security context. It also keeps the user's stored access
 * token equal to the last valid token presented, saving the user only when the two differ. A
 * request with no token, an invalid token or an unknown user continues without authentication; the
 * filter has no path that rejects a request.
 */
package io.taltelix.security;

import io.taltelix.model.entity.User;
import io.taltelix.repository.UserRepository;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Takes the bearer token (Authorization header, else the accessToken cookie), checks it
 * through JwtTokenProvider, loads the user it names and sets the authentication.
 */
@Component
@RequiredArgsConstructor
public class JwtAuthenticationFilter extends OncePerRequestFilter {

    private final JwtTokenProvider tokenProvider;
    private final UserRepository userRepository;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        String token = resolveToken(request);
        if (StringUtils.hasText(token)) {
            // The token is stored as a request attribute before validation, so later code can read
            // the raw token whether or not it turns out to be valid.
            request.setAttribute("ACCESS_TOKEN", token);
            if (tokenProvider.validateToken(token)) {
                Long userId = tokenProvider.getUserIdFromJWT(token);
                User user = userId != null ? userRepository.findById(userId).orElse(null) : null;
                if (user != null) {
                    // Saves only when the token has changed, so repeated requests with the same
                    // token cause no write.
                    if (!token.equals(user.getAccessToken())) {
                        user.setAccessToken(token);
                        userRepository.save(user);
                    }
                    UserPrincipal principal = UserPrincipal.create(user);
                    UsernamePasswordAuthenticationToken authentication =
                            new UsernamePasswordAuthenticationToken(principal, null, principal.getAuthorities());
                    authentication.setDetails(new WebAuthenticationDetailsSource().buildDetails(request));
                    SecurityContextHolder.getContext().setAuthentication(authentication);
                }
            }
        }
        // Reached on every path, so a request without authentication continues unchanged.
        filterChain.doFilter(request, response);
    }

    private String resolveToken(HttpServletRequest request) {
        String header = request.getHeader("Authorization");
        // The header wins over the cookie. For example, "Bearer  abc " gives "abc" after the
        // 7-character prefix is dropped and the rest is trimmed. A header without that prefix
        // falls through to the cookies.
        if (StringUtils.hasText(header) && header.startsWith("Bearer ")) {
            return header.substring(7).trim();
        }
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                // The first accessToken cookie that has text is used, and it is not trimmed.
                if ("accessToken".equals(cookie.getName()) && StringUtils.hasText(cookie.getValue())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }
}
