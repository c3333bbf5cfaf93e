package com.dordator.expenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	private static final String UIDEF =
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config><uidefinition>\n"
			+ "<userinterface><uiname>standard</uiname><fields>"
			+ "<field><title>Notes</title><field_name>notes</field_name><type>std_notes</type><pos>1</pos><rowpos>1</rowpos></field>"
			+ "</fields></userinterface>\n"
			+ "<userinterface><uiname>mileage</uiname><menuname>Mileage</menuname><photo_capture>false</photo_capture><fields>"
			+ "<field><title>Km</title><field_name>km</field_name><type>amount</type><pos>1</pos><rowpos>1</rowpos><popup>true</popup></field>"
			+ "</fields></userinterface>\n"
			+ "<userinterface><uiname>hotel</uiname><menuname>Hotel</menuname><photo_capture>1</photo_capture><fields/></userinterface>\n"
			+ "</uidefinition></config>\n";

	private Context context;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	private void writeUIDef() throws Exception {
		FileOutputStream out = context.openFileOutput("uidef.xml", Context.MODE_PRIVATE);
		out.write(UIDEF.getBytes("UTF-8"));
		out.close();
	}

	// Record names: 14 characters yyyyMMddHHmmss, distinct across a batch
	@Test
	public void recordNamesAreDistinctTimestamps() {
		String first = Util.getCurrentDateOffset(0);
		String second = Util.getCurrentDateOffset(1);
		String now = Util.getCurrentDate();
		assertTrue(first, first.matches("20\\d{12}"));
		assertNotEquals(first, second);
		assertNotEquals(second, now);
		assertEquals(14, now.length());
	}

	@Test
	public void localFilenameIsFilesDirOrTheActivityFolder() {
		String dir = context.getFilesDir().getPath() + File.separator;
		assertEquals(dir, Util.getLocalFilename(context, ""));
		assertEquals(dir + "x", Util.getLocalFilename(context, "x"));

		// MultiActivity: the activity just created is listed and its folder is used
		Util.createActivity(context, "General", "");
		Vector names = new Vector();
		Vector numbers = new Vector();
		Util.loadActivities(context, names, numbers);
		assertEquals("General", names.elementAt(0));
		assertEquals("", numbers.elementAt(0));
		prefs.edit().putBoolean("MultiActivity", true).putString("costcenter_label", "General").putString("costcenter", "").commit();
		String folder = Util.getLocalFilename(context, "");
		assertEquals(dir + "General_" + File.separator, folder);
		assertTrue(new File(folder).isDirectory());
	}

	// The update forms change one field and keep the other
	@Test
	public void writeDataUpdatesKeepTheOtherField() throws Exception {
		Util.writeData(context, "20240115103045", "", true, false);
		Util.writeData(context, "20240115103045", "taxi\nairport", false, true);
		FileData data = Util.readDataFromFile(context, "20240115103045");
		assertEquals("taxi\nairport", data.notestring);
		assertTrue(data.oop);
		assertEquals("20240115103045", data.filename);

		Util.writeData(context, "20240115103045", null, false, true);
		data = Util.readDataFromFile(context, "20240115103045");
		assertFalse(data.oop);
		assertEquals("taxi\nairport", data.notestring);
	}

	@Test
	public void writeXMLStartsWithUinameAndMerges() throws Exception {
		prefs.edit().putString("uiname", "mileage").commit();
		Util.writeXML(context, "20240115103045", null);
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("km", "12");
		Util.writeXML(context, "20240115103045", values);
		values = new HashMap<String, String>();
		values.put("project", "A & B");
		Util.writeXML(context, "20240115103045", values);

		HashMap<String, String> xml = new HashMap<String, String>();
		Util.readXMLData(context, "20240115103045", xml);
		assertEquals("mileage", xml.get("uiname"));
		assertEquals("12", xml.get("km"));
		assertEquals("A & B", xml.get("project"));
		assertTrue(new File(Util.getLocalFilename(context, "20240115103045") + ".ABI").exists());
	}

	// Menu entries in file order, only user interfaces with a menu name
	@Test
	public void listUIDefXMLKeepsFileOrder() throws Exception {
		writeUIDef();
		Map<String, CFUIDef> menu = Util.listUIDefXML(context, "uidef.xml");
		Iterator<Map.Entry<String, CFUIDef>> it = menu.entrySet().iterator();
		Map.Entry<String, CFUIDef> entry = it.next();
		assertEquals("mileage", entry.getKey());
		assertEquals("Mileage", entry.getValue().menuname);
		assertFalse(entry.getValue().photo_capture);
		entry = it.next();
		assertEquals("hotel", entry.getKey());
		assertTrue(entry.getValue().photo_capture);
		assertFalse(it.hasNext());
	}

	// A record is queued for the popup only when its user interface has popup fields
	@Test
	public void addPopupCFQueuesRecordsWithPopupFields() throws Exception {
		writeUIDef();
		prefs.edit().putBoolean("hasCustomFields", true).commit();
		Util.writeXML(context, "20240115103045", null);
		Util.addPopupCF(context, "20240115103045");
		assertFalse(prefs.contains("PopUpDropdown"));

		prefs.edit().putString("uiname", "mileage").commit();
		Util.writeXML(context, "20240115103046", null);
		Util.writeXML(context, "20240115103047", null);
		Util.addPopupCF(context, "20240115103046");
		Util.addPopupCF(context, "20240115103047");
		assertEquals("20240115103046;20240115103047", prefs.getString("PopUpDropdown", ""));

		ArrayList<CFObject> popups = Util.processDefXML(context, "uidef.xml");
		assertEquals(1, popups.size());
		assertEquals("km", popups.get(0).field_name);
	}

	// Pages are stacked: the height is the sum at the common width
	@Test
	public void stitchImageStacksThePages() throws Exception {
		Util.writeCameraJPEGFromBmpForStiching(context, "20240115103045_0", Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888));
		Util.writeCameraJPEGFromBmpForStiching(context, "20240115103045_1", Bitmap.createBitmap(50, 150, Bitmap.Config.ARGB_8888));
		Bitmap stitched = Util.stitchImage(context, new String[] { "20240115103045_0", "20240115103045_1" });
		assertNotNull(stitched);
		assertEquals(100, stitched.getWidth());
		assertEquals(500, stitched.getHeight());

		Util.writeCameraJPEGFromBmp(context, "20240115103045", stitched);
		assertTrue(new File(Util.getLocalFilename(context, "20240115103045") + ".JPG").length() > 0);
		assertTrue(new File(Util.getLocalFilename(context, "20240115103045") + ".png").length() > 0);
	}

	// The flags the tree writes ("NO", "") are no purchase
	@Test
	public void noPurchaseWithoutAPaidFlag() {
		assertFalse(Util.alreadyPurchased(context));
		prefs.edit().putString("isExpenseReport10Purchased", "NO").putString("purchasedactivity", "").commit();
		assertFalse(Util.alreadyPurchased(context));
		assertFalse(Util.currentActivityIsPurchased(context));
	}
}
