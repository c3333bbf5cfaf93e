package com.dordator.expenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import expenses.server.ExpensesServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Util's server calls against the server stand-in (stubs/server), started in-process with its example accounts.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {

	@Rule
	public TemporaryFolder data = new TemporaryFolder();

	private HttpServer server;
	private Activity activity;
	private SharedPreferences prefs;

	/** Starts the server stand-in on a free port and points the app's "server" setting at it; stop it with stop(0). */
	static HttpServer startServer(Context context, File dataDir) throws IOException {
		HttpServer server = ExpensesServer.start(0, dataDir);
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("server", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
		return server;
	}

	/** The last one-time code the stand-in sent to email, from DATADIR/outbox.txt. */
	static String outboxCode(File dataDir, String email) throws IOException {
		String code = null;
		for (String line : Files.readAllLines(new File(dataDir, "outbox.txt").toPath()))
			if (line.contains(" to=" + email + " "))
				code = line.substring(line.indexOf("code=") + 5);
		return code;
	}

	@Before
	public void setUp() throws IOException {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		server = startServer(activity, data.getRoot());
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void newAddressGetsTrialAccount() {
		assertEquals(5, Util.startAuthentication(activity, "erin@new.example", ""));
		assertEquals("free", prefs.getString("accounttype", ""));
		assertEquals("TRIAL", prefs.getString("sku", ""));
		assertEquals("3", prefs.getString("trials", ""));
		assertFalse(prefs.getBoolean("hasCustomFields", true));
		// the account exists now and this device is known
		assertEquals(0, Util.startAuthentication(activity, "erin@new.example", ""));
	}

	@Test
	public void newDeviceIsConfirmedWithCodeFromOutbox() throws IOException {
		assertEquals(2, Util.startAuthentication(activity, "ann@acme.example", ""));
		prefs.edit().putString("authenticationkey", outboxCode(data.getRoot(), "ann@acme.example")).commit();
		assertEquals(0, Util.startAuthentication(activity, "ann@acme.example", ""));
		assertEquals("corporate", prefs.getString("accounttype", ""));
		assertEquals("WEB@expenses.acme.example", prefs.getString("accountid", ""));
		assertEquals("expenses.acme.example", prefs.getString("systemname", ""));
		assertEquals("Acme Ltd", prefs.getString("corporateaccountname", ""));
		assertTrue(prefs.getBoolean("hasCustomFields", false));
		assertFalse(prefs.contains("authenticationkey"));

		prefs.edit().putString("email", "ann@acme.example").commit();
		Util.getCustomFieldData(activity, "project", "uidata.xml");
		String uidata = new String(Files.readAllBytes(new File(activity.getFilesDir(), "uidata.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(uidata.contains("<option key=\"P100\""));
	}

	@Test
	public void malformedAndDisabledAddressesAreRefused() {
		assertEquals(7, Util.startAuthentication(activity, "not-an-address", ""));
		assertEquals(1, Util.startAuthentication(activity, "dan@oldco.example", ""));
	}

	@Test
	public void paymentTakesReportsUntilTrialExpires() throws Throwable {
		assertEquals(2, Util.startAuthentication(activity, "carol@mail.example", ""));
		prefs.edit().putString("authenticationkey", outboxCode(data.getRoot(), "carol@mail.example"))
				.putString("email", "carol@mail.example").commit();
		assertEquals(0, Util.startAuthentication(activity, "carol@mail.example", ""));
		assertEquals("1", prefs.getString("trials", ""));

		Util.sendPayment(activity, 3);
		assertEquals("0", prefs.getString("trials", ""));
		assertThrows(TrialExpiredException.class, () -> Util.sendPayment(activity, 3));
	}

	@Test
	public void uploadedReportIsListedInHistory() throws Throwable {
		assertEquals(5, Util.startAuthentication(activity, "erin@new.example", ""));
		prefs.edit().putString("email", "erin@new.example").commit();
		String base = Util.getLocalFilename(activity, "20240115103045");
		Files.write(new File(base + ".JPG").toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
		Files.write(new File(base + ".DAT").toPath(), "record".getBytes(StandardCharsets.UTF_8));

		ProgressDialog progress = new ProgressDialog(activity);
		Util.sendReceipts(activity, progress, new String[] { "20240115103045.png" });
		assertEquals(2, progress.getProgress());

		Util.getHistory(activity);
		String[] history = prefs.getString("reporthistory", "").split("\n");
		assertEquals(2, history.length);
		// report ids become preference keys, which ReceiptActivity cuts with substring(0, 3)
		assertTrue(history[0].length() >= 3);
		assertTrue(history[1], history[1].endsWith(", 1 receipt"));

		// an address whose account never confirmed this device
		prefs.edit().putString("email", "bob@mail.example").commit();
		assertThrows(AuthenticationFailedException.class, () -> Util.getHistory(activity));
	}
}
