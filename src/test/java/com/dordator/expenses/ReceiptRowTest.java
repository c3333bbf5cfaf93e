/*
 * Tests the per-row actions on a receipt written by ReceiptScreenTest.record. These are notes
 * saved on focus loss, a frequent note appended from NotesActivity, the out-of-pocket toggle,
 * opening the picture in ReviewActivity, and deleting the record. A second test buys the current
 * activity through PurchaseTest.buy and checks that capture and delete are both refused and the
 * files stay.
 */
package com.dordator.expenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J12 edits of a receipt row: notes, frequent notes, out-of-pocket, review, delete; and the purchased-activity gate. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptRowTest {

	/**
	 * Base name shared by both tests; record derives the record's .DAT, .JPG, .png and XML file
	 * names from it.
	 */
	static final String BASE = "20240102030405";

	Context context = RuntimeEnvironment.getApplication();
	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

	@Test
	public void editsNotesAndOutOfPocketReviewsAndDeletesAReceipt() throws Exception {
		// OutOfPocket makes the row's out-of-pocket control visible. The frequent-notes list holds
		// a single note with code T1, so row 0 of the notes screen is that note.
		sp.edit().putBoolean("OutOfPocket", true).putString("frequententries", "Taxi\nT1").putBoolean("ShownNotesTip", true).commit();
		ReceiptScreenTest.record(context, BASE, "Lunch");
		ReceiptActivity activity = ReceiptScreenTest.start();
		View row = activity.lv.getChildAt(0);

		// notes are saved when the field loses focus
		EditText notes = row.findViewById(R.id.receipt_notes);
		notes.requestFocus();
		notes.setText("Lunch with client");
		// Losing focus is what writes the field into the record's .DAT.
		notes.clearFocus();
		assertEquals("Lunch with client", Util.readDataFromFile(context, BASE).notestring);

		// a frequent note picked on the notes screen is appended: its code when it has one
		row.findViewById(R.id.notes_add_button).performClick();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		NotesActivity notesScreen = Robolectric.buildActivity(NotesActivity.class, request).setup().get();
		((ListView) notesScreen.findViewById(R.id.notes_list)).getChildAt(0).performClick();
		shadowOf(activity).receiveResult(request, shadowOf(notesScreen).getResultCode(), shadowOf(notesScreen).getResultIntent());
		// The code T1 is appended, not the name, and it follows the existing text with no
		// separator.
		assertEquals("Lunch with clientT1", notes.getText().toString());
		// Appending alone does not save; a further focus loss writes the combined text.
		notes.clearFocus();
		assertEquals("Lunch with clientT1", Util.readDataFromFile(context, BASE).notestring);

		View oop = row.findViewById(R.id.receipt_oop);
		assertEquals(View.VISIBLE, oop.getVisibility());
		oop.performClick();
		assertTrue(Util.readDataFromFile(context, BASE).oop);
		// Toggling out-of-pocket rewrites the record but keeps the saved notes.
		assertEquals("Lunch with clientT1", Util.readDataFromFile(context, BASE).notestring);

		// a tap on the thumbnail shows the .JPG
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (1,1) is enough to open the review screen; no up event is sent.
		row.findViewById(R.id.receipt_thumb).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		Intent review = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ReviewActivity.class.getName(), review.getComponent().getClassName());
		Activity reviewScreen = Robolectric.buildActivity(ReviewActivity.class, review).setup().get();
		ImageView image = (ImageView) ((ViewGroup) reviewScreen.findViewById(android.R.id.content)).getChildAt(0);
		// The review screen's first content child shows the 60 px wide JPG that record wrote.
		assertEquals(60, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		row.findViewById(R.id.delete_button).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.delete_receipt), shadowOf(confirm).getMessage().toString());
		// In this confirm dialog the negative button performs the delete.
		ExpensesClientTest.click(confirm, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(0, activity.mAdapter.getCurrentActivityCount());
		// Every file of the record is removed, which leaves the files directory empty.
		assertEquals(0, activity.getFilesDir().list().length);
	}

	@Test
	public void purchasedActivityRefusesCaptureAndDelete() throws Exception {
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ReceiptScreenTest.record(context, BASE, "");
		// buy marks the current activity as purchased before the screen opens.
		PurchaseTest.buy();
		ReceiptActivity activity = ReceiptScreenTest.start();

		activity.findViewById(R.id.take_picture).performClick();
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.dialog_already_purchased), shadowOf(refused).getMessage().toString());
		// camera_hint is still unset, so the purchase check comes before the hint.
		assertTrue(sp.getBoolean("camera_hint", true));
		refused.dismiss();

		activity.lv.getChildAt(0).findViewById(R.id.delete_button).performClick();
		assertEquals(activity.getString(R.string.dialog_already_purchased_activity_remove),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// After the refusal, the JPG, the DAT and the list row all remain.
		assertTrue(new File(Util.getLocalFilename(context, BASE + ".JPG")).exists());
		assertTrue(new File(Util.getLocalFilename(context, BASE + ".DAT")).exists());
		assertEquals(1, activity.mAdapter.getCurrentActivityCount());
	}
}
