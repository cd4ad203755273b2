/*
 * The app's Firebase Cloud Messaging service: hands each data message to WakeNotifier, a
 * work-schedule notice when its kind is "notice", else a wake alert that also reaches the running
 * plugin as the "alert" event.
 */
package com.solrolix.wake;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class WakeMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        if ("notice".equals(data.get("kind"))) {
            WakeNotifier.notice(this, data);
        } else {
            WakeNotifier.post(this, data, true);
        }
    }
}
