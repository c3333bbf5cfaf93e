package com.dordator.expenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J10, J13, J14, J15: the custom fields of the corporate account ann@acme.example on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CustomFieldsTest {

	@Rule
	public TemporaryFolder data = new TemporaryFolder();

	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
	HttpServer server;

	/** ann on this device, confirmed with the code the stand-in sent, as Settings leaves it. */
	@Before
	public void authenticateAnn() throws IOException {
		server = SettingsActivityTest.startServer(app, data.getRoot());
		SettingsActivityTest.confirmDevice(app, data.getRoot(), "ann@acme.example");
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** The receipt screen once it has fetched uidef.xml from the server, with no screen started yet. */
	ReceiptActivity openReceipts() throws InterruptedException {
		ReceiptActivity receipts = ReceiptScreenTest.start();
		ReceiptScreenTest.until(() -> new File(app.getFilesDir(), "uidef.xml").exists());
		// the permission requests of its start
		while (shadowOf(receipts).getNextStartedActivityForResult() != null)
			;
		return receipts;
	}

	/** Opens the add menu and clicks one of its buttons; returns the base name of the record it starts to save. */
	static String addRecord(ReceiptActivity receipts, int button) throws InterruptedException {
		File dir = receipts.getFilesDir();
		int before = dir.list((d, name) -> name.endsWith(".ABI")).length;
		receipts.launchManualReceiptMenu(null);
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		ReceiptScreenTest.until(() -> dir.list((d, name) -> name.endsWith(".ABI")).length > before);
		String[] names = dir.list((d, name) -> name.endsWith(".ABI"));
		Arrays.sort(names);
		return names[names.length - 1].substring(0, 14);
	}

	/** The screen the receipt screen started last, once it has started one. */
	static IntentForResult started(ReceiptActivity receipts, Class<?> screen) throws InterruptedException {
		ReceiptScreenTest.until(() -> shadowOf(receipts).peekNextStartedActivityForResult() != null);
		IntentForResult next = shadowOf(receipts).getNextStartedActivityForResult();
		assertEquals(screen.getName(), next.intent.getComponent().getClassName());
		return next;
	}

	/** Hands what the screen set as its result back to the receipt screen, as Android does when it finishes. */
	static void answer(ReceiptActivity receipts, IntentForResult request, Activity screen) {
		assertTrue(screen.isFinishing());
		shadowOf(receipts).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static HashMap<String, String> xml(Context context, String base) {
		HashMap<String, String> values = new HashMap<String, String>();
		Util.readXMLData(context, base, values);
		return values;
	}

	// J10: the add menu lists the account's user interfaces; "Mileage" saves a "no receipt" record of
	// that ui, "Receipt with project" opens the camera for the "standard" ui
	@Test
	public void customMenuEntriesSetTheUiAndSaveOrCapture() throws Exception {
		ReceiptActivity receipts = openReceipts();
		receipts.launchManualReceiptMenu(null);
		Dialog menu = ShadowDialog.getLatestDialog();
		assertEquals("Receipt with project", ((Button) menu.findViewById(R.id.custom1_button)).getText().toString());
		assertEquals("Mileage", ((Button) menu.findViewById(R.id.custom2_button)).getText().toString());
		assertEquals(View.GONE, menu.findViewById(R.id.custom3_button).getVisibility());
		menu.dismiss();

		String base = addRecord(receipts, R.id.custom2_button);
		started(receipts, PopUpActivity.class);
		assertEquals("mileage", xml(receipts, base).get("uiname"));
		assertTrue(new File(receipts.getFilesDir(), base + ".JPG").exists());

		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		sp.edit().putBoolean("camera_hint", false).commit();
		receipts.launchManualReceiptMenu(null);
		ShadowDialog.getLatestDialog().findViewById(R.id.custom1_button).performClick();
		assertEquals("standard", sp.getString("uiname", ""));
		assertEquals(5, started(receipts, CameraActivity.class).requestCode);
	}

	// J13: a new "standard" record prompts for its popup fields: the project drop-down, then the popup
	// with the amount; the answers land in the row and the record's XML. Back in the forced drop-down
	// of the next record deletes that record.
	@Test
	public void newRecordPromptsForItsFieldsAndForcedCancelDeletesIt() throws Exception {
		ReceiptActivity receipts = openReceipts();
		String base = addRecord(receipts, R.id.add_no_receipt_button);
		IntentForResult popup = started(receipts, PopUpActivity.class);
		IntentForResult dropdown = started(receipts, DropdownActivity.class);
		assertEquals(base, dropdown.intent.getStringExtra("filename"));
		assertEquals("true", dropdown.intent.getStringExtra("forceenter"));
		// the amount field has no tooltip
		assertEquals("", popup.intent.getStringExtra("tooltip"));

		DropdownActivity chooser = Robolectric.buildActivity(DropdownActivity.class, dropdown.intent).setup().get();
		ListView options = chooser.findViewById(R.id.listView);
		ReceiptScreenTest.until(() -> options.getCount() == 4);
		shadowOf(options).performItemClick(1);
		answer(receipts, dropdown, chooser);

		PopUpActivity form = Robolectric.buildActivity(PopUpActivity.class, popup.intent).setup().get();
		((EditText) form.findViewById(R.id.amount_text)).setText("12.50");
		form.findViewById(R.id.submit_button).performClick();
		answer(receipts, popup, form);

		ListView rows = receipts.findViewById(R.id.receipt_list);
		assertEquals("P200", ((TextView) rows.findViewWithTag("project_text")).getText().toString());
		assertEquals("12.50", ((TextView) rows.findViewWithTag("amount_text")).getText().toString());
		assertEquals("P200", xml(receipts, base).get("project"));
		assertEquals("12.50", xml(receipts, base).get("amount"));

		// the row's drop-down opens the chooser again; cancelling it there keeps the record
		rows.findViewWithTag("project_text").performClick();
		dropdown = started(receipts, DropdownActivity.class);
		assertEquals("standard", dropdown.intent.getStringExtra("uiname"));
		chooser = Robolectric.buildActivity(DropdownActivity.class, dropdown.intent).setup().get();
		chooser.findViewById(R.id.cancel_button).performClick();
		answer(receipts, dropdown, chooser);

		String second = addRecord(receipts, R.id.add_no_receipt_button);
		started(receipts, PopUpActivity.class);
		dropdown = started(receipts, DropdownActivity.class);
		chooser = Robolectric.buildActivity(DropdownActivity.class, dropdown.intent).setup().get();
		chooser.onBackPressed();
		answer(receipts, dropdown, chooser);
		assertFalse(new File(receipts.getFilesDir(), second + ".DAT").exists());
		assertFalse(new File(receipts.getFilesDir(), second + ".ABI").exists());
		assertTrue(new File(receipts.getFilesDir(), base + ".DAT").exists());
	}

	// J8 with custom fields: the drop-down answer for a picked PDF lands in its record, also when a
	// later PDF of the same pick cannot be read
	@Test
	@Config(shadows = { GalleryPdfImportTest.PdfEngine.class, GalleryPdfImportTest.PdfEngine.Page.class })
	public void pdfAnswerIsWrittenWhenALaterPdfOfThePickFails() throws Exception {
		ReceiptActivity receipts = openReceipts();
		GalleryPdfImportTest.Picked.dir = data.newFolder();
		Robolectric.setupContentProvider(GalleryPdfImportTest.Picked.class, "picked");
		receipts.launchManualReceiptMenu(null);
		ShadowDialog.getLatestDialog().findViewById(R.id.import_pdf_button).performClick();
		GalleryPdfImportTest.answer(receipts, shadowOf(receipts).getNextStartedActivityForResult(), GalleryPdfImportTest.twoPagePdf("trip.pdf"),
				GalleryPdfImportTest.file("broken.pdf", "no PDF".getBytes(StandardCharsets.US_ASCII)));
		ExpensesClientTest.dialogSaying(R.string.importpdf_import_error_message);

		started(receipts, PopUpActivity.class);
		IntentForResult dropdown = started(receipts, DropdownActivity.class);
		String base = dropdown.intent.getStringExtra("filename");
		DropdownActivity chooser = Robolectric.buildActivity(DropdownActivity.class, dropdown.intent).setup().get();
		ListView options = chooser.findViewById(R.id.listView);
		ReceiptScreenTest.until(() -> options.getCount() == 4);
		shadowOf(options).performItemClick(1);
		answer(receipts, dropdown, chooser);
		ReceiptScreenTest.until(() -> "P200".equals(xml(receipts, base).get("project")));
	}

	// J14: the chooser a row's drop-down opens: its tooltip once, the options the server sends, the
	// search box filter, and a pick of an option without a key returns its description
	@Test
	public void dropdownShowsTheServersOptionsFiltersAndReturnsThePick() throws Exception {
		Intent intent = new Intent(app, DropdownActivity.class).putExtra("tag", "project").putExtra("uiname", "standard")
				.putExtra("filename", "20240105103000").putExtra("fromMain", true).putExtra("searchbox", true)
				.putExtra("tooltip", "The projects come from your company's list.");
		DropdownActivity chooser = Robolectric.buildActivity(DropdownActivity.class, intent).setup().get();
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The projects come from your company's list.", shadowOf(tip).getMessage().toString());
		ExpensesClientTest.click(tip, AlertDialog.BUTTON_NEUTRAL);

		ListView options = chooser.findViewById(R.id.listView);
		ReceiptScreenTest.until(() -> options.getCount() == 4);
		((SearchView) chooser.findViewById(R.id.searchBox)).setQuery("oth", false);
		ReceiptScreenTest.until(() -> options.getCount() == 1);
		shadowOf(options).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		Intent result = shadowOf(chooser).getResultIntent();
		// the row's text, indent included
		assertEquals("   Other", result.getStringExtra("result"));
		assertEquals("project", result.getStringExtra("tag"));
		assertEquals("20240105103000", result.getStringExtra("filename"));

		Robolectric.buildActivity(DropdownActivity.class, intent).setup();
		assertEquals(tip, ShadowAlertDialog.getLatestAlertDialog());
	}

	// J15: the popup of the "mileage" ui: a field of each type, date and time pickers, submit; skip of
	// an optional popup and cancel of a forced one
	/** The last shown dialog of that type (other dialogs may be shown too). */
	static <T extends Dialog> T shown(Class<T> type) {
		T last = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (type.isInstance(dialog))
				last = type.cast(dialog);
		return last;
	}

	@Test
	public void popupShowsEachTypeAndSubmitsSkipsOrCancels() throws Exception {
		Files.copy(Paths.get("stubs/server/uidef.example.xml"), new File(app.getFilesDir(), "uidef.xml").toPath());
		sp.edit().putString("uiname", "mileage").commit();
		Intent intent = new Intent(app, PopUpActivity.class).putExtra("filename", "20240105103000").putExtra("forceenter", "true");
		PopUpActivity form = Robolectric.buildActivity(PopUpActivity.class, intent).setup().get();
		for (int id : new int[] { R.id.date1_layout, R.id.time1_layout, R.id.text_text, R.id.text2_text, R.id.amount_text, R.id.checkbox_box })
			assertEquals(View.VISIBLE, form.findViewById(id).getVisibility());
		for (int id : new int[] { R.id.date2_layout, R.id.amount2_text, R.id.skip_button })
			assertEquals(View.GONE, form.findViewById(id).getVisibility());

		form.findViewById(R.id.date_title).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog date = shown(DatePickerDialog.class);
		date.updateDate(2024, 2, 5);
		date.getButton(Dialog.BUTTON_POSITIVE).performClick();
		form.findViewById(R.id.time_title).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog time = shown(TimePickerDialog.class);
		time.updateTime(9, 5);
		time.getButton(Dialog.BUTTON_POSITIVE).performClick();
		((EditText) form.findViewById(R.id.text_text)).setText("Home - Hamburg");
		((EditText) form.findViewById(R.id.amount_text)).setText("287");
		((CheckBox) form.findViewById(R.id.checkbox_box)).setChecked(true);
		form.findViewById(R.id.submit_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		Intent result = shadowOf(form).getResultIntent();
		assertEquals("5-Mar 24", result.getStringExtra("date"));
		assertEquals("9:05", result.getStringExtra("time"));
		assertEquals("Home - Hamburg", result.getStringExtra("text"));
		assertEquals("287", result.getStringExtra("amount"));
		assertEquals("On", result.getStringExtra("checkbox"));
		assertEquals("20240105103000", result.getStringExtra("filename"));

		form = Robolectric.buildActivity(PopUpActivity.class, intent).setup().get();
		form.findViewById(R.id.cancel_button).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
		assertEquals("20240105103000", shadowOf(form).getResultIntent().getStringExtra("filename"));

		form = Robolectric.buildActivity(PopUpActivity.class, intent.putExtra("forceenter", "false")).setup().get();
		form.findViewById(R.id.skip_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		assertNull(shadowOf(form).getResultIntent());
	}
}
