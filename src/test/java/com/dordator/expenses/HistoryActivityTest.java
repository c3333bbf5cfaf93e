/*
 * Tests the report history screen against a local HTTP server that
 * SettingsActivityTest.startServer runs over a temporary data folder. The test authenticates an
 * address and uploads one receipt through Util.sendReceipts, so the server holds a report.
 * loadHistory then opens the screen, answers its first dialog with the negative button and drains
 * the main looper. AsyncTasks run inline during the test, and tearDown resets that override.
 */
package com.dordator.expenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

	@Rule
	public TemporaryFolder data = new TemporaryFolder();

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.reset();
	}

	/** Opens the history and answers yes to loading it; the download runs at once. */
	private HistoryActivity loadHistory() throws InterruptedException {
		// Counts the shown dialogs before setup, so that the wait below ends on the dialog the new
		// screen adds.
		int shown = ShadowDialog.getShownDialogs().size();
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		ReceiptScreenTest.until(() -> ShadowDialog.getShownDialogs().size() != shown);
		// The negative button starts the load, and with inline AsyncTasks the download has run by
		// the time the looper is idle.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return history;
	}

	@Test
	public void listsTheServersReportsAndShowsARefusal() throws Throwable {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		HttpServer server = SettingsActivityTest.startServer(RuntimeEnvironment.getApplication(), data.getRoot());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		try {
			// the server holds one report of erin's
			HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).get();
			// Registers the address with the server before it is stored as the current email.
			Util.startAuthentication(history, "erin@new.example", "");
			sp.edit().putString("email", "erin@new.example").commit();
			// A record is a .JPG file, here holding only the JPEG start and end markers, plus a
			// one-byte .DAT file under the same local base name.
			String base = Util.getLocalFilename(history, "20240115103045");
			Files.write(new File(base + ".JPG").toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
			Files.write(new File(base + ".DAT").toPath(), new byte[] { 1 });
			// Uploads the record, so that the server holds one report for the address.
			Util.sendReceipts(history, new ProgressDialog(history), new String[] { "20240115103045.png" });

			history = loadHistory();
			ListView list = history.findViewById(R.id.history_list);
			View row = list.getChildAt(0);
			assertTrue(((TextView) row.findViewById(R.id.report_text)).getText().toString().endsWith(", 1 receipt"));
			// The second row shows no check mark before any click.
			assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.report_checked).getVisibility());
			row.performClick();
			assertTrue(((CheckBox) row.findViewById(R.id.report_checked)).isChecked());
			// Clicking a row checks it and sets a boolean preference keyed by the first line of
			// "reporthistory".
			assertTrue(sp.getBoolean(sp.getString("reporthistory", "").split("\n")[0], false));

			// this device was never confirmed for bob's account
			sp.edit().putString("email", "bob@mail.example").commit();
			loadHistory();
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_download_failed),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			// After the refusal, the stored history is set to the empty string rather than
			// removed.
			assertEquals("", sp.getString("reporthistory", null));
		} finally {
			// Stopping the server in finally releases it even when an assertion fails.
			server.stop(0);
		}
	}
}
