package com.dordator.expenses;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class Util {

	private static final String TAG = "Expenses";

	// Debug log; the text carries its own "\n"
	public static void writeLog(String text) {
		Log.d(TAG, text == null ? "null" : text.trim());
	}

	// The screens keep a frame for a banner; no banner is served into it
	public static void reloadBanner(Activity activity, String screen) {
		writeLog("reloadBanner " + screen + "\n");
	}

	// Server calls
	// The protocol is written at the top of stubs/server/src/expenses/server/ExpensesServer.java, the server's stand-in.
	// Every answer's first line is a status word (ERROR adds a text), then key=value lines.

	// The real host; the preference "server" points the app at another one
	static final String DEFAULT_SERVER = "https://www.receiptkeeper.example";
	private static Context serverContext;

	// getServer() takes no Context, so the calls that have one leave the application context here
	static void keepContext(Context context) {
		serverContext = context.getApplicationContext();
	}

	// Base URL with no trailing "/"
	public static String getServer() {
		String server = DEFAULT_SERVER;
		if (serverContext != null)
			server = PreferenceManager.getDefaultSharedPreferences(serverContext).getString("server", DEFAULT_SERVER);
		while (server.endsWith("/"))
			server = server.substring(0, server.length() - 1);
		return server;
	}

	// Codes: 0 authenticated, 1 not allowed, 2 code needed, 3 network error, 5 new trial account, 7 invalid address
	public static int startAuthentication(Context context, String email, String pushToken) {
		keepContext(context);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String query = "email=" + encode(email) + "&device=" + encode(deviceId(context)) + "&token=" + encode(pushToken);
		String code = sp.getString("authenticationkey", "");
		if (code.length() > 0)
			query = query + "&code=" + encode(code.trim());
		String[] answer;
		try {
			answer = serverCall("/mobile/authenticate.php", query, null);
		}
		catch (IOException e) {
			writeLog("startAuthentication: " + e + "\n");
			return 3;
		}
		String status = status(answer);
		if (status.equals("OK") || status.equals("TRIAL")) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("accounttype", value(answer, "accounttype"));
			editor.putString("accountid", value(answer, "accountid"));
			editor.putString("systemname", value(answer, "systemname"));
			editor.putString("corporateaccountname", value(answer, "corporateaccountname"));
			editor.putString("sku", value(answer, "sku"));
			editor.putString("trials", value(answer, "trials"));
			editor.putBoolean("hasCustomFields", value(answer, "hasCustomFields").equals("true"));
			// the one-time code is used up
			editor.remove("authenticationkey");
			editor.commit();
			return status.equals("OK") ? 0 : 5;
		}
		if (status.equals("CODE"))
			return 2;
		if (status.equals("DISABLED"))
			return 1;
		if (status.equals("INVALID"))
			return 7;
		writeLog("startAuthentication: answer " + answer[0] + "\n");
		// any other code: the caller tries once more
		return 4;
	}

	// Writes "reporthistory" = "id\ntitle\nid\ntitle..."
	public static void getHistory(Activity activity) throws AuthenticationFailedException, HistoryDeactivatedException, IOException {
		keepContext(activity);
		String[] answer = serverCall("/mobile/history.php", accountQuery(activity), null);
		String status = status(answer);
		if (status.equals("DENIED") || status.equals("DISABLED"))
			throw new AuthenticationFailedException(status);
		if (status.equals("DEACTIVATED"))
			throw new HistoryDeactivatedException();
		if (!status.equals("OK"))
			throw new IOException("history: " + answer[0]);
		StringBuilder history = new StringBuilder();
		for (int i = 1; i < answer.length; i++) {
			int eq = answer[i].indexOf('=');
			if (eq > 0)
				history.append(answer[i].substring(0, eq)).append('\n').append(answer[i].substring(eq + 1)).append('\n');
		}
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
		editor.putString("reporthistory", history.toString());
		editor.commit();
	}

	// Reports a paid purchase; "" on success, the error text otherwise
	public static String updateServer(Activity activity, String sku) {
		keepContext(activity);
		try {
			String[] answer = serverCall("/mobile/purchase.php", accountQuery(activity) + "&sku=" + encode(sku), null);
			if (status(answer).equals("OK"))
				return "";
			return answer[0];
		}
		catch (IOException e) {
			return "Network error " + e.getMessage();
		}
	}

	// Pays for one report of receiptCount receipts; "trials" keeps the reports left
	public static void sendPayment(Context context, int receiptCount) throws AuthenticationFailedException,
			CorpAccountDisabledFailedException, TrialExpiredException, IndividualExpiredException, IOException {
		keepContext(context);
		String[] answer = serverCall("/mobile/payment.php", accountQuery(context) + "&receipts=" + receiptCount, null);
		String status = status(answer);
		if (status.equals("TRIAL_EXPIRED"))
			throw new TrialExpiredException();
		if (status.equals("INDIVIDUAL_EXPIRED"))
			throw new IndividualExpiredException();
		checkAccount(answer);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString("trials", value(answer, "trials"));
		editor.commit();
	}

	// Uploads the .JPG, .DAT and custom-field .ABI of each receipt ("<base>.png") as one report
	public static void sendReceipts(Context context, ProgressDialog progressDialog, String[] pngNames)
			throws AuthenticationFailedException, CorpAccountDisabledFailedException, UploadFailedException, IOException {
		keepContext(context);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String account = accountQuery(context);
		String fields = "&receipts=" + pngNames.length + "&homecurrency=" + encode(sp.getString("homecurrency", ""))
				+ "&privacyLevel=" + encode(sp.getString("privacyLevel", "")) + "&consentDate=" + encode(sp.getString("consentDate", ""));
		if (sp.getBoolean("MultiActivity", false))
			fields = fields + "&costcenter=" + encode(sp.getString("costcenter", "")) + "&costcenter_label=" + encode(sp.getString("costcenter_label", ""));
		if (sp.getBoolean("ForwardExpenses", false))
			fields = fields + "&forward=" + encode(sp.getString("email2", ""));
		String[] answer = serverCall("/mobile/report_new.php", account + fields, null);
		checkUpload(answer);
		String report = "&report=" + encode(value(answer, "report"));

		ArrayList<File> files = new ArrayList<File>();
		for (String name : pngNames) {
			String base = getLocalFilename(context, name.substring(0, name.length() - 4));
			files.add(new File(base + ".JPG"));
			files.add(new File(base + ".DAT"));
			if (new File(base + ".ABI").exists())
				files.add(new File(base + ".ABI"));
		}
		progressDialog.setMax(files.size());
		for (int i = 0; i < files.size(); i++) {
			File file = files.get(i);
			checkUpload(serverCall("/mobile/upload.php", account + report + "&name=" + encode(file.getName()), file));
			progressDialog.setProgress(i + 1);
		}
		checkUpload(serverCall("/mobile/report_done.php", account + report, null));
	}

	// Downloads the option lists into getFilesDir()/file; runs on a worker thread
	public static void getCustomFieldData(Activity activity, String tag, String file) {
		keepContext(activity);
		try {
			download(activity, file, "&tag=" + encode(tag));
		}
		catch (Exception e) {
			writeLog("getCustomFieldData: " + e + "\n");
		}
	}

	// Called on the UI thread when "hasCustomFields": uidef.xml is fetched on a thread of its own
	public static void parseCustomFieldUIDef(final Activity activity, String s) {
		keepContext(activity);
		new Thread(new Runnable() {
			public void run() {
				try {
					download(activity, "uidef.xml", "");
				}
				catch (Exception e) {
					writeLog("parseCustomFieldUIDef: " + e + "\n");
				}
				// local part: uidef.xml -> cf#<field>#... prefs (Util's local custom-field method)
			}
		}).start();
	}

	private static void checkAccount(String[] answer) throws AuthenticationFailedException, CorpAccountDisabledFailedException, IOException {
		String status = status(answer);
		if (status.equals("DENIED"))
			throw new AuthenticationFailedException(status);
		if (status.equals("DISABLED"))
			throw new CorpAccountDisabledFailedException(status);
		if (!status.equals("OK"))
			throw new IOException("server: " + answer[0]);
	}

	private static void checkUpload(String[] answer) throws AuthenticationFailedException, CorpAccountDisabledFailedException,
			UploadFailedException, IOException {
		if (status(answer).equals("ERROR"))
			throw new UploadFailedException(answer[0]);
		checkAccount(answer);
	}

	// The installation's id, which the server confirms once per account with a one-time code
	private static String deviceId(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String id = sp.getString("deviceid", "");
		if (id.length() == 0) {
			id = UUID.randomUUID().toString();
			sp.edit().putString("deviceid", id).commit();
		}
		return id;
	}

	private static String accountQuery(Context context) {
		return "email=" + encode(PreferenceManager.getDefaultSharedPreferences(context).getString("email", ""))
				+ "&device=" + encode(deviceId(context));
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		}
		catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private static String status(String[] answer) {
		String first = answer[0].trim();
		int space = first.indexOf(' ');
		return space < 0 ? first : first.substring(0, space);
	}

	private static String value(String[] answer, String key) {
		for (int i = 1; i < answer.length; i++)
			if (answer[i].startsWith(key + "="))
				return answer[i].substring(key.length() + 1);
		return "";
	}

	private static HttpClient newHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 20000);
		HttpConnectionParams.setSoTimeout(params, 60000);
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", new EasySSLSocketFactory(), 443));
		return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
	}

	private static HttpResponse execute(HttpClient client, String page, String query, File body) throws IOException {
		String url = getServer() + page + "?" + query;
		HttpUriRequest request;
		if (body == null) {
			request = new HttpGet(url);
		}
		else {
			HttpPost post = new HttpPost(url);
			post.setEntity(new FileEntity(body, "application/octet-stream"));
			request = post;
		}
		HttpResponse response = client.execute(request);
		if (response.getStatusLine().getStatusCode() != 200)
			throw new IOException(page + ": HTTP " + response.getStatusLine().getStatusCode());
		return response;
	}

	// One call; body, when given, is sent as a POST
	private static String[] serverCall(String page, String query, File body) throws IOException {
		HttpClient client = newHttpClient();
		try {
			String text = EntityUtils.toString(execute(client, page, query, body).getEntity(), "UTF-8");
			return text.split("\n");
		}
		finally {
			client.getConnectionManager().shutdown();
		}
	}

	// Replaces getFilesDir()/file only when the whole file arrived
	private static void download(Context context, String file, String extra) throws IOException {
		HttpClient client = newHttpClient();
		try {
			HttpResponse response = execute(client, "/mobile/customfields.php", accountQuery(context) + "&file=" + encode(file) + extra, null);
			File tmp = new File(context.getFilesDir(), file + ".tmp");
			FileOutputStream out = new FileOutputStream(tmp);
			try {
				response.getEntity().writeTo(out);
			}
			finally {
				out.close();
			}
			if (!tmp.renameTo(new File(context.getFilesDir(), file)))
				throw new IOException("cannot replace " + file);
		}
		finally {
			client.getConnectionManager().shutdown();
		}
	}

	// TEMP until util lands
	public static String getLocalFilename(Context context, String name) {
		return context.getFilesDir().getAbsolutePath() + File.separator + name;
	}

	// Push token
	private static String registerToken = "";

	public static void setRegisterToken(String token) {
		registerToken = token;
	}

	/**
	 * Asks Firebase for the push token; the answer goes to activity.onComplete, which starts the
	 * authentication. Without a Firebase configuration (FirebaseApp not initialised) the same callback
	 * gets a failed task, so authentication runs with an empty token.
	 */
	public static void registerPushNotification(SettingsActivity activity) {
		try {
			// FirebaseInitProvider is not merged into this manifest: initialise from the google-services values, if any
			FirebaseApp.initializeApp(activity.getApplicationContext());
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(activity);
		} catch (IllegalStateException e) {
			activity.onComplete(Tasks.forException(e));
		}
	}

	// TEMP: stand-ins until branch util lands on main; delete then
	public static void showToast(android.content.Context c, int res) { android.widget.Toast.makeText(c, res, android.widget.Toast.LENGTH_SHORT).show(); }
	public static boolean isHardwareKeyboardAvailable(android.content.Context c) { return false; }
	public static boolean isBB10() { return false; }
	// TEMP end
}
