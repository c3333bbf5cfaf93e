/*
 * Robolectric tests of submitting receipts from the receipt screen to a real ExpensesServer,
 * started for each test on its own temporary folder. Each test first sets up an account state,
 * through Util.startAuthentication, SettingsActivityTest.confirmDevice or an unconfirmed stored
 * email. It then records receipts with ReceiptScreenTest.record and presses submit. Assertions
 * check the dialog shown, the report folders the server made under accounts/<email>/reports, the
 * trials count kept in preferences, and which receipt files are left on the device.
 */
package com.dordator.expenses;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** J17: submitting the expense report to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SubmitTest {

	/**
	 * This is the server's data folder, new for each test, so report counts start at zero every
	 * time.
	 */
	@Rule
	public TemporaryFolder data = new TemporaryFolder();

	Context app = RuntimeEnvironment.getApplication();
	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Started before and stopped after each test, so no test sees another's accounts or reports.
	 */
	HttpServer server;

	@Before
	public void setUp() throws IOException {
		server = SettingsActivityTest.startServer(app, data.getRoot());
	}

	@After
	public void tearDown() {
		// stop(0) shuts the server down without waiting for open exchanges.
		server.stop(0);
	}

	/** Presses submit and answers yes to the confirmation. */
	private void submitAndConfirm(ReceiptActivity receipts) {
		receipts.findViewById(R.id.submit).performClick();
		// The confirmation has to be the latest dialog; the check fails if submit showed something
		// else first, such as the no-receipts notice.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.dialog_submission), shadowOf(confirm).getMessage().toString());
		// On this dialog the negative button is the one that goes ahead.
		ExpensesClientTest.click(confirm, AlertDialog.BUTTON_NEGATIVE);
	}

	private File[] reports(String email) {
		// listFiles gives null when the account has no reports folder yet.
		return new File(data.getRoot(), "accounts/" + email + "/reports").listFiles();
	}

	@Test
	public void submitPaysUploadsTheReceiptsAndDeletesThem() throws Exception {
		// 5 is the server's TRIAL answer: the address was new, so a free account with 3 reports
		// was opened and this device confirmed.
		assertEquals(5, Util.startAuthentication(app, "erin@new.example", ""));
		sp.edit().putString("email", "erin@new.example").commit();
		String base = ReceiptScreenTest.record(app, Util.getCurrentDate(), "taxi");
		ReceiptActivity receipts = ReceiptScreenTest.start();
		// The first row's notes field is taken before submitting, because the list empties once
		// the report is sent.
		EditText notes = receipts.lv.getChildAt(0).findViewById(R.id.receipt_notes);
		submitAndConfirm(receipts);
		ExpensesClientTest.dialogSaying(R.string.dialog_submit_finished);
		// the sent receipt's notes field loses its focus after the upload: its record is not written again
		notes.getOnFocusChangeListener().onFocusChange(notes, false);

		File[] stored = reports("erin@new.example");
		assertEquals(1, stored.length);
		String[] files = new File(stored[0], "receipts").list();
		Arrays.sort(files);
		// Sorted, the names run .ABI, .DAT, .JPG; the .png kept on the device is not uploaded but
		// is deleted with the rest below.
		assertArrayEquals(new String[] { base + ".ABI", base + ".DAT", base + ".JPG" }, files);
		// The trial's 3 reports less the one this report paid for leave 2.
		assertEquals("2", sp.getString("trials", ""));
		for (String ext : new String[] { ".png", ".DAT", ".JPG", ".ABI" })
			assertFalse(ext, new File(app.getFilesDir(), base + ext).exists());
		assertEquals(0, receipts.mAdapter.getCurrentActivityCount());
	}

	@Test
	public void lastTrialReportEndsTheTrialAndTheNextIsRefused() throws Exception {
		// carol must already have an account, since confirmDevice expects code 2 for her.
		SettingsActivityTest.confirmDevice(app, data.getRoot(), "carol@mail.example");
		ReceiptScreenTest.record(app, Util.getCurrentDate(), "taxi");
		ReceiptActivity receipts = ReceiptScreenTest.start();
		submitAndConfirm(receipts);
		AlertDialog finished = ExpensesClientTest.dialogSaying(R.string.dialog_submit_finished);
		// The first report used the last one the account had, so closing the finished dialog
		// brings up the trial expiry notice.
		ExpensesClientTest.click(finished, AlertDialog.BUTTON_POSITIVE);
		ExpensesClientTest.dialogSaying(R.string.dialog_trial_expired2);

		String base = ReceiptScreenTest.record(app, Util.getCurrentDate(), "taxi");
		submitAndConfirm(receipts);
		// The refused second report is never stored by the server, and its .DAT stays on the
		// device.
		ExpensesClientTest.dialogSaying(R.string.dialog_free_expired);
		assertEquals(1, reports("carol@mail.example").length);
		assertTrue(new File(app.getFilesDir(), base + ".DAT").exists());
	}

	@Test
	public void refusedDeviceAsksForTheAddressAgainAndSubmitsAfterSettings() throws Exception {
		// bob's account never confirmed this device
		sp.edit().putString("email", "bob@mail.example").commit();
		ReceiptScreenTest.record(app, Util.getCurrentDate(), "taxi");
		ReceiptActivity receipts = ReceiptScreenTest.start();
		submitAndConfirm(receipts);
		// The server answers DENIED to every call from a device it has not confirmed, and the app
		// shows this as an authentication failure.
		AlertDialog failed = ExpensesClientTest.dialogSaying(R.string.dialog_authentication_failed);
		ExpensesClientTest.click(failed, AlertDialog.BUTTON_NEUTRAL);

		AlertDialog ask = ExpensesClientTest.dialogSaying(R.string.dialog_missing_email);
		((EditText) ask.findViewById(R.id.email_edit)).setText("Erin@New.example ");
		ExpensesClientTest.click(ask, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("erin@new.example", sp.getString("email", ""));
		// Settings is started for a result, so the submission can go on when it returns.
		ShadowActivity.IntentForResult settings = shadowOf(receipts).getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());

		// Settings authenticates the address; back on the receipt screen the report goes without asking again
		assertEquals(5, Util.startAuthentication(app, "erin@new.example", ""));
		// No submitAndConfirm here: the OK result alone must lead to the finished dialog.
		shadowOf(receipts).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ExpensesClientTest.dialogSaying(R.string.dialog_submit_finished);
		assertEquals(1, reports("erin@new.example").length);
	}

	@Test
	@Config(shadows = { ActivitiesTest.FrameworkTabHost.class, ActivitiesTest.FrameworkTabSpec.class })
	public void submitChecksAndAReportPaidBefore() throws Exception {
		assertEquals(5, Util.startAuthentication(app, "erin@new.example", ""));
		sp.edit().putString("email", "erin@new.example").putBoolean("MultiActivity", true).commit();
		ReceiptActivity receipts = ReceiptScreenTest.start();
		receipts.findViewById(R.id.submit).performClick();
		// With no receipts recorded, submit stops at the no-receipts notice.
		assertEquals(app.getString(R.string.dialog_no_receipts), ActivitiesTest.message());

		ReceiptScreenTest.record(app, Util.getCurrentDate(), "taxi");
		sp.edit().putBoolean("ForwardExpenses", true).putString("email2", "nobody").commit();
		receipts.findViewById(R.id.submit).performClick();
		// Forwarding is on but email2 is not an e-mail address, so submit stops before any
		// confirmation.
		assertEquals(app.getString(R.string.dialog_missing_forward_email), ActivitiesTest.message());

		// a report bought for another activity must be submitted there first
		sp.edit().putBoolean("ForwardExpenses", false).commit();
		PurchaseTest.buy();
		ActivitiesTest.addActivity(receipts, "Travel", "");
		ReceiptScreenTest.record(app, Util.getCurrentDate(), "taxi");
		receipts.findViewById(R.id.submit).performClick();
		// The notice names General, the activity the purchase belongs to, while Travel is the
		// current one.
		assertEquals(String.format(app.getString(R.string.dialog_already_purchased_activity), "General"), ActivitiesTest.message());

		// bought for this one: after the running save (the save task ends with message 6) it is uploaded without
		// paying again, and the purchase is used up
		ActivitiesTest.selectTab(receipts, 0);
		// While backgroundSaving is set, submit only shows the wait notice; handleMessageCode(6)
		// then carries the submission on without another press.
		receipts.backgroundSaving = true;
		receipts.findViewById(R.id.submit).performClick();
		assertEquals(app.getString(R.string.dialog_wait_saving), ActivitiesTest.message());
		receipts.backgroundSaving = false;
		receipts.handleMessageCode(6);
		ExpensesClientTest.dialogSaying(R.string.dialog_submit_finished);
		assertEquals(1, reports("erin@new.example").length);
		// 3 is NEW_TRIAL_REPORTS, the count a new trial account starts with.
		assertEquals("3", sp.getString("trials", ""));
		assertFalse(Util.alreadyPurchased(app));
		// Using up the purchase leaves purchasedactivity as an empty string, not null.
		assertEquals("", sp.getString("purchasedactivity", null));
	}
}
