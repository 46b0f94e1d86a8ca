/*
 * Caches the most recent subscription JSON for one user in Java Preferences, together with the
 * owning user id and the time it was saved. load re-parses the stored JSON through the supplied
 * ApiClient and returns a result only when the requested user matches the stored one; isFresh
 * compares the save time with a caller-given age limit. Only one entry is kept, so a save for
 * another user replaces it.
 */
package com.pellatec.vps.desktop;

import com.pellatec.vps.data.ApiClient;

import java.util.prefs.Preferences;

public final class DesktopSubscriptionCacheStore {

    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_RAW_JSON = "raw_json";
    private static final String KEY_FETCHED_AT = "fetched_at";

    private final Preferences preferences;

    public DesktopSubscriptionCacheStore() {
        preferences = Preferences.userRoot().node("com/pellatec/vps/desktop/subscription-cache");
    }

    public void save(String userId, String rawJson) {
        // Null or empty inputs are ignored, leaving any existing cache untouched.
        if (userId == null || userId.length() == 0 || rawJson == null || rawJson.length() == 0) {
            return;
        }
        preferences.put(KEY_USER_ID, userId);
        preferences.put(KEY_RAW_JSON, rawJson);
        preferences.putLong(KEY_FETCHED_AT, System.currentTimeMillis());
    }

    public CachedSubscription load(String userId, ApiClient apiClient) {
        if (!matchesUser(userId)) {
            return null;
        }
        String rawJson = preferences.get(KEY_RAW_JSON, "");
        if (rawJson.length() == 0) {
            return null;
        }
        try {
            return new CachedSubscription(apiClient.parseSubscriptionRaw(rawJson), rawJson, preferences.getLong(KEY_FETCHED_AT, 0L));
        } catch (Exception ignored) {
            // Unparseable JSON wipes the whole entry, so the next load does not try the same data
            // again.
            clear();
            return null;
        }
    }

    public boolean isFresh(String userId, long maxAgeMillis) {
        if (!matchesUser(userId)) {
            return false;
        }
        long fetchedAt = preferences.getLong(KEY_FETCHED_AT, 0L);
        // A missing timestamp reads as 0 and counts as stale; an entry saved 5 minutes ago checked
        // with a 10-minute limit gives true.
        return fetchedAt > 0L && System.currentTimeMillis() - fetchedAt <= maxAgeMillis;
    }

    public void clear() {
        preferences.remove(KEY_USER_ID);
        preferences.remove(KEY_RAW_JSON);
        preferences.remove(KEY_FETCHED_AT);
    }

    private boolean matchesUser(String userId) {
        // A null or empty user id never matches, even when the stored id is empty.
        return userId != null && userId.length() > 0 && userId.equals(preferences.get(KEY_USER_ID, ""));
    }

    public static final class CachedSubscription {
        private final ApiClient.Subscription subscription;
        private final String rawJson;
        private final long fetchedAtMillis;

        CachedSubscription(ApiClient.Subscription subscription, String rawJson, long fetchedAtMillis) {
            this.subscription = subscription;
            this.rawJson = rawJson == null ? "" : rawJson;
            this.fetchedAtMillis = fetchedAtMillis;
        }

        public ApiClient.Subscription getSubscription() {
            return subscription;
        }

        public String getRawJson() {
            return rawJson;
        }

        public long getFetchedAtMillis() {
            return fetchedAtMillis;
        }
    }
}
