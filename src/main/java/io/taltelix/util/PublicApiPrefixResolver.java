package io.taltelix.util;

/**
 * The path prefix under which the public API is served: {@code app.publicApiPrefix} when set, else the
 * servlet context path; "" or a value with a leading and no trailing slash.
 */
public final class PublicApiPrefixResolver {

    private PublicApiPrefixResolver() {
    }

    public static String resolve(String servletContextPath, String publicApiPrefix) {
        String prefix = publicApiPrefix != null && !publicApiPrefix.isBlank() ? publicApiPrefix : servletContextPath;
        if (prefix == null) {
            return "";
        }
        prefix = prefix.trim();
        while (prefix.endsWith("/")) {
            prefix = prefix.substring(0, prefix.length() - 1);
        }
        if (prefix.isEmpty()) {
            return "";
        }
        return prefix.startsWith("/") ? prefix : "/" + prefix;
    }
}
