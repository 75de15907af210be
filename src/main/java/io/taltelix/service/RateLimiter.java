package io.taltelix.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * In-memory fixed-window rate limiter: at most {@code app.rate-limit.max-requests}
 * calls per key within {@code app.rate-limit.window-ms}.
 */
@Component
public class RateLimiter {

    private final Map<String, Window> windows = new ConcurrentHashMap<>();

    @Value("${app.rate-limit.max-requests:300}")
    private int maxRequests;

    @Value("${app.rate-limit.window-ms:60000}")
    private long windowMs;

    public boolean isRateLimited(String key) {
        long now = System.currentTimeMillis();
        Window window = windows.compute(key, (k, current) ->
                current == null || now - current.start >= windowMs ? new Window(now) : current);
        synchronized (window) {
            window.count++;
            return window.count > maxRequests;
        }
    }

    public String getClientIp(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (StringUtils.hasText(forwarded)) {
            return forwarded.split(",")[0].trim();
        }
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
