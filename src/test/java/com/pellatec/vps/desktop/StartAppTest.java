/*
 * Checks which screen the app opens with and without a session. It also checks that
 * DesktopSubscriptionCacheStore returns a saved subscription only for its user and drops an entry
 * it cannot parse.
 */
package com.pellatec.vps.desktop;

import com.pellatec.vps.data.ApiClient;
import org.junit.jupiter.api.Test;

import static com.pellatec.vps.desktop.AppDriver.*;
import static org.junit.jupiter.api.Assertions.*;

class StartAppTest {

    @Test
    void startShowsLoginWithoutSessionAndMainWithOne() throws Exception {
        start(null);
        assertNotNull(onEdt(() -> frame().getIconImage()), "icon from /assets/icon.png");
        waitFor("login card", () -> showing("登录") && !showing("刷新节点"));

        // A second start() with a session must land on the main card instead.
        start(newAccount("start@example.com", "secret1", ""));
        waitFor("main card", () -> showing("刷新节点") && !showing("登录"));
    }

    @Test
    void cachedSubscriptionParsesBackAndBadEntryIsDropped() throws Exception {
        ApiClient api = new ApiClient();
        ApiClient.AuthResponse auth = newAccount("cache@example.com", "secret1", "");
        ApiClient.SubscriptionResponse response = api.fetchSubscriptionResponse(auth.getToken());
        DesktopSubscriptionCacheStore store = new DesktopSubscriptionCacheStore();
        store.save(auth.getUserId(), response.getRawJson());

        DesktopSubscriptionCacheStore.CachedSubscription cached = store.load(auth.getUserId(), api);
        assertEquals(response.getSubscription().getInviteCode(), cached.getSubscription().getInviteCode());
        assertTrue(cached.getSubscription().isTrialAvailable() && cached.getSubscription().hasAccess());
        assertTrue(store.isFresh(auth.getUserId(), 120000L));
        // Entries are kept per user id, so another id gets null.
        assertNull(store.load("someone-else", api));

        // A saved body that is not JSON loads as null and is removed.
        store.save(auth.getUserId(), "not json");
        assertNull(store.load(auth.getUserId(), api));
        assertFalse(store.isFresh(auth.getUserId(), 120000L), "a bad entry is cleared");
    }
}
