/*
 * Feeds data messages straight into the messaging service's onMessageReceived while a MainActivity
 * runs beside it, and reads the outcome from the NotificationManager and from the web layer's
 * answers. It covers a wake alert, which reaches an alert listener and is shown while the app is
 * away, a notice that a later one with the same key replaces, and messages with no key.
 */
package com.solrolix.wake;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;
import com.solrolix.host.WebLayer;
import com.solrolix.pro.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WakeMessagingServiceTest {

    private ActivityController<MainActivity> app;
    private WebLayer web;
    private NotificationManager nm;
    private WakeMessagingService service;

    @Before
    public void start() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        web = new WebLayer(app.get());
        nm = app.get().getSystemService(NotificationManager.class);
        // Built and created by Robolectric rather than by Firebase, so onMessageReceived can be
        // called directly.
        service = Robolectric.buildService(WakeMessagingService.class).create().get();
    }

    @After
    public void stop() {
        app.pause().stop().destroy();
    }

    /**
     * Wraps the given string pairs in a Bundle and hands a RemoteMessage built from it to the
     * service as a received message.
     */
    private void push(String... data) {
        Bundle extras = new Bundle();
        for (int i = 0; i < data.length; i += 2) extras.putString(data[i], data[i + 1]);
        service.onMessageReceived(new RemoteMessage(extras));
    }

    @Test
    public void aPushReachesTheListeningWebLayerAndWakesTheAppAway() throws Exception {
        String listener = web.post("SolrolixWake", "addListener", new JSONObject().put("eventName", "alert"));
        // Settled before the push, so the listener is registered by the time the alert is raised.
        web.settle();
        app.pause().stop();
        push("key", "k1", "kind", "call", "title", "Tisch 4", "seats", "4");
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject a : web.answers()) if (listener.equals(a.getString("callbackId"))) events.add(a.getJSONObject("data"));
        assertEquals(1, events.size());
        assertEquals("k1", events.get(0).get("key"));
        // Fields the service does not act on, such as seats, reach the event unchanged as strings.
        assertEquals("4", events.get(0).get("seats"));
        StatusBarNotification[] shown = nm.getActiveNotifications();
        assertEquals(1, shown.length);
        assertEquals("solrolix_wake_call_v1", shown[0].getNotification().getChannelId());
    }

    @Test
    public void aNoticePushIsANoticeThatAckLeavesAndItsKeyReplaces() throws Exception {
        app.pause().stop();
        push("key", "n1", "kind", "notice", "title", "Dienstplan", "body", "Frei");
        // ack is sent after the notice to show that it leaves notices in place; a notice without a
        // route opens /me.
        web.call("SolrolixWake", "ack", new JSONObject());
        Notification first = shadowOf(nm).getNotification("solrolix_notice", "n1".hashCode());
        assertEquals("solrolix_notice_v1", first.getChannelId());
        assertEquals("/me", shadowOf(first.contentIntent).getSavedIntent().getStringExtra("solrolix_notice_route"));

        push("key", "n1", "kind", "notice", "title", "Dienstplan", "body", "Dienst", "route", "/plan");
        // The same key replaces the earlier notice instead of adding a second one, taking the new
        // body and route.
        assertEquals(1, nm.getActiveNotifications().length);
        Notification second = nm.getActiveNotifications()[0].getNotification();
        assertEquals("Dienst", second.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("/plan", shadowOf(second.contentIntent).getSavedIntent().getStringExtra("solrolix_notice_route"));
    }

    @Test
    public void aPushWithoutAKeyPostsNothing() throws Exception {
        app.pause().stop();
        // Without a key neither an alert nor a notice is shown, and nothing is queued for pending.
        push("kind", "order", "title", "Tisch 4");
        push("kind", "notice", "title", "Dienstplan");
        assertEquals(0, nm.getActiveNotifications().length);
        JSONObject pending = web.call("SolrolixWake", "pending", new JSONObject());
        assertEquals(0, pending.getJSONObject("data").getJSONArray("alerts").length());
    }
}
