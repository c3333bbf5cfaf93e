/*
 * Drives the frequent-notes screen through its add dialog, a row's delete button and a row tap.
 * After each step it checks the newline-joined list kept under the "frequententries" preference,
 * and at the end it checks the result handed back to the caller.
 */
package com.dordator.expenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NotesActivityTest {

	/**
	 * Opens the add dialog, fills in the name and the code, and confirms. It then idles the main
	 * looper so the save and list refresh queued by the confirm have run before the caller
	 * asserts.
	 */
	private void addNote(NotesActivity activity, String text, String code) {
		activity.findViewById(R.id.notes_add_button).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.notes_name)).setText(text);
		((EditText) dialog.findViewById(R.id.notes_label)).setText(code);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void addsDeletesAndPicksFrequentNotes() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// The tip flag is set before launch, so the screen starts as it would after an earlier
		// visit.
		sp.edit().putBoolean("ShownNotesTip", true).commit();
		NotesActivity activity = Robolectric.buildActivity(NotesActivity.class).setup().get();

		addNote(activity, "Taxi", "T1");
		addNote(activity, "Lunch \"team\"", "");
		// A note with a code is stored as two lines and a codeless note as one, each line ending
		// in a newline. The double quotes typed into the second name are dropped from the stored
		// text.
		assertEquals("Taxi\nT1\nLunch team\n", sp.getString("frequententries", null));

		ListView list = activity.findViewById(R.id.notes_list);
		list.getChildAt(0).findViewById(R.id.notes_delete_button).performClick();
		// Deleting row 0 removes both of the first note's lines, leaving only the codeless entry.
		assertEquals("Lunch team\n", sp.getString("frequententries", null));

		// Idling again lets the list rebuilt after the delete lay out its rows before row 0 is
		// tapped.
		shadowOf(Looper.getMainLooper()).idle();
		list.getChildAt(0).performClick();
		// A row tap finishes the screen with RESULT_OK and returns the note's name under
		// notes_string.
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("Lunch team", shadowOf(activity).getResultIntent().getStringExtra("notes_string"));
	}
}
