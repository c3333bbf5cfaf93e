package com.dordator.expenses;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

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

	// TEMP: stand-ins until branches util and server land on main; delete then
	public static void showToast(android.content.Context c, int res) { android.widget.Toast.makeText(c, res, android.widget.Toast.LENGTH_SHORT).show(); }
	public static boolean isHardwareKeyboardAvailable(android.content.Context c) { return false; }
	public static boolean isBB10() { return false; }
	public static String getServer() { return "http://127.0.0.1:1"; }
	public static int startAuthentication(android.content.Context c, String email, String token) { return 3; }
	public static void getHistory(Activity a) throws AuthenticationFailedException, HistoryDeactivatedException, java.io.IOException { throw new java.io.IOException(); }
	public static String updateServer(Activity a, String sku) { return "TEMP"; }
	public static String getLocalFilename(android.content.Context c, String name) { return c.getFilesDir() + "/" + name; }
	// TEMP end
}
