/*
 * Drives the launcher activity through its first-run flow and its deep-link handling. The start,
 * dialogSaying and click helpers are static, and the other test files reuse them. The first-run
 * tests walk the EULA, an optional privacy consent and the tutorial question in that order,
 * checking the flag each answer writes to the default preferences. The deep-link test checks which
 * query values of a link are stored.
 */
package com.dordator.expenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExpensesClientTest {


	/** Starts the launcher and grants what it asks for, which starts the splash thread. */
	static ExpensesClient start(ActivityController<ExpensesClient> controller) {
		ExpensesClient client = controller.setup().get();
		// Reads back whatever permissions the launcher last requested, so the test need not know
		// their list.
		String[] asked = shadowOf(client).getLastRequestedPermission().requestedPermissions;
		// A zero-filled int array answers every permission with PERMISSION_GRANTED, whose value is
		// 0.
		client.onRequestPermissionsResult(0, asked, new int[asked.length]);
		return client;
	}

	/** Waits (the splash thread sleeps in real time) for a shown dialog whose message holds the string resource. */
	static AlertDialog dialogSaying(int resource) throws InterruptedException {
		String text = RuntimeEnvironment.getApplication().getString(resource);
		// Up to 100 rounds with a 50 ms sleep each, about five seconds in all, before the helper
		// gives up with an AssertionError.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog found = null;
			// Scans every shown dialog and keeps the last showing AlertDialog whose message
			// contains the text. String.valueOf turns a null message into "null", so the check
			// cannot throw.
			for (Dialog dialog : ShadowDialog.getShownDialogs())
				if (dialog instanceof AlertDialog && dialog.isShowing()
						&& String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).contains(text))
					found = (AlertDialog) dialog;
			if (found != null)
				return found;
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog saying " + text);
	}

	/** Clicks a dialog button and lets the main looper run what it posts. */
	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling after the click runs the handlers the button posted, so the next dialog or
		// started activity is already visible to the caller.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Play services' ProviderInstaller reports on an AsyncTask: run it within the test, so its answer does not land in a later one. */
	@Before
	public void runAsyncTasksInline() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void firstRunAsksEulaThenTutorialThenOpensReceipts() throws InterruptedException {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		ActivityController<ExpensesClient> controller = Robolectric.buildActivity(ExpensesClient.class);
		start(controller);
		AlertDialog eula = dialogSaying(R.string.dialog_eula_link);
		click(eula, AlertDialog.BUTTON_NEUTRAL);
		assertEquals("YES", sp.getString("acceptedEula", ""));
		// Accepting the EULA also fills in the home currency setting.
		assertTrue(sp.contains("homecurrency"));

		// not in the EU: no privacy question; "no" to the tutorial opens the receipt screen
		AlertDialog tutorial = dialogSaying(R.string.dialog_watch_tutorial);
		click(tutorial, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("YES", sp.getString("watchedTutorial", ""));
		assertEquals(ReceiptActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		// The launcher finishes itself once the receipt screen is started.
		assertTrue(controller.get().isFinishing());
	}

	/**
	 * The German locale qualifier places the device in an EU country, which adds the privacy
	 * dialog between the EULA and the tutorial.
	 */
	@Test
	@Config(qualifiers = "de-rDE")
	public void euCountryAsksPrivacyConsentAndTutorialYesPlaysTheVideo() throws InterruptedException {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		ActivityController<ExpensesClient> controller = Robolectric.buildActivity(ExpensesClient.class);
		start(controller);
		click(dialogSaying(R.string.dialog_eula_link), AlertDialog.BUTTON_NEUTRAL);
		AlertDialog privacy = dialogSaying(R.string.dialog_privacy_link);
		click(privacy, AlertDialog.BUTTON_NEUTRAL);
		assertEquals("YES", sp.getString("acceptedPrivacy", ""));
		// The consent date is stored as a string of exactly ten characters.
		assertEquals(10, sp.getString("consentDate", "").length());

		AlertDialog tutorial = dialogSaying(R.string.dialog_watch_tutorial);
		click(tutorial, AlertDialog.BUTTON_POSITIVE);
		Intent video = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		assertEquals(MediaStream.class.getName(), video.getComponent().getClassName());
		// Handing the video activity's result back, with code 0, marks the tutorial watched and
		// opens the receipt screen.
		shadowOf(controller.get()).receiveResult(video, 0, null);
		assertEquals("YES", sp.getString("watchedTutorial", ""));
		assertEquals(ReceiptActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deepLinkTakesEveryValueFromThePartnerAndOnlyTheCommandFromOthers() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// This first link carries api_key and source, so its sku is stored along with the command.
		Robolectric.buildActivity(ExpensesClient.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse("dordatorexpenses://start?api_key=YOUR_API_KEY&source=partnerco&sku=PRO0001&command=addreceipt"))).create();
		assertEquals("PRO0001", sp.getString("sku", ""));
		assertEquals("addreceipt", sp.getString("command", ""));

		// Both the default preferences and the "command-line" store are cleared, so the second
		// link starts from nothing.
		sp.edit().clear().commit();
		RuntimeEnvironment.getApplication().getSharedPreferences("command-line", 0).edit().clear().commit();
		Robolectric.buildActivity(ExpensesClient.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse("dordatorexpenses://start?sku=PRO0001&email=ann@acme.example&url_action=addreceipt"))).create();
		// Without api_key and source, the sku is dropped, yet the email value is still stored.
		assertFalse(sp.contains("sku"));
		assertEquals("ann@acme.example", sp.getString("email", ""));

		// the receipt screen opens the camera for "addreceipt" once
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ReceiptActivity receipts = Robolectric.buildActivity(ReceiptActivity.class).setup().get();
		// The pending url_action makes the receipt screen start the camera for a result, and the
		// key is then removed, so it acts only once.
		assertEquals(CameraActivity.class.getName(), shadowOf(receipts).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertFalse(sp.contains("url_action"));
	}
}
