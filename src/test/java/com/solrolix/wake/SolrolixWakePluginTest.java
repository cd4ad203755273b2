/*
 * Checks the wake plugin end to end through the web layer, on a MainActivity started fresh in each
 * test and torn down after it. Alerts are sent while the activity is resumed (in the foreground)
 * or paused and stopped (away). The outcome is read from the NotificationManager, the activity's
 * lock-screen flags, the pending queue and the listener answers the web layer collected. Further
 * tests cover channel naming, the notification permission prompt, the settings screens and the
 * push token.
 */
package com.solrolix.wake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.solrolix.host.StartHost;
import com.solrolix.host.WebLayer;
import com.solrolix.pro.MainActivity;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SolrolixWakePluginTest {

    private ActivityController<MainActivity> app;
    private MainActivity activity;
    private WebLayer web;
    private NotificationManager nm;

    /**
     * A null intent gives the default launch; setup() runs create, start and resume, so the
     * activity is in the foreground until a test pauses and stops it.
     */
    private void start(Intent intent) {
        app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = app.get();
        web = new WebLayer(activity);
        nm = activity.getSystemService(NotificationManager.class);
    }

    @After
    public void stop() {
        app.pause().stop().destroy();
    }

    /**
     * Fails the test with the whole answer as its message unless the plugin reported success, and
     * returns the data object, or null when the answer has none.
     */
    private JSONObject call(String method, JSONObject options) throws Exception {
        JSONObject answer = web.call("SolrolixWake", method, options);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data");
    }

    /**
     * Sends an alert with a fixed title and body plus any extra name/value pairs, and returns the
     * plugin's posted flag.
     */
    private boolean alert(String key, String... more) throws Exception {
        JSONObject payload = new JSONObject().put("key", key).put("title", "Tisch 4").put("body", "2x Pizza");
        for (int i = 0; i < more.length; i += 2) payload.put(more[i], more[i + 1]);
        return call("alert", payload).getBoolean("posted");
    }

    /**
     * Listener events arrive as answers carrying the callback id that addListener returned, so
     * filtering on it yields that listener's events in arrival order.
     */
    private List<JSONObject> events(String listener) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : web.answers()) if (listener.equals(a.getString("callbackId"))) out.add(a.getJSONObject("data"));
        return out;
    }

    /**
     * Builds the launch intent that a tapped wake notification carries, with the same extras the
     * first alert test finds on the content and full-screen intents.
     */
    private static Intent wakeIntent(String key, String route) {
        return new Intent(Intent.ACTION_MAIN).putExtra("solrolix_wake", true)
                .putExtra("solrolix_wake_key", key).putExtra("solrolix_wake_route", route);
    }

    @Test
    public void alertWakesOnTheChannelOfItsKindWhileTheAppIsAway() throws Exception {
        start(null);
        app.pause().stop();
        // The kind picks the channel (call to the call channel here, refund to the order channel
        // below), and the ISO instant in at becomes the notification's time; repeating k1
        // afterwards posts nothing.
        assertTrue(alert("k1", "kind", "call", "route", "/tables/4", "at", "2026-05-21T07:49:00.000Z"));
        assertEquals(1, nm.getActiveNotifications().length);
        Notification n = nm.getActiveNotifications()[0].getNotification();
        assertEquals("solrolix_wake_call_v1", n.getChannelId());
        assertEquals("Tisch 4", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2x Pizza", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Instant.parse("2026-05-21T07:49:00.000Z").toEpochMilli(), n.when);
        for (Intent tap : new Intent[] { shadowOf(n.contentIntent).getSavedIntent(), shadowOf(n.fullScreenIntent).getSavedIntent() }) {
            assertTrue(tap.getBooleanExtra("solrolix_wake", false));
            assertEquals("k1", tap.getStringExtra("solrolix_wake_key"));
            assertEquals("/tables/4", tap.getStringExtra("solrolix_wake_route"));
        }
        assertFalse(alert("k1"));
        assertTrue(alert("k2", "kind", "refund"));
        // Wake notifications are tagged solrolix_wake and numbered by the key's hashCode, so each
        // key has its own slot.
        assertEquals("solrolix_wake_order_v1", shadowOf(nm).getNotification("solrolix_wake", "k2".hashCode()).getChannelId());
    }

    @Test
    public void alertInTheForegroundPostsNothingButMarksTheKeySeen() throws Exception {
        start(null);
        // While the activity is resumed nothing is shown, yet the key is remembered: the same key
        // stays unposted after the app goes away and never enters the pending queue.
        assertFalse(alert("k1"));
        assertEquals(0, nm.getActiveNotifications().length);
        app.pause().stop();
        assertFalse(alert("k1"));
        assertEquals(0, call("pending", new JSONObject()).getJSONArray("alerts").length());
    }

    @Test
    public void pendingHandsOverTheQueueOnceAndAckClearsWakeAlerts() throws Exception {
        start(null);
        app.pause().stop();
        alert("k1");
        alert("k2", "kind", "bill");
        // A notice bypasses the alert queue, which is why only two entries come back.
        WakeNotifier.notice(activity, WakeNotifier.toMap(new JSONObject().put("key", "n1").put("title", "Plan")));
        JSONArray alerts = call("pending", new JSONObject()).getJSONArray("alerts");
        assertEquals(2, alerts.length());
        assertEquals("k1", alerts.getJSONObject(0).getString("key"));
        assertEquals("bill", alerts.getJSONObject(1).getString("kind"));
        // pending empties the queue as it hands it over, so a second call gets nothing.
        assertEquals(0, call("pending", new JSONObject()).getJSONArray("alerts").length());

        alert("k3");
        // A posted alert makes the activity show over the lock screen; ack cancels the wake
        // notifications, leaves the notice, empties the queue and clears both lock-screen flags.
        assertTrue(shadowOf(activity).getShowWhenLocked());
        call("ack", new JSONObject());
        StatusBarNotification[] left = nm.getActiveNotifications();
        assertEquals(1, left.length);
        assertEquals("solrolix_notice", left[0].getTag());
        assertEquals(0, call("pending", new JSONObject()).getJSONArray("alerts").length());
        assertFalse(shadowOf(activity).getShowWhenLocked());
        assertFalse(shadowOf(activity).getTurnScreenOn());
    }

    @Test
    public void openedReachesALateListenerOnceAndShowsOverTheLockScreen() throws Exception {
        // Starting from a wake intent sets both lock-screen flags before any listener exists.
        start(wakeIntent("k1", "/orders/1"));
        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertTrue(shadowOf(activity).getTurnScreenOn());
        // The opened event was raised before this listener was added, yet it still arrives,
        // exactly once: redelivering the same intent below yields no second event.
        String opened = web.post("SolrolixWake", "addListener", new JSONObject().put("eventName", "opened"));
        List<JSONObject> first = events(opened);
        assertEquals(1, first.size());
        assertEquals("k1", first.get(0).getString("key"));
        assertEquals("/orders/1", first.get(0).getString("route"));
        app.newIntent(activity.getIntent());
        assertEquals(0, events(opened).size());

        // With the notice route extra present, the event carries that route, is marked as a notice
        // and drops the alert key.
        Intent notice = wakeIntent("k2", "/orders/2").putExtra("solrolix_notice_route", "/plan");
        app.newIntent(notice);
        List<JSONObject> second = events(opened);
        assertEquals(1, second.size());
        assertEquals("/plan", second.get(0).getString("route"));
        assertTrue(second.get(0).getBoolean("notice"));
        assertFalse(second.get(0).has("key"));
    }

    @Test
    public void setupNamesTheChannels() throws Exception {
        start(null);
        call("setup", new JSONObject().put("names", new JSONObject().put("order", "Bestellung").put("notice", "Dienstplan"))
                .put("description", "Weckrufe"));
        // Setup yields seven channels: given names replace the defaults by kind, the description
        // is applied, and a kind left out keeps its English default, as the ready channel shows.
        assertEquals(7, shadowOf(nm).getNotificationChannels().size());
        NotificationChannel order = nm.getNotificationChannel("solrolix_wake_order_v1");
        assertEquals("Bestellung", order.getName());
        assertEquals("Weckrufe", order.getDescription());
        assertEquals("Dish ready to collect", nm.getNotificationChannel("solrolix_wake_ready_v1").getName());
        assertEquals("Dienstplan", nm.getNotificationChannel("solrolix_notice_v1").getName());

        // A later setup naming only call renames that channel and leaves the other names and the
        // earlier description as they were.
        call("setup", new JSONObject().put("names", new JSONObject().put("call", "Ruf")));
        assertEquals("Bestellung", nm.getNotificationChannel("solrolix_wake_order_v1").getName());
        assertEquals("Weckrufe", nm.getNotificationChannel("solrolix_wake_order_v1").getDescription());
        assertEquals("Ruf", nm.getNotificationChannel("solrolix_wake_call_v1").getName());
        assertEquals("Dienstplan", nm.getNotificationChannel("solrolix_notice_v1").getName());
    }

    @Test
    public void permissionsAskTheUserAndReportTheAnswer() throws Exception {
        start(null);
        assertEquals("prompt", call("checkPermissions", new JSONObject()).getString("notifications"));
        // Runs the prompt twice, first denying, then granting, and checks that each request's
        // answer reports the choice.
        for (boolean grant : new boolean[] { false, true }) {
            Object before = shadowOf(activity).getLastRequestedPermission();
            String asked = web.post("SolrolixWake", "requestPermissions", new JSONObject());
            // post returns before the plugin asks, so the bridge is settled until a new permission
            // request object reaches the activity.
            do web.settle(); while (shadowOf(activity).getLastRequestedPermission() == before);
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            StartHost.answerPrompt(activity, grant);
            JSONObject answer = null;
            for (JSONObject a : web.answers()) if (asked.equals(a.getString("callbackId"))) answer = a;
            assertEquals(grant ? "granted" : "denied", answer.getJSONObject("data").getString("notifications"));
        }
        assertEquals("granted", call("checkPermissions", new JSONObject()).getString("notifications"));
    }

    @Test
    public void fullScreenAndTheSettingsScreens() throws Exception {
        start(null);
        // The plugin's answer must agree with the NotificationManager, so the test holds for
        // either value.
        assertEquals(nm.canUseFullScreenIntent(), call("fullScreen", new JSONObject()).getBoolean("allowed"));
        call("openFullScreenSettings", new JSONObject());
        Intent fullScreen = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, fullScreen.getAction());
        assertEquals(Uri.parse("package:com.solrolix.pro"), fullScreen.getData());
        call("openAppSettings", new JSONObject());
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:com.solrolix.pro"), details.getData());
    }

    @Test
    public void tokenIsNullWithoutAFirebaseApp() throws Exception {
        start(null);
        // No Firebase app is set up in this test; the call still succeeds, answering with a JSON
        // null token.
        assertTrue(call("token", new JSONObject()).isNull("token"));
    }
}
