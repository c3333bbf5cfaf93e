/*
 * Tests ReceiptActivity's list: records newest first, the cleanup done at launch, the intro tip,
 * the no-receipt entry, and the 60-record cap on adding. It also holds helpers used by other test
 * classes. record writes a complete record, start launches the screen with the intro tip already
 * marked shown, and until pumps the main looper while background work finishes.
 */
package com.dordator.expenses;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J3 the receipt screen, J9 a "no receipt" expense, and the 60-receipt cap on adding. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptScreenTest {

	Context context = RuntimeEnvironment.getApplication();
	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

	/** A record as a capture leaves it: base.DAT with the notes, base.JPG (60x80), its base.png thumbnail and base.ABI. */
	static String record(Context context, String base, String notes) throws IOException {
		// Writes the data file first, then the JPG together with its thumbnail, then the XML file.
		Util.writeData(context, base, notes, false, false);
		Util.writeCameraJPEGFromBmp(context, base, Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888));
		Util.writeXML(context, base, null);
		return base;
	}

	/** Runs the main looper until done holds (a save or download runs on a background thread), at most 5 s. */
	static void until(BooleanSupplier done) throws InterruptedException {
		// 250 rounds with a 20 ms sleep each give the 5 s limit; the assert after the loop fails
		// the test if done never held.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	static ReceiptActivity start() {
		// Marks the intro tip as shown, so any dialog that appears later is one the test opened.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("ShownIntroTip", true).commit();
		return Robolectric.buildActivity(ReceiptActivity.class).setup().get();
	}

	@Test
	public void listsTheRecordsNewestFirstPurgesCustomFieldPrefsAndShowsTheIntroTipOnce() throws IOException {
		// A preference named in the cf#...# form, which the launch is expected to remove.
		sp.edit().putString("cf#project#title", "Project").commit();
		record(context, "20240102030405", "Lunch");
		record(context, "20240103101500", "Taxi");
		// A thumbnail with no matching .DAT; the launch deletes it.
		File orphan = new File(context.getFilesDir(), "20240104000000.png");
		orphan.createNewFile();

		// Launched without start() so that the intro tip appears.
		ReceiptActivity activity = Robolectric.buildActivity(ReceiptActivity.class).setup().get();
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.intro_tip), shadowOf(tip).getMessage().toString());
		// the white "Tip" title reads on the dialog's dark background
		TypedValue background = new TypedValue();
		tip.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
		// A luminance below 0.2 marks the tip dialog's background as dark.
		assertTrue(Color.luminance(background.data) < 0.2f);
		ExpensesClientTest.click(tip, AlertDialog.BUTTON_NEUTRAL);
		assertTrue(sp.getBoolean("ShownIntroTip", false));

		assertFalse(sp.contains("cf#project#title"));
		assertFalse(orphan.exists());
		// The orphan thumbnail is not counted, but both records are.
		assertEquals(2, activity.mAdapter.getCurrentActivityCount());
		View first = activity.lv.getChildAt(0);
		// The newer base is listed first, and its label is formatted from the base's digits.
		assertEquals("Receipt 03-Jan-24 10:15", ((TextView) first.findViewById(R.id.receipt_label)).getText().toString());
		assertEquals("Taxi", ((TextView) first.findViewById(R.id.receipt_notes)).getText().toString());
		assertEquals("Lunch", ((TextView) activity.lv.getChildAt(1).findViewById(R.id.receipt_notes)).getText().toString());
	}

	@Test
	public void noReceiptExpenseAddsARecordWithThePlaceholderImages() throws Exception {
		ReceiptActivity activity = start();
		activity.launchManualReceiptMenu(null);
		activity.popup.findViewById(R.id.add_no_receipt_button).performClick();
		// The no-receipt record is written in the background, so the test waits until the list
		// holds it.
		until(() -> activity.mAdapter.getCurrentActivityCount() == 1);

		String png = activity.mAdapter.getImageFiles()[0];
		// The first 14 characters of the thumbnail's name are the record's base.
		String base = png.substring(0, 14);
		// The JPG is a byte-for-byte copy of the noreceipt drawable.
		assertArrayEquals(context.getResources().openRawResource(R.drawable.noreceipt).readAllBytes(),
				Files.readAllBytes(new File(Util.getLocalFilename(context, base + ".JPG")).toPath()));
		// density 1: a 50 px high thumbnail
		assertArrayEquals(context.getResources().openRawResource(R.drawable.noreceiptthumb_s).readAllBytes(),
				Files.readAllBytes(new File(Util.getLocalFilename(context, png)).toPath()));
		// A no-receipt record is stored as out-of-pocket.
		assertTrue(Util.readDataFromFile(context, base).oop);
	}

	@Test
	public void sixtyReceiptsStopTheCameraAndTheNoReceiptEntry() throws Exception {
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		for (int i = 0; i < 60; i++) {
			// %02d gives 60 bases ending 00 to 59, each with a .DAT and an empty .png thumbnail.
			String base = String.format("202401010000%02d", i);
			Util.writeData(context, base, "", true, false);
			new File(Util.getLocalFilename(context, base + ".png")).createNewFile();
		}
		ReceiptActivity activity = start();
		String tooMany = activity.getString(R.string.dialog_too_many_receipts);

		activity.findViewById(R.id.take_picture).performClick();
		assertEquals(tooMany, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The cap is checked before the camera hint, so camera_hint stays unset.
		assertTrue(sp.getBoolean("camera_hint", true));

		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		activity.launchManualReceiptMenu(null);
		activity.popup.findViewById(R.id.add_no_receipt_button).performClick();
		assertEquals(tooMany, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Sleeps and idles in case the refused add queued any work, then confirms there are still
		// exactly 60 .DAT files.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(60, activity.getFilesDir().list((dir, name) -> name.endsWith(".DAT")).length);
	}
}
