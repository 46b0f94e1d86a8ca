/*
 * Persists the login token, user id and username in a per-user Java Preferences node so a session
 * survives restarts. Logged-in state depends only on a non-empty token; the other two values are
 * stored alongside but isLoggedIn does not consult them.
 */
package com.pellatec.vps.desktop;

import java.util.prefs.Preferences;

public final class DesktopSessionStore {

    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USERNAME = "username";

    private final Preferences preferences;

    public DesktopSessionStore() {
        preferences = Preferences.userRoot().node("com/pellatec/vps/desktop/session");
    }

    public void save(String token, String userId, String username) {
        // Null arguments are stored as empty strings because Preferences.put rejects null values.
        preferences.put(KEY_TOKEN, safe(token));
        preferences.put(KEY_USER_ID, safe(userId));
        preferences.put(KEY_USERNAME, safe(username));
    }

    public boolean isLoggedIn() {
        return getToken().length() > 0;
    }

    public String getToken() {
        return preferences.get(KEY_TOKEN, "");
    }

    public String getUserId() {
        return preferences.get(KEY_USER_ID, "");
    }

    public String getUsername() {
        return preferences.get(KEY_USERNAME, "");
    }

    public void clear() {
        preferences.remove(KEY_TOKEN);
        preferences.remove(KEY_USER_ID);
        preferences.remove(KEY_USERNAME);
    }

    private String safe(String value) {
        return value == null ? "" : value;
    }
}
