/*
 * Turns each incoming intent's extras into a big-text notification that opens ExpensesClient when
 * tapped.
 */
package com.dordator.expenses;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

public class GCMIntentService extends IntentService
{
    public GCMIntentService() {
        // The string only names the service's worker thread.
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Bundle.toString renders the extras as a debug string, and that string becomes the
        // notification text.
        String msg = intent.getExtras().toString();
        sendNotification(msg);
    }

    private void sendNotification(String msg) {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, ExpensesClient.class), 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_action_settings)
                .setContentTitle("")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        // The fixed ID 0 means each new message replaces the previous notification instead of
        // stacking.
        notificationManager.notify(0, mBuilder.build());
    }
}
