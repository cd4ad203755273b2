/*
 * Posts two sorts of notification from string-map payloads: wake alerts through post, and
 * work-schedule notices through notice. Both create their notification channels on demand. post
 * drops keys it has already seen within a time limit, using a map kept in SharedPreferences. It
 * forwards the payload to a running SolrolixWakePlugin, skips posting while the app is visible on
 * an interactive screen, and adds the payload to a bounded pending list. It then posts an alarm
 * notification whose tap and full-screen intents open the launch activity with route and key
 * extras. takePending hands that list to the app and empties it, and cancelAll removes posted wake
 * alerts and the list.
 */
package com.solrolix.wake;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns an alert payload into our own notification.
 *
 * Wake alerts use per-kind channels with their own alarm sound and bypassDnd;
 * the full-screen intent is attached as well.
 */
final class WakeNotifier {

    /**
     * Notification tag shared by every wake alert; cancelAll selects notifications by it. PREFS
     * and EXTRA_WAKE hold the same text but live in separate namespaces: a preference file and an
     * intent extra.
     */
    static final String TAG = "solrolix_wake";
    /**
     * Set to true only on launch intents built by post, never by notice.
     */
    static final String EXTRA_WAKE = "solrolix_wake";
    static final String EXTRA_ROUTE = "solrolix_wake_route";
    /**
     * Carries the payload key, the same value that feeds the notification id and the request code.
     */
    static final String EXTRA_KEY = "solrolix_wake_key";

    private static final String PREFS = "solrolix_wake";
    /**
     * 12 * 3600 * 1000 = 43,200,000 ms. Once an entry in the seen map is older than this it is
     * pruned, and that key can wake again.
     */
    private static final long SEEN_TTL_MS = 12L * 3600L * 1000L;
    /**
     * Upper bound on the pending list; addPending drops the oldest entries to stay within it.
     */
    private static final int PENDING_MAX = 20;

    /**
     * ensureChannels creates one alarm channel for each entry here.
     */
    private static final String[] KINDS = {"order", "ready", "call", "bill", "message", "test"};

    /// Info channel for the work schedule: default sound, without bypassDnd.
    /// Its own id, NOT the solrolix_wake_* range: ensureChannels recreates ALL
    /// of those with the alarm sound.
    static final String NOTICE_CHANNEL = "solrolix_notice_v1";
    /**
     * Route extra on notice launch intents; it defaults to "/me" when the payload has none.
     */
    static final String EXTRA_NOTICE_ROUTE = "solrolix_notice_route";
    /// Own tag, NOT TAG: cancelAll only clears wake alerts.
    private static final String NOTICE_TAG = "solrolix_notice";

    private WakeNotifier() {}

    /**
     * For example, "call" gives "solrolix_wake_call_v1". Android keeps the sound and importance of
     * a channel once it exists, so only a new id picks up changed settings.
     */
    static String channelId(String kind) {
        return "solrolix_wake_" + kind + "_v1";
    }

    /**
     * Maps a kind to its raw sound resource id; unknown kinds also get the order sound.
     */
    private static int soundRes(String kind) {
        switch (kind) {
            case "ready": return R.raw.wake_ready;
            case "call": return R.raw.wake_call;
            case "bill": return R.raw.wake_bill;
            case "message": return R.raw.wake_message;
            // order + test use the order sound
            default: return R.raw.wake_order;
        }
    }

    /**
     * English fallback name, used only when no localized name was sent and no channel exists yet.
     */
    private static String defaultName(String kind) {
        switch (kind) {
            case "ready": return "Dish ready to collect";
            case "call": return "Guest calls a waiter";
            case "bill": return "Guest asks for the bill";
            case "message": return "Message from the crew";
            case "test": return "Wake-up check";
            default: return "New order";
        }
    }

    /// names: localized channel names; if missing -> existing name, else English default.
    /// description: the same for the channel description.
    static void ensureChannels(Context ctx, Map<String, String> names, String description) {
        // Channels exist only from API 26 on; below that, post puts sound and vibration on the
        // builder itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;

        // USAGE_ALARM routes the channel sound through the alarm stream rather than the
        // notification stream.
        AudioAttributes alarmAttrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();

        for (String kind : KINDS) {
            String id = channelId(kind);
            // Read before recreating so the channel keeps its current name and description when
            // the caller sends none.
            NotificationChannel existing = nm.getNotificationChannel(id);
            String name;
            // An empty localized string counts as missing. With names {"call": ""} and an existing
            // channel named "Waiter call", the name stays "Waiter call".
            if (names != null && names.get(kind) != null && !names.get(kind).isEmpty()) {
                name = names.get(kind);
            } else if (existing != null) {
                // Don't reset a fitted name to English if no name was sent.
                name = String.valueOf(existing.getName());
            } else {
                name = defaultName(kind);
            }
            // Recreating an existing id updates only its name and description; the sound,
            // vibration and importance set below apply only when the channel is first created.
            NotificationChannel ch = new NotificationChannel(id, name,
                    NotificationManager.IMPORTANCE_HIGH);
            if (description != null && !description.isEmpty()) {
                ch.setDescription(description);
            } else if (existing != null && existing.getDescription() != null) {
                ch.setDescription(existing.getDescription());
            }
            ch.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/" + soundRes(kind)),
                    alarmAttrs);
            ch.enableVibration(true);
            // Pattern in ms, alternating off and on: start at once, buzz 400, pause 200, buzz 400.
            ch.setVibrationPattern(new long[]{0, 400, 200, 400});
            ch.enableLights(true);
            ch.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            ch.setBypassDnd(true);
            nm.createNotificationChannel(ch);
        }

        // Work schedule: one basic channel. Idempotent.
        NotificationChannel existing = nm.getNotificationChannel(NOTICE_CHANNEL);
        // Same order of choice as the wake channels, read from the "notice" entry of names.
        String noticeName;
        if (names != null && names.get("notice") != null && !names.get("notice").isEmpty()) {
            noticeName = names.get("notice");
        } else if (existing != null) {
            noticeName = String.valueOf(existing.getName());
        } else {
            noticeName = "Work schedule";
        }
        NotificationChannel notice = new NotificationChannel(NOTICE_CHANNEL, noticeName,
                NotificationManager.IMPORTANCE_HIGH);
        notice.enableVibration(true);
        // PRIVATE, unlike the PUBLIC wake channels, so the content is hidden on a secure lock
        // screen.
        notice.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        nm.createNotificationChannel(notice);
    }

    /// Work-schedule notice. Skipped while the app is visible on an interactive screen.
    ///
    /// We do NOT consult the seen keys here: deduplication of schedule notices
    /// is left to the caller.
    static synchronized boolean notice(Context ctx, Map<String, String> d) {
        // A missing or empty key returns false and posts nothing.
        String key = nz(d.get("key"));
        if (key.isEmpty()) return false;

        // Suppressed only when both hold; a visible app behind an off screen still gets the
        // notice.
        if (SolrolixWakePlugin.visible && isInteractive(ctx)) return false;

        // Make sure the channels exist before posting.
        ensureChannels(ctx, null, null);

        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (launch == null) return false; // app can't be opened — nothing to do

        // SINGLE_TOP: if the app is already on top, it is reused instead of relaunched.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launch.putExtra(EXTRA_NOTICE_ROUTE,
                nz(d.get("route")).isEmpty() ? "/me" : nz(d.get("route")));

        // The "notice:" prefix keeps this request code apart from the wake intent post builds for
        // the same key. FLAG_UPDATE_CURRENT replaces the extras of a matching earlier
        // PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(ctx, ("notice:" + key).hashCode(),
                launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Used as the fallback timestamp when "at" is missing or cannot be parsed.
        long now = System.currentTimeMillis();
        String body = nz(d.get("body"));
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, NOTICE_CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_wake)
                .setContentTitle(nz(d.get("title")))
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setPriority(NotificationCompat.PRIORITY_HIGH) // heads-up before 8.0
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE) // content hidden on the lock screen
                .setContentIntent(pi)
                .setAutoCancel(true)
                // the delivery time, not the moment the notification is posted
                .setWhen(parseAt(d.get("at"), now))
                .setShowWhen(true);

        // Before 8.0 there is no channel to supply sound and vibration, so the system defaults are
        // used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            b.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
        }

        try {
            // Same tag and key give the same id, so reposting a key replaces the earlier notice
            // instead of adding another.
            NotificationManagerCompat.from(ctx).notify(NOTICE_TAG, key.hashCode(), b.build());
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    /// false = don't wake (no key, duplicate, or app visible while interactive).
    /// fromGoogle=true => also emit the alert event to the running plugin.
    static synchronized boolean post(Context ctx, Map<String, String> d, boolean fromGoogle) {
        String key = nz(d.get("key"));
        if (key.isEmpty()) return false; // no key => nothing to wake

        // The preference file stores "seen" (key to epoch ms) and "pending" (array of payloads) as
        // JSON strings.
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();

        // Dedupe: one map of seen keys, entries expire after SEEN_TTL_MS.
        JSONObject seen = readObject(sp, "seen");
        // Prunes expired keys through the iterator. An entry 13 h old gives 46,800,000 >
        // 43,200,000 and is removed; a non-numeric value reads as 0 and is also removed.
        Iterator<String> it = seen.keys();
        while (it.hasNext()) {
            String k = it.next();
            if (now - seen.optLong(k, 0) > SEEN_TTL_MS) it.remove();
        }
        // Runs before the plugin emit, so a duplicate key neither reaches the running app nor
        // wakes.
        if (seen.has(key)) return false;
        try {
            seen.put(key, now);
        } catch (Exception ignored) {}
        // Saved before the visibility check, so a key the visible app already received is still
        // marked seen and won't wake later.
        sp.edit().putString("seen", seen.toString()).apply();

        SolrolixWakePlugin plugin = SolrolixWakePlugin.instance;
        // Refresh what's on the screen if the app is alive.
        if (fromGoogle && plugin != null) plugin.emitAlert(d);

        // Returns after the key is marked seen and emitted; nothing is queued, because the visible
        // app already has the payload.
        if (SolrolixWakePlugin.visible && isInteractive(ctx)) return false;

        // Queued before the launch intent is checked, so the payload stays pending even if no
        // notification is posted.
        addPending(sp, d);

        // Make sure the channels exist before posting.
        ensureChannels(ctx, null, null);

        // Called only when a plugin instance exists.
        if (plugin != null) plugin.showOverLock(true);

        // A kind outside KINDS, the empty one included, selects the order channel, as only KINDS
        // have channels.
        String kind = nz(d.get("kind"));
        if (!Arrays.asList(KINDS).contains(kind)) kind = "order";

        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (launch == null) return false; // app can't be opened — nothing to do

        // SINGLE_TOP: if the app is already on top, it is reused instead of relaunched;
        // the pending backlog is picked up via takePending.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launch.putExtra(EXTRA_WAKE, true);
        launch.putExtra(EXTRA_ROUTE, nz(d.get("route")));
        launch.putExtra(EXTRA_KEY, key);

        // key.hashCode() gives each key its own PendingIntent. FLAG_IMMUTABLE meets the rule that
        // API 31+ needs an explicit mutability flag.
        PendingIntent pi = PendingIntent.getActivity(ctx, key.hashCode(), launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String body = nz(d.get("body"));
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, channelId(kind))
                .setSmallIcon(R.drawable.ic_stat_wake)
                .setContentTitle(nz(d.get("title")))
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pi)
                .setFullScreenIntent(pi, true) // bonus if USE_FULL_SCREEN_INTENT is allowed
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                // the order time, not the moment the notification is posted
                .setWhen(parseAt(d.get("at"), now))
                .setShowWhen(true);

        // Without channels, the sound plays on the alarm stream through the builder, with the same
        // vibration pattern as the channels.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // On pre-8.0 there are no channels: sound and vibration live on the builder.
            b.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                            + "://" + ctx.getPackageName() + "/" + soundRes(kind)),
                    AudioManager.STREAM_ALARM);
            b.setVibrate(new long[]{0, 400, 200, 400});
        }

        try {
            // TAG plus key.hashCode() identifies the alert, and cancelAll later matches it by TAG.
            NotificationManagerCompat.from(ctx).notify(TAG, key.hashCode(), b.build());
            return true;
        } catch (SecurityException e) {
            // POST_NOTIFICATIONS denied.
            return false;
        }
    }

    /**
     * Only notifications tagged TAG are removed; work-schedule notices use NOTICE_TAG and remain.
     */
    static void cancelAll(Context ctx) {
        NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        for (StatusBarNotification s : nm.getActiveNotifications()) {
            if (TAG.equals(s.getTag())) nm.cancel(TAG, s.getId());
        }
        // Empties the pending list but leaves "seen", so a cleared key still won't wake again
        // until its entry expires.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("pending").apply();
    }

    /**
     * Returns the queued payloads in arrival order and clears them. Being synchronized with post,
     * it cannot lose an entry written between its read and its remove.
     */
    static synchronized JSONArray takePending(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSONArray arr = readArray(sp, "pending");
        sp.edit().remove("pending").apply();
        return arr;
    }

    /**
     * Keeps the newest PENDING_MAX - 1 entries and then appends. With 25 stored, start = max(0, 25
     * - 19) = 6, indices 6..24 are copied (19 entries) and the new one makes 20.
     */
    private static void addPending(SharedPreferences sp, Map<String, String> d) {
        JSONArray arr = readArray(sp, "pending");
        JSONArray next = new JSONArray();
        int start = Math.max(0, arr.length() - (PENDING_MAX - 1));
        for (int i = start; i < arr.length(); i++) next.put(arr.opt(i));
        next.put(new JSONObject(d));
        sp.edit().putString("pending", next.toString()).apply();
    }

    /**
     * Reports false when PowerManager is unavailable, so neither post nor notice is suppressed in
     * that case.
     */
    static boolean isInteractive(Context ctx) {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isInteractive();
    }

    /**
     * null and JSONObject.NULL become ""; any other value becomes its String.valueOf, so a number
     * 3 becomes "3" and a nested object becomes its JSON text.
     */
    static Map<String, String> toMap(JSONObject o) {
        Map<String, String> m = new HashMap<>();
        Iterator<String> it = o.keys();
        while (it.hasNext()) {
            String k = it.next();
            Object v = o.opt(k);
            m.put(k, v == null || v == JSONObject.NULL ? "" : String.valueOf(v));
        }
        return m;
    }

    /**
     * Missing or unparsable stored JSON yields an empty object, which resets the seen map.
     */
    private static JSONObject readObject(SharedPreferences sp, String k) {
        try {
            return new JSONObject(sp.getString(k, "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Same recovery for arrays: a corrupt pending list reads as empty.
     */
    private static JSONArray readArray(SharedPreferences sp, String k) {
        try {
            return new JSONArray(sp.getString(k, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /// ISO-8601 UTC ("2026-05-21T07:49:00.000Z") -> epoch ms for setWhen.
    /// Instant.parse needs API 26+; otherwise, or on a parse error, we get the fallback.
    private static long parseAt(String iso, long fallback) {
        // Instant needs API 26+, so older devices always get the fallback.
        if (iso == null || iso.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return fallback;
        }
        try {
            // A string that Instant.parse rejects falls back to the caller's current time.
            return Instant.parse(iso).toEpochMilli();
        } catch (Exception e) {
            return fallback;
        }
    }
}
