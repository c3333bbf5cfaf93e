/*
 * Robolectric tests of the settings screen against a real ExpensesServer on the loopback, whose
 * data lives in a temporary folder made for each test. The static helpers startServer, outboxCode
 * and confirmDevice are also called by other tests: they start the server, read the one-time codes
 * it appends to outbox.txt, and bring a device to the confirmed state. enterEmail and answer drive
 * the email preference's dialog, then block on the activity's authentication thread so that
 * assertions see the final dialog and the stored preferences.
 */
package com.dordator.expenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import expenses.server.ExpensesServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/**
	 * JUnit makes a new folder for each test and removes it afterwards; as the server's data
	 * folder it has no accounts folder yet, so the server seeds one from
	 * stubs/server/accounts.example.
	 */
	@Rule
	public TemporaryFolder data = new TemporaryFolder();

	/**
	 * These are the default preferences the activities write to, and they are read after each step
	 * to see what authentication stored.
	 */
	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/** Starts the server stand-in on a free port and points the app's "server" setting at it; stop it with stop(0). */
	static HttpServer startServer(Context context, File dataDir) throws IOException {
		// Port 0 lets the server take any free loopback port, so runs don't collide over a fixed
		// one; the real port is read back from the server's address.
		HttpServer server = ExpensesServer.start(0, dataDir);
		// The app's later requests are expected to go to the address in this preference, so it is
		// set before any activity is built.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("server", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
		return server;
	}

	/** The last one-time code the stand-in sent to email, from DATADIR/outbox.txt. */
	static String outboxCode(File dataDir, String email) throws IOException {
		// code stays null when no line names the address, and the last matching line wins, so the
		// newest code is returned.
		String code = null;
		// The server writes lines as "<stamp> to=<email> code=<digits>"; a missing outbox.txt
		// makes readAllLines throw.
		for (String line : Files.readAllLines(new File(dataDir, "outbox.txt").toPath()))
			if (line.contains(" to=" + email + " "))
				code = line.substring(line.indexOf("code=") + 5);
		return code;
	}

	/** email authenticated on this device with the code the stand-in sent, as Settings leaves it. */
	static void confirmDevice(Context context, File dataDir, String email) throws IOException {
		// On an address that already has an account the first call returns 2, after the server
		// wrote a code for this device to the outbox; a new address would get 5 and fail this
		// assertion.
		assertEquals(2, Util.startAuthentication(context, email, ""));
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putString("authenticationkey", outboxCode(dataDir, email)).commit();
		// With the code stored under authenticationkey, the second call is expected to return 0,
		// the server's OK once the code matched and the device became confirmed.
		assertEquals(0, Util.startAuthentication(context, email, ""));
		// Calls made after this carry the address, and the server accepts them only because the
		// device is now confirmed.
		sp.edit().putString("email", email).commit();
	}

	/** Enters address in the email preference's dialog and waits for the authentication to answer. */
	private AlertDialog enterEmail(SettingsActivity settings, String address) throws InterruptedException {
		EditTextPreference email = (EditTextPreference) settings.findPreference("email");
		ListView list = settings.getListView();
		// The row is found by identity and clicked, which opens the preference's edit dialog; that
		// dialog has to be open before getEditText and getDialog are used below.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) == email)
				shadowOf(list).performItemClick(i);
		email.getEditText().setText(address);
		((AlertDialog) email.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return answer(settings);
	}

	/** Waits for the authentication thread (and its one retry) and returns the dialog the answer shows. */
	private AlertDialog answer(SettingsActivity settings) throws InterruptedException {
		// Runs the main-thread work queued by the click before authThread is read.
		shadowOf(Looper.getMainLooper()).idle();
		// t starts null, so the loop is skipped when authThread is null; otherwise it joins the
		// current thread, lets the main looper handle its results, and goes round again only if
		// that replaced authThread. Example: thread A ends and posts a retry as thread B; t is A
		// and authThread is B, so B is joined; then both are B and the loop ends.
		for (Thread t = null; t != settings.authThread; ) {
			t = settings.authThread;
			t.join();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Every step above has finished by now, so the latest alert dialog is the answer.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void authenticatesNewAndKnownAddressesAndRefusesMalformedAndDisabled() throws Exception {
		HttpServer server = startServer(RuntimeEnvironment.getApplication(), data.getRoot());
		try {
			SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
			// a new address opens a trial account (no Firebase here: the token is empty)
			AlertDialog dialog = enterEmail(settings, "erin@new.example");
			// The server answers a new address with TRIAL, opening a free account whose sku is
			// TRIAL.
			assertEquals(settings.getString(R.string.dialog_standard_integration), message(dialog));
			assertEquals("erin@new.example", sp.getString("email", null));
			assertEquals("TRIAL", sp.getString("sku", null));

			// a known address on this new device needs the code the server sent to it
			dialog = enterEmail(settings, "bob@mail.example");
			assertEquals(settings.getString(R.string.dialog_authentication), message(dialog));
			// The neutral button opens the code dialog, which can be fetched only after the main
			// looper idles.
			dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog codeDialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) codeDialog.findViewById(R.id.authcode_edit)).setText(outboxCode(data.getRoot(), "bob@mail.example"));
			// In the code dialog the negative button sends the code, and this starts another
			// authentication thread that answer waits for.
			codeDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			dialog = answer(settings);
			assertEquals(settings.getString(R.string.dialog_individual), message(dialog));
			assertEquals("bob@mail.example", sp.getString("email", null));
			assertEquals("individual", sp.getString("accounttype", null));

			// a malformed address is refused and the stored one stays
			dialog = enterEmail(settings, "bob at mail");
			// The server's pattern rejects an address without @, and the stored email stays bob's.
			assertEquals(settings.getString(R.string.invalid_auth), message(dialog));
			assertEquals("bob@mail.example", sp.getString("email", null));

			// a disabled corporate account is refused: the address goes and the corporate question comes
			dialog = enterEmail(settings, "dan@oldco.example");
			assertEquals(settings.getString(R.string.dialog_corp_account), message(dialog));
			// A disabled account leaves the email preference as an empty string, not null.
			assertEquals("", sp.getString("email", null));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void homeCurrencyEntryOpensTheCurrencyList() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListView list = settings.getListView();
		int position = 0;
		// The homecurrency row is found by its preference key, not by a fixed position.
		while (!"homecurrency".equals(((Preference) list.getItemAtPosition(position)).getKey()))
			position++;
		shadowOf(list).performItemClick(position);

		// The click only records the intent it started, so the currency screen is built from that
		// intent here.
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(HomeCurrencyActivity.class.getName(), intent.getComponent().getClassName());
		HomeCurrencyActivity currencies = Robolectric.buildActivity(HomeCurrencyActivity.class, intent).setup().get();
		ListView currencyList = currencies.getListView();
		// Items are strings that begin with a currency code and a dash; picking CHF stores just
		// the code and finishes the list.
		for (int i = 0; i < currencyList.getCount(); i++)
			if (((String) currencyList.getItemAtPosition(i)).startsWith("CHF-"))
				shadowOf(currencyList).performItemClick(i);
		assertEquals("CHF", sp.getString("homecurrency", null));
		assertTrue(currencies.isFinishing());
	}

	@Test
	public void customizationWizardOpensTheServerPageInBrowser() {
		// The email is stored before the activity is built because the page URL checked below
		// carries it.
		sp.edit().putString("email", "bob@mail.example").commit();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.launchCustomizationWizard(null);
		Dialog popup = ShadowDialog.getLatestDialog();
		// The popup's button sets accountid to API@Xero and starts the browser activity.
		popup.findViewById(R.id.xero_button).performClick();

		// The @ in the address reaches the query percent-encoded as %40.
		String page = Util.getServer() + "/user/authenticate_mobile.php?specialkey=YOUR_SPECIAL_KEY&email=bob%40mail.example&setspecial=xero";
		assertEquals("API@Xero", sp.getString("accountid", null));
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(Browser.class.getName(), intent.getComponent().getClassName());
		Browser browser = Robolectric.buildActivity(Browser.class, intent).setup().get();
		// The WebView is the first child of the content frame.
		WebView web = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(page, shadowOf(web).getLastLoadedUrl());

		// An API account comes back with 1, and Settings shows the API notice
		browser.onBackPressed();
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(browser).getResultCode());
		// receiveResult hands the browser's result code to Settings under the intent Settings
		// started.
		shadowOf(settings).receiveResult(intent, shadowOf(browser).getResultCode(), null);
		assertEquals(settings.getString(R.string.dialog_api_authentication),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
