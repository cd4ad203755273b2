/*
 * The host that README's start command runs: Android's host here is Robolectric, and the web
 * layer is not in this repository. It boots MainActivity and plays the web layer and the system
 * from a file of JSON lines (the system property start.script): a line with a pluginId is a call
 * from the web layer; {"background": true} / {"foreground": true} pause / resume the activity;
 * {"tap": "newest"} sends the content intent of the newest notification as the system does when
 * it is tapped; {"permission": "grant"} or "deny" answers the last permission prompt;
 * {"push": {...}} delivers a Firebase data message to the app's messaging service. After each
 * line it prints the bridge's answers, the notifications posted or removed, the activities started
 * and the print jobs taken. It is an example, not a test: the test run leaves it out.
 */
package com.solrolix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;
import com.solrolix.pro.MainActivity;
import com.solrolix.wake.WakeMessagingService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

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
            } else if (o.has("push")) {
                WakeMessagingService service = Robolectric.buildService(WakeMessagingService.class).create().get();
                service.onMessageReceived(new RemoteMessage(data(o.getJSONObject("push"))));
            } else if (o.has("permission")) {
                answerPrompt(activity, "grant".equals(o.getString("permission")));
            }
            for (int i = 0; i < 40; i++) web.settle();
            for (JSONObject answer : web.answers()) System.out.println("< " + answer);
            report(nm);
        }
    }

    /** Answers the activity's last permission prompt as the user would, and the system hands it on. */
    public static void answerPrompt(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, asked.requestCode), ClassParameter.from(Intent.class, answer));
    }

    /** A data message's extras, as Firebase hands them to the service. */
    private static Bundle data(JSONObject push) throws Exception {
        Bundle extras = new Bundle();
        for (Iterator<String> keys = push.keys(); keys.hasNext(); ) {
            String key = keys.next();
            extras.putString(key, push.getString(key));
        }
        return extras;
    }

    private void report(NotificationManager nm) {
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
