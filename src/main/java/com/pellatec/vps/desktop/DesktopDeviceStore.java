/*
 * Keeps a per-user device identifier in Java Preferences, creating a random UUID on the first
 * request and returning the same stored value on every later call.
 */
package com.pellatec.vps.desktop;

import java.util.UUID;
import java.util.prefs.Preferences;

public final class DesktopDeviceStore {

    private static final String KEY_DEVICE_ID = "device_id";

    private final Preferences preferences;

    public DesktopDeviceStore() {
        preferences = Preferences.userRoot().node("com/pellatec/vps/desktop/device");
    }

    public String getDeviceId() {
        String current = preferences.get(KEY_DEVICE_ID, "");
        if (current.length() == 0) {
            current = UUID.randomUUID().toString();
            preferences.put(KEY_DEVICE_ID, current);
        }
        return current;
    }
}
