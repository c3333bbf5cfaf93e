/*
 * Exercises buying through AccountPurchase, where the static StoreBilling.paid flag decides
 * whether the store reports success. purchase() walks through the launch, the
 * agreement-or-purchase dialog activity and the hand-back of its result; buy() wraps it for other
 * test classes. One test follows an unpaid purchase started from settings through the consume
 * step, the error dialog and the return to consume. The other checks that a paid purchase is
 * marked locally and then reported to a local HTTP server that writes it to the account's
 * purchases file.
 */
package com.dordator.expenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	@Rule
	public TemporaryFolder data = new TemporaryFolder();

	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/**
	 * Clicks the button, then idles the main looper so the handlers the click posted have run
	 * before any assertion.
	 */
	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts AccountPurchase and chooses "purchase" in its agreement-or-purchase step. */
	static AccountPurchase purchase(Intent intent) {
		AccountPurchase purchaser = Robolectric.buildActivity(AccountPurchase.class, intent).setup().get();
		Intent step = shadowOf(purchaser).getNextStartedActivityForResult().intent;
		AccountPurchaseDialog dialog = Robolectric.buildActivity(AccountPurchaseDialog.class, step).setup().get();
		dialog.doPurchase(null);
		// The dialog's result is passed to the purchaser by hand, because Robolectric does not
		// route one activity's result to another.
		shadowOf(purchaser).receiveResult(step, shadowOf(dialog).getResultCode(), null);
		return purchaser;
	}

	/** Buys a report for the current activity through the purchase screen, with the store stand-in paid for that one purchase. */
	static void buy() {
		StoreBilling.paid = true;
		try {
			purchase(null);
		} finally {
			// The flag is static, so it is reset in finally to keep a failed purchase from leaving
			// later tests paid.
			StoreBilling.paid = false;
		}
	}

	@Test
	public void unpaidPurchaseFromSettingsOffersToTryAgain() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.showDialog(settings.DIALOG_UPGRADE);
		// The negative button of the upgrade dialog leads first to AccountConsume, not to the
		// purchase.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);

		Intent consume = shadowOf(settings).getNextStartedActivity();
		AccountConsume consumer = Robolectric.buildActivity(AccountConsume.class, consume).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(consumer).getResultCode());
		// Returning RESULT_OK from consume makes settings start the purchase screen next.
		shadowOf(settings).receiveResult(consume, Activity.RESULT_OK, null);

		Intent purchase = shadowOf(settings).getNextStartedActivity();
		AccountPurchase purchaser = purchase(purchase);
		AlertDialog notBought = ShadowAlertDialog.getLatestAlertDialog();
		// With paid false the store answers with response code 1, and that code is appended to the
		// error text.
		assertEquals(settings.getString(R.string.error_purchase_bb) + " (response: 1)", shadowOf(notBought).getMessage().toString());
		click(notBought, AlertDialog.BUTTON_POSITIVE);
		// Confirming the error ends the purchaser with RESULT_FIRST_USER and leaves the app
		// unpurchased; settings answers that code by starting consume again.
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(purchaser).getResultCode());
		assertFalse(Util.alreadyPurchased(settings));

		shadowOf(settings).receiveResult(purchase, Activity.RESULT_FIRST_USER, null);
		assertEquals(AccountConsume.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void paidPurchasesAreRecorded() throws Exception {
		// Starts the local server from SettingsActivityTest over the temporary folder, which is
		// where it keeps per-account files.
		HttpServer server = SettingsActivityTest.startServer(RuntimeEnvironment.getApplication(), data.getRoot());
		StoreBilling.paid = true;
		try {
			AccountPurchase purchaser = purchase(null);
			assertEquals(Activity.RESULT_OK, shadowOf(purchaser).getResultCode());
			assertTrue(Util.alreadyPurchased(purchaser) && Util.currentActivityIsPurchased(purchaser));

			// the BB10 purchase is reported to the server
			Util.startAuthentication(purchaser, "erin@new.example", "");
			// Both the authentication and the stored email name the same account, so the report
			// lands in that account's folder.
			sp.edit().putString("email", "erin@new.example").commit();
			BBAccountPurchase bb = Robolectric.buildActivity(BBAccountPurchase.class).setup().get();
			String done = bb.getString(R.string.ready_for_use);
			// The report runs off the main thread, so the test polls until the ready dialog shows.
			ReceiptScreenTest.until(() -> done.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
			click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
			assertEquals(Activity.RESULT_OK, shadowOf(bb).getResultCode());
			File purchases = new File(data.getRoot(), "accounts/erin@new.example/purchases.txt");
			// The server has written the purchased SKU into the account's purchases file.
			assertTrue(new String(Files.readAllBytes(purchases.toPath())).contains("sku=DORDATOR001"));
		} finally {
			StoreBilling.paid = false;
			// stop(0) shuts the server down without waiting for open exchanges to finish.
			server.stop(0);
		}
	}
}
