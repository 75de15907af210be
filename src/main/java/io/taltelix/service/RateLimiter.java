package io.taltelix.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * In-memory fixed-window rate limiter: at most {@code app.rate-limit.max-requests}
 * calls per key within {@code app.rate-limit.window-ms}; windows that have run out are dropped
 * once per window.
 */
@Component
public class RateLimiter {

    /**
     * Keyed by caller; grows with distinct keys until the sweep drops expired windows.
     */
    private final Map<String, Window> windows = new ConcurrentHashMap<>();

    @Value("${app.rate-limit.max-requests:300}")
    private int maxRequests;

    @Value("${app.rate-limit.window-ms:60000}")
    private long windowMs;

    private volatile long lastSweep;

    public boolean isRateLimited(String key) {
        long now = System.currentTimeMillis();
        // The check and set are not atomic, so two threads may both sweep; removeIf on the
        // concurrent map copes with that.
        if (now - lastSweep >= windowMs) {
            lastSweep = now;
            windows.values().removeIf(w -> now - w.start >= windowMs);
        }
        // compute is atomic per key: an expired window is swapped for a fresh one with count 0.
        Window window = windows.compute(key, (k, current) ->
                current == null || now - current.start >= windowMs ? new Window(now) : current);
        // Locked because the increment happens after compute has returned the window.
        synchronized (window) {
            window.count++;
            // Refused calls still count. With 300 allowed, calls 1 to 300 pass and call 301 is
            // limited until the window ends.
            return window.count > maxRequests;
        }
    }

    /**
     * The connection's address; behind a reverse proxy the container puts the client's address here
     * ({@code server.forward-headers-strategy}), as a request header can say anything.
     */
    public String getClientIp(HttpServletRequest request) {
        return request.getRemoteAddr();
    }

    private static final class Window {
        private final long start;
        private int count;

        private Window(long start) {
            this.start = start;
        }
    }
}
