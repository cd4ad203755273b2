/*
 * The host that README's start command runs: Android's host here is Robolectric, and the web
 * layer is not in this repository. It boots MainActivity and plays the web layer and the system
 * from a file of JSON lines (the system property start.script): a line with a pluginId is a call
 * from the web layer; {"background": true} / {"foreground": true} pause / resume the activity;
 * {"tap": "newest"} sends the content intent of the newest notification as the system does when
 * it is tapped; {"permission": "grant"} or "deny" answers the last permission prompt. After each
 * line it prints the bridge's answers, the notifications posted or removed, the activities started
 * and the print jobs taken. It is an example, not a test: the test run leaves it out.
 */
package com.solrolix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.print.PrintAttributes;
import android.service.notification.StatusBarNotification;

import com.solrolix.pro.MainActivity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartHost {

    private final Map<String, Notification> shown = new HashMap<>();
    private int printed;

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = app.get();
        WebLayer web = new WebLayer(activity);
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        boolean background = false;
        for (String line : Files.readAllLines(Path.of(System.getProperty("start.script")))) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            JSONObject o = new JSONObject(line);
            if (o.has("pluginId")) {
                web.post(o.getString("pluginId"), o.getString("methodName"), o.optJSONObject("options"));
            } else if (o.optBoolean("background") && !background) {
                app.pause().stop();
                background = true;
            } else if (o.optBoolean("foreground") && background) {
                app.restart().resume();
                background = false;
            } else if (o.has("tap")) {
                StatusBarNotification newest = null;
                for (StatusBarNotification s : nm.getActiveNotifications()) {
                    if (newest == null || s.getPostTime() >= newest.getPostTime()) newest = s;
                }
                if (newest != null) {
                    Notification n = newest.getNotification();
                    if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) nm.cancel(newest.getTag(), newest.getId());
                    app.newIntent(shadowOf(n.contentIntent).getSavedIntent());
                    if (background) app.restart().resume();
                    background = false;
                }
            } else if (o.has("permission")) {
                ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
                boolean grant = "grant".equals(o.getString("permission"));
                if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
                int[] results = new int[asked.requestedPermissions.length];
                Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
            }
            for (int i = 0; i < 40; i++) WebLayer.settle();
            for (JSONObject answer : web.answers()) System.out.println("< " + answer);
            report(activity, nm);
        }
    }

    private void report(Context context, NotificationManager nm) {
        Map<String, Notification> now = new HashMap<>();
        for (StatusBarNotification s : nm.getActiveNotifications()) {
            Notification n = s.getNotification();
            String key = s.getTag() + "/" + s.getId();
            now.put(key, n);
            if (shown.get(key) != n) System.out.println("  notification posted: " + describe(s.getTag(), n));
        }
        shown.forEach((key, n) -> {
            if (!now.containsKey(key)) System.out.println("  notification removed: " + describe(key.split("/")[0], n));
        });
        shown.clear();
        shown.putAll(now);
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("  activity started: " + started.getAction() + " " + started.getData());
        }
        for (; printed < ShadowPrintSystem.jobs.size(); printed++) {
            ShadowPrintSystem.Job job = ShadowPrintSystem.jobs.get(printed);
            PrintAttributes.MediaSize size = job.attributes().getMediaSize();
            System.out.println("  print job: " + job.name() + ", " + size.getId() + " "
                    + size.getWidthMils() + "x" + size.getHeightMils() + " mils");
        }
    }

    private static String describe(String tag, Notification n) {
        return "tag=" + tag + " channel=" + n.getChannelId()
                + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }
}
