/*
 * Serializes a helper's title, search-view title, tooltip and the search-view and cancel-button
 * flags as elements of one "helper" XML element. The file is written privately under the given
 * name. A failure is logged rather than thrown.
 */
package com.dordator.expenses.Helper;

import android.content.Context;
import android.util.Xml;

import com.dordator.expenses.Util;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileOutputStream;

/**
 * The options of a drop-down or popup screen. saveFile keeps them as an XML file in the app's
 * files folder.
 */
public class Helpers {
	public String Title;
	public String SearchViewTitle;
	public String Tooltip;
	public String XMLFilename;
	public Boolean SearchView;
	public Boolean CancelButton;

	public void saveFile(Context context, String fileName) {
		try {
			FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			XmlSerializer xml = Xml.newSerializer();
			xml.setOutput(out, "UTF-8");
			xml.startDocument("UTF-8", true);
			xml.startTag(null, "helper");
			writeTag(xml, "title", Title);
			writeTag(xml, "searchview_title", SearchViewTitle);
			writeTag(xml, "tooltip", Tooltip);
			// The flags are written as "true" or "false". A null flag leaves out its element, as
			// writeTag does for any null value.
			writeTag(xml, "searchview", SearchView == null ? null : SearchView.toString());
			writeTag(xml, "cancelbutton", CancelButton == null ? null : CancelButton.toString());
			xml.endTag(null, "helper");
			xml.endDocument();
			out.close();
		} catch (Exception e) {
			Util.writeLog("Helpers.saveFile " + fileName + ": " + e + "\n");
		}
	}

	/**
	 * Writes nothing for null, so a missing value gives no empty element.
	 */
	private static void writeTag(XmlSerializer xml, String tag, String value) throws java.io.IOException {
		if (value == null)
			return;
		xml.startTag(null, tag);
		xml.text(value);
		xml.endTag(null, tag);
	}
}
