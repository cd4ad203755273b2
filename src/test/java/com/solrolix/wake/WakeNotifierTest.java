/*
 * Calls WakeNotifier directly against the application context, with the plugin's static state set
 * to an app that is away, and checks its rules: how long a key stays spent, how long the pending
 * queue grows, when a visible app is left alone, and which time a notification shows.
 */
package com.solrolix.wake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystem;

// Instrumented, so that the code's System.currentTimeMillis() reads Robolectric's clock.
@Config(instrumentedPackages = "com.solrolix.wake")
@RunWith(RobolectricTestRunner.class)
public class WakeNotifierTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * visible and instance are static and shared across tests, so each test starts from a hidden
     * app with no plugin instance.
     */
    @Before
    public void appAway() {
        SolrolixWakePlugin.visible = false;
        SolrolixWakePlugin.instance = null;
    }

    private static Map<String, String> payload(String... pairs) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put(pairs[i], pairs[i + 1]);
        return m;
    }

    /**
     * Reads the posted notification's time by its tag and the key's hashCode id.
     */
    private long when(String tag, String key) {
        return shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(tag, key.hashCode()).when;
    }

    @Test
    public void aKeyWakesOnceUntilTwelveHoursHavePassed() {
        assertTrue(WakeNotifier.post(ctx, payload("key", "k1"), false));
        assertFalse(WakeNotifier.post(ctx, payload("key", "k1"), false));
        // Exactly twelve hours later the key is still spent; one millisecond more frees it, so the
        // window includes its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(12));
        assertFalse(WakeNotifier.post(ctx, payload("key", "k1"), false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(WakeNotifier.post(ctx, payload("key", "k1"), false));
    }

    @Test
    public void theQueueKeepsTheNewestTwenty() throws Exception {
        // Twenty-five posts leave the newest twenty, k5 to k24, oldest first; k0 to k4 were
        // dropped.
        for (int i = 0; i < 25; i++) WakeNotifier.post(ctx, payload("key", "k" + i), false);
        JSONArray queue = WakeNotifier.takePending(ctx);
        assertEquals(20, queue.length());
        assertEquals("k5", queue.getJSONObject(0).getString("key"));
        assertEquals("k24", queue.getJSONObject(19).getString("key"));
    }

    @Test
    public void onlyAVisibleAppOnAnInteractiveScreenIsLeftAlone() {
        ShadowPowerManager power = shadowOf(ctx.getSystemService(PowerManager.class));
        SolrolixWakePlugin.visible = true;
        // Posting is skipped only when the app is visible and the screen is interactive; either
        // one alone still posts, for alerts and notices alike.
        power.setIsInteractive(false);
        assertTrue(WakeNotifier.post(ctx, payload("key", "k1"), false));
        assertTrue(WakeNotifier.notice(ctx, payload("key", "n1")));
        SolrolixWakePlugin.visible = false;
        power.setIsInteractive(true);
        assertTrue(WakeNotifier.post(ctx, payload("key", "k2"), false));
        assertTrue(WakeNotifier.notice(ctx, payload("key", "n2")));
        SolrolixWakePlugin.visible = true;
        assertFalse(WakeNotifier.post(ctx, payload("key", "k3"), false));
        assertFalse(WakeNotifier.notice(ctx, payload("key", "n3")));
    }

    @Test
    public void theTimeShownFallsBackToNowWithoutAUsableAt() {
        // The clock does not move during the test, so now is the exact time expected when at is
        // missing, unparsable or empty.
        long now = ShadowSystem.currentTimeMillis();
        WakeNotifier.post(ctx, payload("key", "k1"), false);
        WakeNotifier.post(ctx, payload("key", "k2", "at", "tomorrow"), false);
        WakeNotifier.notice(ctx, payload("key", "n1", "at", ""));
        assertEquals(now, when("solrolix_wake", "k1"));
        assertEquals(now, when("solrolix_wake", "k2"));
        assertEquals(now, when("solrolix_notice", "n1"));
    }
}
