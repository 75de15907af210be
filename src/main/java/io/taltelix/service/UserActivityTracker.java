/*
 * Keeps one process-wide static map of each user id's latest activity time in epoch milliseconds.
 */
package io.taltelix.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserActivityTracker {
    private static final Map<Long, Long> userLastActivityMap = new ConcurrentHashMap<>();

    public static void updateLastActivity(Long userId) {
        userLastActivityMap.put(userId, System.currentTimeMillis());
    }

    public static Long getLastActivity(Long userId) {
        return userLastActivityMap.get(userId);
    }

    public static Map<Long, Long> getAllUserActivities() {
        // Returns a copy, so later updates do not show in the caller's map.
        return new ConcurrentHashMap<>(userLastActivityMap);
    }
}
