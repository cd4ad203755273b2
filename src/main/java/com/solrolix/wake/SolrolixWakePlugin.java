/*
 * Bridges wake-up alerts between Android and the web layer: it tracks the live plugin and whether
 * its activity is in the foreground, turns launch intents into retained "opened" events, and lets
 * JS manage notification permission, full-screen intent access, notification channels, the
 * Firebase token and queued alerts. Posting notifications, setting up channels and keeping the
 * pending store are all handed to WakeNotifier; this class mostly converts between JS objects and
 * the maps and arrays that WakeNotifier uses. showOverLock lets the activity show above the lock
 * screen when a wake intent opens it, and ack() undoes that after cancelling the notifications.
 */
package com.solrolix.wake;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(
    name = "SolrolixWake",
    permissions = @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
)
public class SolrolixWakePlugin extends Plugin {

    // Static and volatile so code outside the plugin instance, possibly on other threads, can
    // reach the live plugin; on destroy it is cleared only if it still points at this one.
    static volatile SolrolixWakePlugin instance;
    // True between resume and pause of the host activity.
    static volatile boolean visible = false;

    @Override
    public void load() {
        instance = this;
        // At load the channels are ensured with null names and a null description; setup() later
        // passes the ones supplied from JS.
        WakeNotifier.ensureChannels(getContext(), null, null);
        Activity a = getActivity();
        // Handles the intent that launched the activity; later intents arrive through
        // handleOnNewIntent.
        if (a != null) applyWakeIntent(a.getIntent());
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        applyWakeIntent(intent);
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        visible = true;
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        visible = false;
    }

    @Override
    protected void handleOnDestroy() {
        if (instance == this) instance = null;
        visible = false;
        super.handleOnDestroy();
    }

    // A notice route takes precedence: it emits "opened" with notice=true and returns without
    // touching the lock screen. Otherwise only intents flagged solrolix_wake are handled, and their
    // key and route, either of which may be null, are passed to JS.
    private void applyWakeIntent(Intent intent) {
        if (intent == null) return;
        String noticeRoute = intent.getStringExtra("solrolix_notice_route");
        if (noticeRoute != null && !noticeRoute.isEmpty()) {
            JSObject o = new JSObject();
            o.put("route", noticeRoute);
            o.put("notice", true);
            // The true flag retains the event until a listener is attached, so JS that registers
            // late still receives it.
            notifyListeners("opened", o, true);
            // Removing the extra stops a second read of the same Intent, such as a later load(),
            // from emitting the event again.
            intent.removeExtra("solrolix_notice_route");
            return;
        }
        if (!intent.getBooleanExtra("solrolix_wake", false)) return;
        showOverLock(true);
        JSObject o = new JSObject();
        o.put("key", intent.getStringExtra("solrolix_wake_key"));
        o.put("route", intent.getStringExtra("solrolix_wake_route"));
        notifyListeners("opened", o, true);
        intent.removeExtra("solrolix_wake");
    }

    void showOverLock(boolean on) {
        Activity a = getActivity();
        if (a == null) return;
        a.runOnUiThread(() -> {
            // API 27 added Activity methods for this; older versions use the equivalent window
            // flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                a.setShowWhenLocked(on);
                a.setTurnScreenOn(on);
            } else {
                int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
                if (on) a.getWindow().addFlags(flags);
                else a.getWindow().clearFlags(flags);
            }
        });
    }

    // Every value is copied as a string; unlike "opened", this event is not retained when no
    // listener is attached.
    void emitAlert(Map<String, String> data) {
        JSObject o = new JSObject();
        for (Map.Entry<String, String> e : data.entrySet()) o.put(e.getKey(), e.getValue());
        notifyListeners("alert", o, false);
    }

    @Override
    @PluginMethod
    public void checkPermissions(PluginCall call) {
        // Before API 33 there is no runtime notification permission, so the result reflects
        // whether the user has turned notifications on for the app.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            JSObject r = new JSObject();
            boolean on = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
            r.put("notifications", on ? "granted" : "denied");
            call.resolve(r);
            return;
        }
        super.checkPermissions(call);
    }

    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // If permission is already granted, or the device runs an older version, no prompt is
        // shown and the current state is reported instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "permissionCallback");
            return;
        }
        checkPermissions(call);
    }

    @PermissionCallback
    private void permissionCallback(PluginCall call) {
        JSObject r = new JSObject();
        // Reports the state once the system prompt has been answered.
        r.put("notifications", getPermissionState("notifications").toString());
        call.resolve(r);
    }

    @PluginMethod
    public void fullScreen(PluginCall call) {
        boolean allowed = true;
        // Full-screen intent access is a separate user setting only from API 34 on; earlier
        // versions always report allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationManager nm = getContext().getSystemService(NotificationManager.class);
            allowed = nm != null && nm.canUseFullScreenIntent();
        }
        JSObject r = new JSObject();
        r.put("allowed", allowed);
        call.resolve(r);
    }

    @PluginMethod
    public void openFullScreenSettings(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                // If the dedicated screen can't be opened, this falls through to the general app
                // settings page, which settles the call.
                Intent i = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
                        .setData(Uri.parse("package:" + getContext().getPackageName()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
                call.resolve();
                return;
            } catch (Exception ignored) {
            }
        }
        openAppSettings(call);
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        try {
            Intent i = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getContext().getPackageName(), null)
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject("SETTINGS_UNAVAILABLE");
        }
    }

    @PluginMethod
    public void setup(PluginCall call) {
        Map<String, String> names = new HashMap<>();
        // names is a flat object mapping channel keys to display names; optString turns values
        // that aren't strings into strings.
        JSObject o = call.getObject("names", new JSObject());
        Iterator<String> it = o.keys();
        while (it.hasNext()) {
            String k = it.next();
            names.put(k, o.optString(k, ""));
        }
        WakeNotifier.ensureChannels(getContext(), names, call.getString("description", ""));
        call.resolve();
    }

    @PluginMethod
    public void token(PluginCall call) {
        // Without an initialised Firebase app, the token is returned as null rather than calling
        // FirebaseMessaging, whose getInstance() needs one.
        if (FirebaseApp.getApps(getContext()).isEmpty()) {
            JSObject r = new JSObject();
            r.put("token", JSONObject.NULL);
            call.resolve(r);
            return;
        }
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            JSObject r = new JSObject();
            // A failed task and a null result both resolve with token null; this method never
            // rejects.
            String t = (task.isSuccessful() && task.getResult() != null) ? task.getResult() : null;
            r.put("token", t != null ? t : JSONObject.NULL);
            call.resolve(r);
        });
    }

    @PluginMethod
    public void alert(PluginCall call) {
        Map<String, String> data = WakeNotifier.toMap(call.getData());
        // The result only says whether WakeNotifier.post reported posting the alert.
        boolean posted = WakeNotifier.post(getContext(), data, false);
        JSObject r = new JSObject();
        r.put("posted", posted);
        call.resolve(r);
    }

    @PluginMethod
    public void ack(PluginCall call) {
        // Acknowledging clears the notifications and reverts the lock-screen settings made for a
        // wake intent.
        WakeNotifier.cancelAll(getContext());
        showOverLock(false);
        call.resolve();
    }

    @PluginMethod
    public void pending(PluginCall call) {
        // Entries that aren't objects, or that fail to copy into a JSObject, are dropped from the
        // result.
        JSONArray arr = WakeNotifier.takePending(getContext());
        JSArray out = new JSArray();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) {
                try { out.put(new JSObject(o.toString())); } catch (Exception ignored) {}
            }
        }
        JSObject r = new JSObject();
        r.put("alerts", out);
        call.resolve(r);
    }
}
