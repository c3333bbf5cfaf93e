/*
 * Robolectric test of how Util queues new records for the custom-field popup, driven by a
 * uidef.xml written into the app's files folder. The definition holds two user interfaces,
 * standard with a notes field and mileage with one amount field marked popup. The test checks that
 * only records made under mileage are queued, and that processDefXML returns that field.
 */
package com.dordator.expenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	/**
	 * Km's popup element is the only popup flag in the whole definition.
	 */
	private static final String UIDEF =
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config><uidefinition>\n"
			+ "<userinterface><uiname>standard</uiname><fields>"
			+ "<field><title>Notes</title><field_name>notes</field_name><type>std_notes</type><pos>1</pos><rowpos>1</rowpos></field>"
			+ "</fields></userinterface>\n"
			+ "<userinterface><uiname>mileage</uiname><menuname>Mileage</menuname><photo_capture>false</photo_capture><fields>"
			+ "<field><title>Km</title><field_name>km</field_name><type>amount</type><pos>1</pos><rowpos>1</rowpos><popup>true</popup></field>"
			+ "</fields></userinterface>\n"
			+ "</uidefinition></config>\n";

	private Context context;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	private void writeUIDef() throws Exception {
		// MODE_PRIVATE replaces any earlier uidef.xml in the app's files folder.
		FileOutputStream out = context.openFileOutput("uidef.xml", Context.MODE_PRIVATE);
		out.write(UIDEF.getBytes("UTF-8"));
		out.close();
	}

	// A record is queued for the popup only when its user interface has popup fields
	@Test
	public void addPopupCFQueuesRecordsWithPopupFields() throws Exception {
		writeUIDef();
		// hasCustomFields stays on for every record below; only uiname changes between the two
		// cases.
		prefs.edit().putBoolean("hasCustomFields", true).commit();
		Util.writeXML(context, "20240115103045", null);
		Util.addPopupCF(context, "20240115103045");
		assertFalse(prefs.contains("PopUpDropdown"));

		// Both later records are made under mileage and are queued in call order, joined by a
		// semicolon.
		prefs.edit().putString("uiname", "mileage").commit();
		Util.writeXML(context, "20240115103046", null);
		Util.writeXML(context, "20240115103047", null);
		Util.addPopupCF(context, "20240115103046");
		Util.addPopupCF(context, "20240115103047");
		assertEquals("20240115103046;20240115103047", prefs.getString("PopUpDropdown", ""));

		ArrayList<CFObject> popups = Util.processDefXML(context, "uidef.xml");
		// Of the two fields defined, only km comes back, because it is the one marked popup.
		assertEquals(1, popups.size());
		assertEquals("km", popups.get(0).field_name);
	}
}
