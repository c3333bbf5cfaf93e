/*
 * Tests the add menu's e-mail entry on the receipt screen. With an address stored under "email" in
 * the default preferences, the entry puts an intake address on the clipboard and starts a mail
 * compose intent. Without one, it shows a dialog that stores the typed text and opens settings.
 * Both tests reach the button through pressEmailIn, which starts the receipt screen, opens the add
 * menu and clicks the e-mail entry.
 */
package com.dordator.expenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** J11 e-mail a receipt in: the add menu's e-mail entry. */
@RunWith(RobolectricTestRunner.class)
public class EmailReceiptInTest {

	/**
	 * These are the test application's default preferences, the same store the dialog writes the
	 * typed address into, so the tests can seed and read the "email" key here.
	 */
	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	private ReceiptActivity pressEmailIn() {
		ReceiptActivity activity = ReceiptScreenTest.start();
		activity.launchManualReceiptMenu(null);
		activity.popup.findViewById(R.id.add_email_receipt).performClick();
		return activity;
	}

	// The intake address carries the user part and the user's address encoded against its domain:
	// "ab" (61 62 ff ff) xor "x.io" (78 2e 69 6f) xor "3491" = 2a 78 af a1, in base 32 "l7hbt1"
	@Test
	public void withAnAddressTheIntakeAddressIsOnTheClipboardAndMailStarts() {
		sp.edit().putString("email", "ab@x.io").commit();
		ReceiptActivity activity = pressEmailIn();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip holds the raw address with '#' and '@', while the mailto URI below carries the
		// same characters percent-encoded as %23 and %40.
		assertEquals("receipts-ab#l7hbt1@mail-intake.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getData().toString(), mail.getData().toString().startsWith("mailto:receipts-ab%23l7hbt1%40mail-intake.example?subject=&body="));
	}

	@Test
	public void withoutAnAddressTheDialogStoresOneAndOpensSettings() throws InterruptedException {
		ReceiptActivity activity = pressEmailIn();
		AlertDialog dialog = ExpensesClientTest.dialogSaying(R.string.dialog_missing_email_for_email_features);
		((EditText) dialog.findViewById(R.id.email_edit)).setText("Erin");
		ExpensesClientTest.click(dialog, AlertDialog.BUTTON_NEGATIVE);
		// The stored value is lower-cased, so the typed "Erin" comes back as "erin".
		assertEquals("erin", sp.getString("email", ""));
		IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
		// Settings is started for a result, with request code 7.
		assertEquals(7, settings.requestCode);

		// an address without '@' is asked for again
		activity.launchManualReceiptMenu(null);
		activity.popup.findViewById(R.id.add_email_receipt).performClick();
		// A new dialog instance shows, so a stored value without '@' does not count as an address.
		assertTrue(ExpensesClientTest.dialogSaying(R.string.dialog_missing_email_for_email_features) != dialog);
	}
}
