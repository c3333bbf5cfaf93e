package com.dordator.expenses;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page in the "url" preference: the agreement, or the server's setup or customization page
 * ("browsermode"). Back closes it. Coming back from setup or customization for an API@ account the result
 * is 1, which makes SettingsActivity show the API notice; every other visit ends with RESULT_OK.
 */
public class Browser extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open in this view, not in another browser
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		webView.loadUrl(sp.getString("url", ""));
	}

	@Override
	public void onBackPressed() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String mode = sp.getString("browsermode", "");
		if ((mode.equals("setup") || mode.equals("customization")) && sp.getString("accountid", "").startsWith("API@")) {
			setResult(RESULT_FIRST_USER);
		}
		else {
			setResult(RESULT_OK);
		}
		finish();
	}
}
