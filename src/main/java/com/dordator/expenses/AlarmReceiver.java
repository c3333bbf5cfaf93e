package com.dordator.expenses;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The target of Util.setAlarm: posts the reminder notification.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ExpensesClient.sendNotification(context, context.getString(R.string.reminder_notification));
	}
}
