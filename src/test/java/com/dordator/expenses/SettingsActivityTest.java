package com.dordator.expenses;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Test
	public void homeCurrencyEntryOpensTheCurrencyList() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListView list = settings.getListView();
		int position = 0;
		while (!"homecurrency".equals(((Preference) list.getItemAtPosition(position)).getKey()))
			position++;
		shadowOf(list).performItemClick(position);

		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(HomeCurrencyActivity.class.getName(), intent.getComponent().getClassName());
		HomeCurrencyActivity currencies = Robolectric.buildActivity(HomeCurrencyActivity.class, intent).setup().get();
		ListView currencyList = currencies.getListView();
		for (int i = 0; i < currencyList.getCount(); i++)
			if (((String) currencyList.getItemAtPosition(i)).startsWith("CHF-"))
				shadowOf(currencyList).performItemClick(i);
		assertEquals("CHF", sp.getString("homecurrency", null));
	}

	@Test
	public void customizationWizardOpensTheServerPageInBrowser() {
		sp.edit().putString("email", "bob@mail.example").commit();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.launchCustomizationWizard(null);
		Dialog popup = ShadowDialog.getLatestDialog();
		popup.findViewById(R.id.xero_button).performClick();

		String page = Util.getServer() + "/user/authenticate_mobile.php?specialkey=YOUR_SPECIAL_KEY&email=bob@mail.example&setspecial=xero";
		assertEquals("API@Xero", sp.getString("accountid", null));
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(Browser.class.getName(), intent.getComponent().getClassName());
		Browser browser = Robolectric.buildActivity(Browser.class, intent).setup().get();
		WebView web = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(page, shadowOf(web).getLastLoadedUrl());

		// An API account comes back with 1, and Settings shows the API notice
		browser.onBackPressed();
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(browser).getResultCode());
		shadowOf(settings).receiveResult(intent, shadowOf(browser).getResultCode(), null);
		assertEquals(settings.getString(R.string.dialog_api_authentication),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
