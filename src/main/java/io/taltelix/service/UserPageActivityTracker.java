/*
 * Keeps the time and page of each user's latest activity in one process-wide static map, keyed by
 * user id. Each update replaces both values at once with a single immutable record, so one lookup
 * always sees a time and page from the same update. Two separate getter calls may still see
 * different updates.
 */
package io.taltelix.service;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class UserPageActivityTracker {
    private static final Map<Long, ActivityInfo> userActivityMap = new ConcurrentHashMap<>();

    public static void updateLastActivity(Long userId, UUID pageId) {
        userActivityMap.put(userId, new ActivityInfo(System.currentTimeMillis(), pageId));
    }

    public static Long getLastActivity(Long userId) {
        ActivityInfo activityInfo = userActivityMap.get(userId);
        // Null when the user has no recorded activity.
        return activityInfo != null ? activityInfo.getLastActivityTime() : null;
    }

    public static UUID getLastActivityPageId(Long userId) {
        ActivityInfo activityInfo = userActivityMap.get(userId);
        return activityInfo != null ? activityInfo.getLastActivityPageId() : null;
    }

    /**
     * Immutable pair stored as one map value, so the time and the page are replaced together.
     */
    private static class ActivityInfo {
        private final Long lastActivityTime;
        private final UUID lastActivityPageId;
    
        public ActivityInfo(Long lastActivityTime, UUID lastActivityPageId) {
            this.lastActivityTime = lastActivityTime;
            this.lastActivityPageId = lastActivityPageId;
        }
    
        public Long getLastActivityTime() {
            return lastActivityTime;
        }
    
        public UUID getLastActivityPageId() {
            return lastActivityPageId;
        }
    }
    
}
