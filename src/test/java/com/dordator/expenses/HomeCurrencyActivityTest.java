package com.dordator.expenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class HomeCurrencyActivityTest {

	@Test
	public void listsTheCurrenciesAndStoresTheChosenCode() {
		Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("homecurrency", "EUR").commit();
		HomeCurrencyActivity activity = Robolectric.buildActivity(HomeCurrencyActivity.class).setup().get();

		ListView list = activity.getListView();
		assertTrue(list.getCount() > 100);
		int chf = -1;
		for (int i = 0; i < list.getCount(); i++)
			if (((String) list.getItemAtPosition(i)).startsWith("CHF-"))
				chf = i;
		Shadows.shadowOf(list).performItemClick(chf);

		assertEquals("CHF", PreferenceManager.getDefaultSharedPreferences(context).getString("homecurrency", null));
		assertTrue(activity.isFinishing());
	}
}
