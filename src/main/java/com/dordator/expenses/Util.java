package com.dordator.expenses;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import java.net.URLEncoder;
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

	// Repeats the reminder notification (AlarmReceiver) every intervalMs, the first one intervalMs from now
	public static void setAlarm(Context context, int intervalMs) {
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarms.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + intervalMs, intervalMs, pending);
	}

	// The screens keep a frame for a banner; no banner is served into it
	public static void reloadBanner(Activity activity, String screen) {
		writeLog("reloadBanner " + screen + "\n");
	}

	// ---- Dates and paths ----

	private static final String DATE_FORMAT = "yyyyMMddHHmmss";
	// The last second handed out as a record name; names never repeat within the process
	private static long lastDateSecond = 0;

	// The base name of a new record: the current time as yyyyMMddHHmmss
	public static String getCurrentDate() {
		return getCurrentDateOffset(0);
	}

	// The current time plus offset seconds, later than every name handed out before, so the
	// records of one batch (offsets 0, 1, 2, ...) and of quick captures get distinct names
	public static synchronized String getCurrentDateOffset(int offset) {
		long second = System.currentTimeMillis() / 1000 + offset;
		if (second <= lastDateSecond)
			second = lastDateSecond + 1;
		lastDateSecond = second;
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date(second * 1000));
	}

	// "<dir>/<name>": dir is the files folder, or with MultiActivity the current activity's folder
	// "<costcenter_label>_<costcenter>" in it. An empty name gives the folder and its separator.
	public static String getLocalFilename(Context context, String name) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		File dir = context.getFilesDir();
		if (sp.getBoolean("MultiActivity", false))
			dir = new File(dir, activityFolder(sp.getString("costcenter_label", ""), sp.getString("costcenter", "")));
		return dir.getPath() + File.separator + name;
	}

	private static String activityFolder(String name, String number) {
		return name + "_" + number;
	}

	// ---- The receipt record (.DAT) ----

	private static String currentLatitude = "";
	private static String currentLongitude = "";
	private static CellID currentCell = null;

	// Fed by the location updates; the last fix goes into each new record
	public static synchronized void setCurrentLocation(Location location) {
		currentLatitude = String.valueOf(location.getLatitude());
		currentLongitude = String.valueOf(location.getLongitude());
	}

	// Location updates stop with the screen; the last fix stays for the records saved after that
	public static void stopLocation(Context context) {
		writeLog("stopLocation: last fix " + currentLatitude + "," + currentLongitude + "\n");
	}

	// Writes <base>.DAT. A new record (update false) holds the notes, the out-of-pocket flag, the
	// last location and cell. An update changes one field and keeps the rest: notes when notes is
	// given, otherwise the out-of-pocket flag; a record that is gone is not written again.
	public static synchronized void writeData(Context context, String base, String notes, boolean outOfPocket, boolean update) throws IOException {
		File file = new File(getLocalFilename(context, base) + ".DAT");
		Properties record = new Properties();
		if (update) {
			if (!file.exists())
				return;
			loadRecord(file, record);
			if (notes != null)
				record.setProperty("notes", notes);
			else
				record.setProperty("oop", String.valueOf(outOfPocket));
		} else {
			record.setProperty("notes", notes == null ? "" : notes);
			record.setProperty("oop", String.valueOf(outOfPocket));
			record.setProperty("lat", currentLatitude);
			record.setProperty("lon", currentLongitude);
			if (currentCell != null) {
				record.setProperty("cellid", String.valueOf(currentCell.cellId));
				record.setProperty("lac", String.valueOf(currentCell.lac));
			}
		}
		Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			record.store(out, null);
		} finally {
			out.close();
		}
	}

	// The record <base>.DAT; a missing or unreadable file gives empty notes and no flag
	public static synchronized FileData readDataFromFile(Context context, String base) {
		FileData data = new FileData();
		data.filename = base;
		data.notestring = "";
		data.lat = "";
		data.lon = "";
		Properties record = new Properties();
		try {
			loadRecord(new File(getLocalFilename(context, base) + ".DAT"), record);
		} catch (IOException e) {
			writeLog("readDataFromFile " + base + ": " + e + "\n");
			return data;
		}
		data.notestring = record.getProperty("notes", "");
		data.oop = Boolean.parseBoolean(record.getProperty("oop", "false"));
		data.lat = record.getProperty("lat", "");
		data.lon = record.getProperty("lon", "");
		if (record.containsKey("cellid")) {
			data.cid = new CellID();
			try {
				data.cid.cellId = Integer.parseInt(record.getProperty("cellid"));
				data.cid.lac = Integer.parseInt(record.getProperty("lac", "0"));
			} catch (NumberFormatException e) {
			}
		}
		return data;
	}

	private static void loadRecord(File file, Properties record) throws IOException {
		Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8");
		try {
			record.load(in);
		} finally {
			in.close();
		}
	}

	// A custom std_notes label with #date#, #time# and #notes# filled in from the record
	public static CharSequence cfReplaceTags(String title, FileData fd) {
		String text = title;
		String name = fd.filename;
		if (name != null && name.length() >= 12) {
			try {
				int month = Integer.parseInt(name.substring(4, 6));
				String[] months = new DateFormatSymbols().getShortMonths();
				text = text.replace("#date#", name.substring(6, 8) + "-" + months[month - 1] + "-" + name.substring(2, 4));
				text = text.replace("#time#", name.substring(8, 10) + ":" + name.substring(10, 12));
			} catch (RuntimeException e) {
			}
		}
		return text.replace("#notes#", fd.notestring == null ? "" : fd.notestring);
	}

	// ---- Custom fields: the record's values (.ABI) and uidef.xml ----

	private static final String XML_EXTENSION = ".ABI";

	// Writes the record's custom-field XML <base>.ABI. With no map it starts the record with its
	// "uiname" (pref "uiname", else "standard"); a map's values are merged into what is there.
	public static synchronized void writeXML(Context context, String base, HashMap<String, String> fields) throws IOException {
		File file = new File(getLocalFilename(context, base) + XML_EXTENSION);
		Map<String, String> values = new LinkedHashMap<String, String>();
		if (fields == null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			values.put("uiname", sp.getString("uiname", "standard"));
		} else {
			if (file.exists()) {
				try {
					readXMLFile(file, values);
				} catch (XmlPullParserException e) {
					writeLog("writeXML " + base + ": " + e + "\n");
				}
			}
			values.putAll(fields);
		}
		OutputStream out = new FileOutputStream(file);
		try {
			XmlSerializer xml = Xml.newSerializer();
			xml.setOutput(out, "UTF-8");
			xml.startDocument("UTF-8", true);
			xml.startTag(null, "customfields");
			for (Map.Entry<String, String> entry : values.entrySet()) {
				xml.startTag(null, "field");
				xml.attribute(null, "name", entry.getKey());
				xml.text(entry.getValue() == null ? "" : entry.getValue());
				xml.endTag(null, "field");
			}
			xml.endTag(null, "customfields");
			xml.endDocument();
		} finally {
			out.close();
		}
	}

	// Fills data with the record's values by field name, and its "uiname"; nothing when it has none
	public static synchronized void readXMLData(Context context, String base, HashMap<String, String> data) {
		File file = new File(getLocalFilename(context, base) + XML_EXTENSION);
		if (!file.exists())
			return;
		try {
			readXMLFile(file, data);
		} catch (Exception e) {
			writeLog("readXMLData " + base + ": " + e + "\n");
		}
	}

	private static void readXMLFile(File file, Map<String, String> values) throws IOException, XmlPullParserException {
		InputStream in = new FileInputStream(file);
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && parser.getName().equals("field")) {
					String name = parser.getAttributeValue(null, "name");
					String value = parser.nextText();
					if (name != null)
						values.put(name, value);
				}
			}
		} finally {
			in.close();
		}
	}

	// One userinterface of uidef.xml
	private static class UIDef {
		String uiname;
		String menuname;
		boolean photoCapture;
		List<CFObject> fields = new ArrayList<CFObject>();
	}

	// The userinterfaces of uidef.xml (root > uidefinition > userinterface > uiname, menuname,
	// photo_capture, fields > field), in file order
	private static List<UIDef> readUIDef(Context context, String file) throws IOException, XmlPullParserException {
		List<UIDef> uis = new ArrayList<UIDef>();
		InputStream in = context.openFileInput(file);
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			UIDef ui = null;
			CFObject field = null;
			String tag = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					tag = parser.getName();
					if (tag.equals("userinterface")) {
						ui = new UIDef();
						uis.add(ui);
					} else if (tag.equals("field") && ui != null) {
						field = new CFObject();
					}
				} else if (event == XmlPullParser.END_TAG) {
					if (parser.getName().equals("field") && field != null) {
						ui.fields.add(field);
						field = null;
					} else if (parser.getName().equals("userinterface")) {
						ui = null;
					}
					tag = null;
				} else if (event == XmlPullParser.TEXT && tag != null && ui != null) {
					String text = parser.getText();
					String value = text.trim();
					if (value.length() == 0)
						continue;
					if (field != null)
						setFieldValue(field, tag, text, value);
					else if (tag.equals("uiname"))
						ui.uiname = text;
					else if (tag.equals("menuname"))
						ui.menuname = value;
					else if (tag.equals("photo_capture"))
						ui.photoCapture = value.equals("true") || value.equals("1");
				}
			}
		} finally {
			in.close();
		}
		return uis;
	}

	// The same reading of a field's elements as PhotoAdapter.processDefXML
	private static void setFieldValue(CFObject field, String tag, String text, String value) {
		if (tag.equals("title"))
			field.title = text;
		else if (tag.equals("field_name"))
			field.field_name = text;
		else if (tag.equals("type"))
			field.type = text;
		else if (tag.equals("rowpos"))
			field.rowpos = Integer.parseInt(value);
		else if (tag.equals("pos"))
			field.pos = Integer.parseInt(value);
		else if (tag.equals("width"))
			field.width = Integer.parseInt(value.replace("%", ""));
		else if (tag.equals("popup"))
			field.popup = value.equals("true") || value.equals("1");
		else if (tag.equals("force_enter"))
			field.forceenter = value.equals("true") || value.equals("1");
		else if (tag.equals("instructions"))
			field.instructions = value;
		else if (tag.equals("tooltip"))
			field.tooltip = value;
		else if (tag.equals("searchbox_title"))
			field.searchboxtitle = value;
		else if (tag.equals("searchbox"))
			field.searchbox = value.equals("true");
	}

	// The fields of the userinterface named uiname, in their natural order. As in
	// PhotoAdapter.processDefXML, a userinterface without a uiname serves every name, and a later
	// match replaces an earlier one.
	private static List<CFObject> fieldsOf(List<UIDef> uis, String uiname) {
		List<CFObject> fields = new ArrayList<CFObject>();
		for (UIDef ui : uis) {
			if (ui.uiname == null || ui.uiname.equals(uiname))
				fields = ui.fields;
		}
		fields = new ArrayList<CFObject>(fields);
		Collections.sort(fields);
		return fields;
	}

	// The popup fields of the current user interface (pref "uiname", else "standard")
	public static ArrayList<CFObject> processDefXML(Context context, String file) throws IOException, XmlPullParserException {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		ArrayList<CFObject> popups = new ArrayList<CFObject>();
		for (CFObject field : fieldsOf(readUIDef(context, file), sp.getString("uiname", "standard"))) {
			if (field.popup)
				popups.add(field);
		}
		return popups;
	}

	// The user interfaces that have a menu name, by uiname, in file order
	public static Map<String, CFUIDef> listUIDefXML(Context context, String file) throws IOException, XmlPullParserException {
		Map<String, CFUIDef> menu = new LinkedHashMap<String, CFUIDef>();
		for (UIDef ui : readUIDef(context, file)) {
			if (ui.uiname == null || ui.menuname == null)
				continue;
			CFUIDef def = new CFUIDef();
			def.menuname = ui.menuname;
			def.photo_capture = ui.photoCapture;
			menu.put(ui.uiname, def);
		}
		return menu;
	}

	// Queues the record in "PopUpDropdown" (';'-separated) when custom fields are on and the
	// record's user interface (its XML "uiname", else "standard") has popup fields
	public static void addPopupCF(Context context, String base) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if (!sp.getBoolean("hasCustomFields", false))
			return;
		try {
			HashMap<String, String> xml = new HashMap<String, String>();
			readXMLData(context, base, xml);
			String uiname = xml.containsKey("uiname") ? xml.get("uiname") : "standard";
			boolean hasPopup = false;
			for (CFObject field : fieldsOf(readUIDef(context, "uidef.xml"), uiname)) {
				if (field.popup)
					hasPopup = true;
			}
			if (!hasPopup)
				return;
			synchronized (Util.class) {
				String queued = sp.getString("PopUpDropdown", "");
				if (queued.indexOf(base) != -1)
					return;
				sp.edit().putString("PopUpDropdown", queued.length() > 0 ? queued + ";" + base : base).commit();
			}
		} catch (Exception e) {
			writeLog("addPopupCF " + base + ": " + e + "\n");
		}
	}

	// ---- Images ----

	// The same limits as ExpensesClient.MAX_IMAGE_WIDTH and MAX_IMAGE_HEIGHT, for an upright image;
	// a landscape image gets the box turned
	private static final int MAX_IMAGE_WIDTH = 1728;
	private static final int MAX_IMAGE_HEIGHT = 3072;
	private static final int JPEG_QUALITY = 90;

	// Writes <base>.JPG from camera JPEG bytes, turned upright by the EXIF orientation and scaled
	// within the limits, and replaces the <base>.png thumbnail
	public static void writeCameraJPEG(Context context, String base, int width, int height, byte[] jpeg, int exifOrientation) throws IOException {
		Bitmap bmp = decodeUpright(jpeg, exifOrientation, 1f);
		writeJPEGAndThumbnail(context, base, bmp);
		bmp.recycle();
	}

	// As writeCameraJPEG, with the image rendered in the copy-scan look through GLRenderer when
	// OpenGL ES 2.0 is there and not disabled ("gldisabled")
	public static void writeCameraJPEGRender(Context context, String base, int width, int height, byte[] jpeg, int exifOrientation) throws IOException {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if (isBB10() || !detectOpenGLES20(context) || sp.getString("gldisabled", "").equals("YES")) {
			writeCameraJPEG(context, base, width, height, jpeg, exifOrientation);
			return;
		}
		Bitmap bmp = decodeUpright(jpeg, exifOrientation, 1f);
		Bitmap rendered = null;
		try {
			rendered = renderCopyScan(context, bmp);
		} catch (Exception | LinkageError e) {
			writeLog("writeCameraJPEGRender: GL failed, writing the plain image: " + e + "\n");
		}
		if (rendered != null) {
			bmp.recycle();
			bmp = rendered;
		}
		writeJPEGAndThumbnail(context, base, bmp);
		bmp.recycle();
	}

	private static Bitmap renderCopyScan(Context context, Bitmap bmp) {
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		GLPixelBuffer pixbuf = new GLPixelBuffer(w, h);
		try {
			GLRenderer renderer = new GLRenderer(context);
			renderer.setInputBitmap(bmp);
			pixbuf.setRenderer(renderer);
			ByteBuffer pixels = pixbuf.getBitmap();
			Bitmap rendered = GLRenderer.toBitmap(pixels, w, h);
			freeNativeBuffer(pixels);
			return rendered;
		} finally {
			pixbuf.cleanup();
		}
	}

	// Writes <base>.JPG from a bitmap scaled within the limits, and the <base>.png thumbnail
	public static void writeCameraJPEGFromBmp(Context context, String base, Bitmap bmp) throws IOException {
		Bitmap scaled = scaleWithin(bmp);
		writeJPEGAndThumbnail(context, base, scaled);
		if (scaled != bmp)
			scaled.recycle();
	}

	// Writes one page "<base>_<j>" as <name>.JP0 for stitchImage; a page is no record and gets
	// no thumbnail
	public static void writeCameraJPEGFromBmpForStiching(Context context, String name, Bitmap bmp) throws IOException {
		writeJPEG(bmp, getLocalFilename(context, name) + ".JP0");
	}

	// As writeCameraJPEG from a picked file; the size and orientation are read from the image
	public static void writeCameraJPEGFromFD(Context context, String base, int width, int height, FileDescriptor fd, long size) throws IOException {
		writeCameraJPEGFromStream(context, base, new FileInputStream(fd));
	}

	// As writeCameraJPEG from an image file; the size and orientation are read from the image
	public static void writeCameraJPEGFromFile(Context context, String base, int width, int height, String path) throws IOException {
		writeCameraJPEGFromStream(context, base, new FileInputStream(path));
	}

	private static void writeCameraJPEGFromStream(Context context, String base, InputStream in) throws IOException {
		byte[] data = readAll(in);
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		try {
			orientation = new ExifInterface(new ByteArrayInputStream(data)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (Exception e) {
		}
		Bitmap bmp = decodeUpright(data, orientation, 1f);
		writeJPEGAndThumbnail(context, base, bmp);
		bmp.recycle();
	}

	// The pages one under another, each scaled to the widest page's width, the whole within the
	// limits. An entry is "name/exifTag/Y|N" (a camera page: Y reads the GL render <name>.PNG, N
	// the photo <name>.JP0, turned by exifTag) or a plain name whose <name>.JP0 is upright.
	public static Bitmap stitchImage(Context context, String[] entries) {
		int count = entries.length;
		String[] paths = new String[count];
		int[] orientations = new int[count];
		int[] widths = new int[count];
		int[] heights = new int[count];
		int width = 0;
		for (int i = 0; i < count; i++) {
			String[] parts = entries[i].split("/");
			String local = getLocalFilename(context, parts[0]);
			paths[i] = local + ".JP0";
			orientations[i] = ExifInterface.ORIENTATION_NORMAL;
			if (parts.length >= 3) {
				try {
					orientations[i] = Integer.parseInt(parts[1]);
				} catch (NumberFormatException e) {
				}
				if (parts[2].equals("Y"))
					paths[i] = local + ".PNG";
			}
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(paths[i], bounds);
			boolean turned = isTurned(orientations[i]);
			widths[i] = turned ? bounds.outHeight : bounds.outWidth;
			heights[i] = turned ? bounds.outWidth : bounds.outHeight;
			width = Math.max(width, widths[i]);
		}
		if (width <= 0)
			return null;
		// Every page at the common width, then the whole within the limits
		float[] pageScales = new float[count];
		float total = 0;
		for (int i = 0; i < count; i++) {
			if (widths[i] > 0) {
				pageScales[i] = (float) width / widths[i];
				total += heights[i] * pageScales[i];
			}
		}
		float fit = fitScale(width, Math.round(total));
		int outWidth = Math.max(1, Math.round(width * fit));
		int[] pageHeights = new int[count];
		int outHeight = 0;
		for (int i = 0; i < count; i++) {
			pageHeights[i] = Math.round(heights[i] * pageScales[i] * fit);
			outHeight += pageHeights[i];
		}
		Bitmap stitched = Bitmap.createBitmap(outWidth, Math.max(1, outHeight), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(stitched);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		int top = 0;
		for (int i = 0; i < count; i++) {
			if (pageHeights[i] <= 0)
				continue;
			Bitmap page = decodeFileUpright(paths[i], orientations[i], (float) outWidth / widths[i]);
			if (page != null) {
				Bitmap sized = Bitmap.createScaledBitmap(page, outWidth, pageHeights[i], true);
				canvas.drawBitmap(sized, 0, top, paint);
				if (sized != page)
					sized.recycle();
				page.recycle();
			}
			top += pageHeights[i];
		}
		return stitched;
	}

	// A direct buffer, as glReadPixels needs
	public static ByteBuffer allocNativeBuffer(int bytes) {
		return ByteBuffer.allocateDirect(bytes);
	}

	// A direct buffer is freed by the garbage collector once nothing holds it
	public static void freeNativeBuffer(ByteBuffer buffer) {
		if (buffer != null)
			buffer.clear();
	}

	private static boolean isTurned(int orientation) {
		return orientation == ExifInterface.ORIENTATION_TRANSPOSE || orientation == ExifInterface.ORIENTATION_ROTATE_90
				|| orientation == ExifInterface.ORIENTATION_TRANSVERSE || orientation == ExifInterface.ORIENTATION_ROTATE_270;
	}

	// The scale that brings an upright w x h within the limits (never above 1)
	private static float fitScale(int w, int h) {
		int maxW = w <= h ? MAX_IMAGE_WIDTH : MAX_IMAGE_HEIGHT;
		int maxH = w <= h ? MAX_IMAGE_HEIGHT : MAX_IMAGE_WIDTH;
		return Math.min(1f, Math.min((float) maxW / w, (float) maxH / h));
	}

	// The image upright and within the limits; extraScale (<= 1) shrinks it further
	private static Bitmap decodeUpright(byte[] data, int orientation, float extraScale) throws IOException {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
			throw new IOException("Cannot read the image");
		BitmapFactory.Options options = sampled(bounds, orientation, extraScale);
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (bmp == null)
			throw new IOException("Cannot read the image");
		return orient(bmp, orientation, finalScale(bounds, orientation, extraScale) * options.inSampleSize);
	}

	private static Bitmap decodeFileUpright(String path, int orientation, float extraScale) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
			return null;
		BitmapFactory.Options options = sampled(bounds, orientation, extraScale);
		Bitmap bmp = BitmapFactory.decodeFile(path, options);
		if (bmp == null)
			return null;
		return orient(bmp, orientation, finalScale(bounds, orientation, extraScale) * options.inSampleSize);
	}

	private static float finalScale(BitmapFactory.Options bounds, int orientation, float extraScale) {
		boolean turned = isTurned(orientation);
		int w = turned ? bounds.outHeight : bounds.outWidth;
		int h = turned ? bounds.outWidth : bounds.outHeight;
		return Math.min(1f, fitScale(w, h) * extraScale);
	}

	// Decodes at the largest power-of-two reduction that stays at or above the final size
	private static BitmapFactory.Options sampled(BitmapFactory.Options bounds, int orientation, float extraScale) {
		float scale = finalScale(bounds, orientation, extraScale);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inSampleSize = 1;
		while (scale * options.inSampleSize * 2 <= 1f)
			options.inSampleSize *= 2;
		return options;
	}

	// Turns and flips by the EXIF orientation, then scales
	private static Bitmap orient(Bitmap bmp, int orientation, float scale) {
		Matrix matrix = new Matrix();
		switch (orientation) {
		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
			matrix.setScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			matrix.setRotate(180);
			break;
		case ExifInterface.ORIENTATION_FLIP_VERTICAL:
			matrix.setScale(1, -1);
			break;
		case ExifInterface.ORIENTATION_TRANSPOSE:
			matrix.setRotate(90);
			matrix.postScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			matrix.setRotate(90);
			break;
		case ExifInterface.ORIENTATION_TRANSVERSE:
			matrix.setRotate(-90);
			matrix.postScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			matrix.setRotate(-90);
			break;
		}
		if (scale < 1f)
			matrix.postScale(scale, scale);
		if (matrix.isIdentity())
			return bmp;
		Bitmap result = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		if (result != bmp)
			bmp.recycle();
		return result;
	}

	private static Bitmap scaleWithin(Bitmap bmp) {
		float scale = fitScale(bmp.getWidth(), bmp.getHeight());
		if (scale >= 1f)
			return bmp;
		return Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * scale)), Math.max(1, Math.round(bmp.getHeight() * scale)), true);
	}

	private static void writeJPEG(Bitmap bmp, String path) throws IOException {
		OutputStream out = new FileOutputStream(path);
		try {
			if (!bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out))
				throw new IOException("Cannot encode " + path);
		} finally {
			out.close();
		}
	}

	// <base>.JPG, then the list thumbnail <base>.png: 133 px high at density 2.625, scaled with
	// the density as the list's placeholder thumbnails are
	private static void writeJPEGAndThumbnail(Context context, String base, Bitmap bmp) throws IOException {
		String path = getLocalFilename(context, base);
		writeJPEG(bmp, path + ".JPG");
		float density = context.getResources().getDisplayMetrics().density;
		int thumbHeight = Math.max(1, (int) (133f * density / 2.625f));
		int thumbWidth = Math.max(1, Math.round((float) bmp.getWidth() * thumbHeight / bmp.getHeight()));
		Bitmap thumb = Bitmap.createScaledBitmap(bmp, thumbWidth, thumbHeight, true);
		OutputStream out = new FileOutputStream(path + ".png");
		try {
			thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
			if (thumb != bmp)
				thumb.recycle();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buffer = new byte[16384];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	// ---- Activities (MultiActivity): pref "activities" lists them in creation order, each with
	// its folder "<name>_<number>" in the files folder ----

	public static synchronized void createActivity(Context context, String name, String number) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		JSONArray list = activityList(sp);
		try {
			JSONObject activity = new JSONObject();
			activity.put("name", name);
			activity.put("number", number);
			list.put(activity);
		} catch (JSONException e) {
			writeLog("createActivity: " + e + "\n");
			return;
		}
		new File(context.getFilesDir(), activityFolder(name, number)).mkdirs();
		sp.edit().putString("activities", list.toString()).commit();
	}

	// Removes the activity and its folder with its receipts
	public static synchronized void deleteActivity(Context context, String name, String number) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		JSONArray list = activityList(sp);
		JSONArray kept = new JSONArray();
		for (int i = 0; i < list.length(); i++) {
			JSONObject activity = list.optJSONObject(i);
			if (activity != null && !(activity.optString("name").equals(name) && activity.optString("number").equals(number)))
				kept.put(activity);
		}
		File folder = new File(context.getFilesDir(), activityFolder(name, number));
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files)
				file.delete();
		}
		folder.delete();
		sp.edit().putString("activities", kept.toString()).commit();
	}

	// Fills the parallel vectors with the names and numbers, in creation order
	public static synchronized void loadActivities(Context context, Vector names, Vector numbers) {
		JSONArray list = activityList(PreferenceManager.getDefaultSharedPreferences(context));
		for (int i = 0; i < list.length(); i++) {
			JSONObject activity = list.optJSONObject(i);
			if (activity == null)
				continue;
			names.addElement(activity.optString("name"));
			numbers.addElement(activity.optString("number"));
		}
	}

	private static JSONArray activityList(SharedPreferences sp) {
		try {
			return new JSONArray(sp.getString("activities", "[]"));
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	// ---- Account and purchases ----

	// Custom fields come with a corporate account: for any other account "hasCustomFields" is off
	public static void interpretSku(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String sku = sp.getString("sku", "");
		String accountType = sp.getString("accounttype", "");
		writeLog("interpretSku: sku=" + sku + " accounttype=" + accountType + "\n");
		if (!accountType.equals("corporate") && sp.getBoolean("hasCustomFields", false))
			sp.edit().putBoolean("hasCustomFields", false).commit();
	}

	private static final String[] PURCHASE_FLAGS = {
		"isExpenseReport10Purchased", "isExpenseReport20Purchased", "isExpenseReport30Purchased",
		"isExpenseReport40Purchased", "isExpenseReport50Purchased", "isExpenseReport60Purchased"
	};

	// True when a report has been bought and not yet submitted: one of the flags is "YES"
	public static boolean alreadyPurchased(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		for (String flag : PURCHASE_FLAGS) {
			if (sp.getString(flag, "NO").equals("YES"))
				return true;
		}
		return false;
	}

	// True when a bought report belongs to the current activity ("purchasedactivity" is its label)
	public static boolean currentActivityIsPurchased(Context context) {
		if (!alreadyPurchased(context))
			return false;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString("purchasedactivity", "").equals(sp.getString("costcenter_label", ""));
	}

	// ---- UI and device ----

	public static void hideSoftKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && view != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void enforceSoftKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
	}

	// A hardware keyboard that is attached and not hidden
	public static boolean isHardwareKeyboardAvailable(Context context) {
		Configuration config = context.getResources().getConfiguration();
		return config.keyboard == Configuration.KEYBOARD_QWERTY && config.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES;
	}

	public static void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void mLockScreenRotation(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}

	// Closes every screen of the app
	public static void stopApp(Activity activity) {
		activity.finishAffinity();
	}

	// The BlackBerry 10 Android runtime runs on QNX
	public static boolean isBB10() {
		return "qnx".equalsIgnoreCase(System.getProperty("os.name"));
	}

	public static boolean detectOpenGLES20(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am == null ? null : am.getDeviceConfigurationInfo();
		return info != null && info.reqGlEsVersion >= 0x20000;
	}

	private static PhoneStateListener phoneStateListener = null;

	// Listens to the phone's service state and cell, which go into each new record; without the
	// permission it does nothing
	@SuppressWarnings("deprecation")
	public static void startServiceState(Context context) {
		// from the app's start on, getServer() reads the "server" setting
		keepContext(context);
		try {
			TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			if (tm == null || phoneStateListener != null)
				return;
			phoneStateListener = new PhoneStateListener() {
				@Override
				public void onServiceStateChanged(ServiceState state) {
					writeLog("service state " + state.getState() + "\n");
				}

				@Override
				public void onCellLocationChanged(CellLocation location) {
					setCell(location);
				}
			};
			tm.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CELL_LOCATION);
			setCell(tm.getCellLocation());
		} catch (Exception e) {
			writeLog("startServiceState: " + e + "\n");
		}
	}

	private static synchronized void setCell(CellLocation location) {
		CellID cell = new CellID();
		if (location instanceof GsmCellLocation) {
			cell.cellId = ((GsmCellLocation) location).getCid();
			cell.lac = ((GsmCellLocation) location).getLac();
		} else if (location instanceof CdmaCellLocation) {
			cell.cellId = ((CdmaCellLocation) location).getBaseStationId();
			cell.lac = ((CdmaCellLocation) location).getNetworkId();
		} else {
			return;
		}
		currentCell = cell;
	}

	// A file path for a picked document: a file Uri's own path, otherwise a copy of the content in
	// the files folder under its display name, ending in ".pdf". Null when it cannot be read.
	public static String getPathFromUrl(Context context, Uri uri) {
		try {
			if ("file".equals(uri.getScheme()))
				return uri.getPath();
			String name = null;
			Cursor cursor = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst())
					name = cursor.getString(0);
				cursor.close();
			}
			if (name == null)
				name = uri.getLastPathSegment();
			name = new File(name.replace(':', '_')).getName();
			if (!name.toLowerCase(Locale.US).endsWith(".pdf"))
				name += ".pdf";
			InputStream in = context.getContentResolver().openInputStream(uri);
			if (in == null)
				return null;
			File copy = new File(context.getFilesDir(), name);
			OutputStream out = new FileOutputStream(copy);
			try {
				byte[] buffer = new byte[16384];
				int n;
				while ((n = in.read(buffer)) != -1)
					out.write(buffer, 0, n);
			} finally {
				out.close();
				in.close();
			}
			return copy.getPath();
		} catch (Exception e) {
			writeLog("getPathFromUrl " + uri + ": " + e + "\n");
			return null;
		}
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
}
