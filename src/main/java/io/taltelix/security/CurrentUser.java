/*
 * Works as Spring Security's AuthenticationPrincipal through meta-annotation, so a controller
 * parameter marked with it receives the authenticated principal, such as the UserPrincipal set by
 * the JWT filter.
 */
package io.taltelix.security;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.security.core.annotation.AuthenticationPrincipal;

@Target({ElementType.PARAMETER, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@AuthenticationPrincipal
public @interface CurrentUser {
}
