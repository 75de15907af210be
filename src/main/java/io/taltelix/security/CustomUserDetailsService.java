/*
 * Spring Security user lookup that matches one input string against both username and email in a
 * single read-only transaction. The found User is wrapped with UserPrincipal.create, and a miss
 * raises UsernameNotFoundException naming the input.
 */
package io.taltelix.security;

import io.taltelix.model.entity.User;
import io.taltelix.repository.UserRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class CustomUserDetailsService implements UserDetailsService {

    private final UserRepository userRepository;

    @Override
    @Transactional(readOnly = true)
    public UserDetails loadUserByUsername(String usernameOrEmail) {
        // The same value goes in as both username and email, so a caller can sign in with either
        // one.
        User user = userRepository.findByUsernameOrEmail(usernameOrEmail, usernameOrEmail)
                .orElseThrow(() -> new UsernameNotFoundException("User not found: " + usernameOrEmail));
        return UserPrincipal.create(user);
    }
}
