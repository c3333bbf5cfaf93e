/*
 * Checks that push messages from the Firebase listener service and from the intent service both
 * end up as posted notifications. It also checks that creating the main activity schedules a
 * repeating alarm whose broadcast posts the reminder notification. Both tests read their results
 * through texts(), which gathers the text extra of every notification the shadow manager holds.
 */
package com.dordator.expenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	Application app = RuntimeEnvironment.getApplication();
	NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/**
	 * Returns the EXTRA_TEXT of each notification, in the order the shadow manager keeps them.
	 */
	private List<String> texts() {
		List<String> texts = new ArrayList<String>();
		for (Notification n : shadowOf(notifications).getAllNotifications())
			texts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		return texts;
	}

	/** Play services' ProviderInstaller reports on an AsyncTask: run it within the test, so its answer does not land in a later one. */
	@Before
	public void runAsyncTasksInline() {
		// Runnable::run makes each AsyncTask execute on the submitting thread at once, instead of
		// queueing it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void pushMessagesFromBothServicesBecomeNotifications() {
		// The text of the resulting notification is the value of the message's price data entry.
		RemoteMessage message = new RemoteMessage.Builder("sender@fcm").addData("price", "Your report was received").build();
		Robolectric.buildService(GCMListenerService.class).create().get().onMessageReceived(message);
		assertEquals(Arrays.asList("Your report was received"), texts());

		Intent intent = new Intent(app, GCMIntentService.class).putExtra("message", "hello");
		Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
		// Either of the two notifications may come first, so both are searched for the intent's
		// message, which shows up as message=hello.
		assertEquals(2, texts().size());
		assertTrue(texts().get(0).contains("message=hello") || texts().get(1).contains("message=hello"));
	}

	@Test
	public void launchSetsTheReminderThatPostsANotification() {
		// Only create() is called; the alarm is already scheduled by then.
		Robolectric.buildActivity(ExpensesClient.class).create();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		assertEquals(ExpensesClient.NOTIFICATION_INTERVAL, alarm.getIntervalMs());

		// Takes the intent saved in the alarm's PendingIntent and broadcasts it by hand. Idling
		// the main looper then lets the receiver run and post the notification.
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		app.sendBroadcast(fired);
		shadowOf(app.getMainLooper()).idle();
		assertEquals(Arrays.asList(app.getString(R.string.reminder_notification)), texts());
	}
}
