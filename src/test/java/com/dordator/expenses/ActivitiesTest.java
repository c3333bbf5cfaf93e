/*
 * Drives the receipt screen under Robolectric with the MultiActivity preference on, checking that
 * activities can be added up to a limit, switched as tabs and deleted. The helpers click a view,
 * then idle the main looper so that posted work and dialogs exist before assertions read them. The
 * shadows declared on the class keep the framework TabHost, so the TabWidget holds real indicator
 * views that selectTab can click. The current activity is read back from the shared preferences:
 * costcenter_label holds its name and costcenter its number.
 */
package com.dordator.expenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowViewGroup;

/** J16: activities (cost centres) on the receipt screen with MultiActivity on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ActivitiesTest.FrameworkTabHost.class, ActivitiesTest.FrameworkTabSpec.class })
public class ActivitiesTest {

	/**
	 * Lets the framework's own TabHost run. Robolectric's ShadowTabHost keeps the tabs in a list of its own and puts no
	 * indicator view into the TabWidget, so TabWidget.getChildAt(i), which the receipt screen styles, is null under it.
	 */
	@Implements(TabHost.class)
	public static class FrameworkTabHost extends ShadowViewGroup {
	}

	/** The framework's own TabSpec, whose indicator and content the framework's addTab reads. */
	@Implements(TabHost.TabSpec.class)
	public static class FrameworkTabSpec {
	}

	// Default preferences of the test application; the test writes MultiActivity here before
	// starting the screen and reads the current activity from here.
	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	static String message() {
		// Text of the most recently shown alert dialog, compared by the test against string
		// resources.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void click(ReceiptActivity receipts, int button) {
		receipts.findViewById(button).performClick();
		// Idling runs what the click posted, so a dialog it opens is already there when
		// getLatestAlertDialog is called.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static TabWidget tabs(ReceiptActivity receipts) {
		return ((TabHost) receipts.findViewById(R.id.tabhost)).getTabWidget();
	}

	static void selectTab(ReceiptActivity receipts, int index) {
		// Index 0 is the first tab, which is General after the first start.
		tabs(receipts).getChildAt(index).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void addActivity(ReceiptActivity receipts, String name, String number) {
		click(receipts, R.id.activity_add_button);
		AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) entry.findViewById(R.id.activity_name)).setText(name);
		((EditText) entry.findViewById(R.id.activity_label)).setText(number);
		// The asserts after each call show that this negative button confirms the entry.
		ExpensesClientTest.click(entry, AlertDialog.BUTTON_NEGATIVE);
	}

	@Test
	public void addSwitchAndDeleteActivitiesWithinTheLimits() throws Exception {
		// commit writes synchronously, so the screen already sees the flag when it starts.
		sp.edit().putBoolean("MultiActivity", true).commit();
		ReceiptActivity receipts = ReceiptScreenTest.start();
		// the first start makes "General"; the last activity cannot go
		assertEquals(1, tabs(receipts).getTabCount());
		click(receipts, R.id.activity_delete_button);
		assertEquals(receipts.getString(R.string.dialog_few_activities), message());

		addActivity(receipts, "Travel", "42");
		assertEquals("Travel", sp.getString("costcenter_label", ""));
		assertEquals("42", sp.getString("costcenter", ""));
		String base = ReceiptScreenTest.record(receipts, Util.getCurrentDate(), "taxi");
		// Receipts of an activity are kept in a folder named name_number, here "Travel_42" for
		// name Travel and number 42.
		File travel = new File(receipts.getFilesDir(), "Travel_42");
		assertTrue(new File(travel, base + ".DAT").exists());

		for (String name : new String[] { "Site A", "Site B", "Site C" })
			addActivity(receipts, name, "");
		// General, Travel and the three sites make 5 tabs, and the next add is refused.
		assertEquals(5, tabs(receipts).getTabCount());
		click(receipts, R.id.activity_add_button);
		assertEquals(receipts.getString(R.string.dialog_too_many_activities), message());

		// each tab lists its own folder
		selectTab(receipts, 0);
		assertEquals("General", sp.getString("costcenter_label", ""));
		// General holds no record, while tab 1, Travel, holds the one taxi record made above.
		assertEquals(0, receipts.mAdapter.getCurrentActivityCount());
		selectTab(receipts, 1);
		assertEquals("42", sp.getString("costcenter", ""));
		assertEquals(1, receipts.mAdapter.getCurrentActivityCount());
		// The report title shows the selected activity's number in parentheses.
		assertEquals(receipts.getString(R.string.expense_report) + " (42)",
				((TextView) receipts.findViewById(R.id.expensereport_textview)).getText().toString());

		// an unpaid activity goes with its receipts; a paid one stays
		click(receipts, R.id.activity_delete_button);
		assertEquals(receipts.getString(R.string.dialog_delete_activity), message());
		// The answer button removes the selected Travel activity, its folder and its tab, and
		// selects General again.
		ExpensesClientTest.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(travel.exists());
		assertEquals(4, tabs(receipts).getTabCount());
		assertEquals("General", sp.getString("costcenter_label", ""));
		// Once a purchase is made, deleting an activity is refused with a different message.
		PurchaseTest.buy();
		click(receipts, R.id.activity_delete_button);
		assertEquals(receipts.getString(R.string.dialog_already_purchased_activity_remove), message());
	}
}
