/*
 * Receives Firebase Cloud Messaging data messages and forwards their price field to
 * ExpensesClient's notification helper.
 */
package com.dordator.expenses;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class GCMListenerService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> msg = remoteMessage.getData();
        // If the price key is absent, null is passed.
        ExpensesClient.sendNotification(this.getApplicationContext(), msg.get("price"));
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
    }
}
