/*
 * Adapts a User entity to Spring Security's UserDetails by copying its id, name, username, email
 * and password, plus one authority per role named after that role's enum constant. All account
 * status checks return true, so no account is reported here as expired, locked or disabled. Email
 * and password are left out of JSON output, and equality and hashing use only the id.
 */
package io.taltelix.security;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.taltelix.model.entity.User;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

@Getter
@AllArgsConstructor
public class UserPrincipal implements UserDetails {

    private final Long id;
    private final String name;
    private final String username;

    @JsonIgnore
    private final String email;

    @JsonIgnore
    private final String password;

    private final Collection<? extends GrantedAuthority> authorities;

    public static UserPrincipal create(User user) {
        // The authorities list is built once here, so later changes to the User's roles do not
        // reach this principal.
        List<GrantedAuthority> authorities = user.getRoles().stream()
                .map(role -> new SimpleGrantedAuthority(role.getName().name()))
                .collect(Collectors.toList());
        return new UserPrincipal(user.getId(), user.getName(), user.getUsername(), user.getEmail(),
                user.getPassword(), authorities);
    }

    @Override
    public boolean isAccountNonExpired() {
        return true;
    }

    @Override
    public boolean isAccountNonLocked() {
        return true;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        // Two principals that both have a null id are equal.
        return this == o || (o instanceof UserPrincipal that && Objects.equals(id, that.id));
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
