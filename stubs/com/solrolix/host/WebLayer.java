/*
 * Stand-in for the app's web layer (its JavaScript pages are not in this repository): posts calls
 * to the bridge's JavaScript interface the way Capacitor's native-bridge.js posts them, and reads
 * back every answer the bridge hands to window.Capacitor.fromNative, events included.
 */
package com.solrolix.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;

public final class WebLayer {

    private static final String PREFIX = "window.Capacitor.fromNative(";

    private final Bridge bridge;
    private final MessageHandler messages;
    private int callbacks;
    private int read;

    public WebLayer(BridgeActivity activity) {
        bridge = activity.getBridge();
        ShadowRenderingWebView view = Shadow.extract(bridge.getWebView());
        messages = (MessageHandler) view.getJavascriptInterface("androidBridge");
        read = ShadowRenderingWebView.scripts.size();
    }

    /** Posts a call with a fresh callbackId and returns that id. */
    public String post(String pluginId, String methodName, JSONObject options) throws Exception {
        String id = "cb" + (++callbacks);
        messages.postMessage(new JSONObject().put("callbackId", id).put("pluginId", pluginId)
                .put("methodName", methodName).put("options", options).toString());
        return id;
    }

    /** Posts a call and returns its answer, letting time pass until one arrives. */
    public JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        String id = post(pluginId, methodName, options);
        for (int i = 0; i < 2000; i++) {
            for (JSONObject answer : answers()) {
                if (id.equals(answer.optString("callbackId"))) return answer;
            }
            settle();
        }
        throw new AssertionError("no answer to " + pluginId + "." + methodName);
    }

    /** The answers that arrived since the last read, oldest first. */
    public List<JSONObject> answers() throws Exception {
        settle();
        List<JSONObject> out = new ArrayList<>();
        List<String> all = ShadowRenderingWebView.scripts;
        synchronized (all) {
            for (; read < all.size(); read++) {
                String s = all.get(read);
                if (s.startsWith(PREFIX)) out.add(new JSONObject(s.substring(PREFIX.length(), s.length() - 1)));
            }
        }
        return out;
    }

    /** Lets the plugin thread finish what it has been handed, then 50 ms pass on the main looper. */
    public void settle() throws InterruptedException {
        CountDownLatch drained = new CountDownLatch(1);
        bridge.execute(drained::countDown);
        drained.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
