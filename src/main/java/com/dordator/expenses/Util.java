package com.dordator.expenses;

import android.app.Activity;
import android.util.Log;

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
}
