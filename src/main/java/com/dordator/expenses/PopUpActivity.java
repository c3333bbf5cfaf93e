/*
 * Shows a popup form for the custom fields listed in uidef.xml and returns the entered values to
 * ReceiptActivity as activity-result extras. onCreate first runs parseAttributes, which reads the
 * field definitions and the launching intent's extras (forceenter, tooltip, filename). It then
 * runs initLayout, which reveals up to two slots per field type in the popup layout, sizes the
 * three buttons and may show a one-time tooltip. submitPressed collects the values by view tag,
 * while skip, cancel and back finish either with no data or with only the filename and tag.
 * Default shared preferences hold per-tag settings and the tooltip-read flag shared by both dialog
 * paths.
 */
package com.dordator.expenses;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dordator.expenses.Helper.Entry;
import com.dordator.expenses.Helper.Helpers;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Field values travel back only through setResult extras, so the caller must have started this
 * activity for a result to receive them.
 */
public class PopUpActivity extends FragmentActivity {

	// Popup screen that collects the custom field values defined in uidef.xml
	Button cancelButton;
	ListView lv;

	String type;
	String key;
	/**
	 * Preference-key segment used in "cf#<tag>#..." and "_cf#<tag>#tooltip#read"; parseAttributes
	 * sets it to "popup", and intentAttributes derives it from the "tag" extra instead.
	 */
	String tag;
	boolean hasskip = false; //indicated if this pop up activity has skip button

	String description;

	/**
	 * Copied from the "filename" extra and echoed back unchanged in every result intent that
	 * carries data.
	 */
	String uifilename;

	TextView titleText;

	// Dropdown specific objects
	Entry entry;
	ArrayList<HashMap<String, String>> menuItems;
	HashMap<String, String> map;
	SearchView searchView;

	/**
	 * True only when the "forceenter" extra is the string "true"; it hides the skip button and
	 * makes back return filename and tag.
	 */
	boolean forceenter;
	String tooltip; //tooltip to display upon opening the Popup

	//UI of popup activity
	String instructions;
	/**
	 * Field definitions parsed from uidef.xml; initLayout walks them in order, so their sequence
	 * decides which slot (first or second) each field fills.
	 */
	ArrayList<CFObject> cfObjects;

	/**
	 * Holds per-tag display settings (title, cancel and search-view flags, tooltip, XML filename)
	 * read by intentAttributes.
	 */
	Helpers helper;

	// XML node keys
	static final String key_id = "key";
	static final String desc_details = "description";
	final int RETRIEVE_DONE = 0;
	final int UNKNOWN_ERROR = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Orientation is locked on every SDK level except Build.VERSION_CODES.O (API 26), where
		// the requested orientation is left unchanged.
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		}
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or the framework throws when the
		// feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup);

		// Must precede initLayout, which reads cfObjects, forceenter, tooltip and tag set here.
		parseAttributes();

		initLayout();

	}

	private void parseAttributes() {
		//Get intent
		Intent intent = getIntent();
		if (intent != null) {
			try {
				cfObjects = Util.processDefXML(getApplicationContext(), "uidef.xml");

				helper = new Helpers();

				Bundle extras = intent.getExtras();
				if (extras != null) {
					if (extras.containsKey("forceenter")) {
						// Any value other than "true", including "false" or an empty string,
						// leaves forceenter at its default false.
						if (extras.getString("forceenter", "").equals("true")) {
							forceenter = true;
						}
					}

					if (extras.containsKey("tooltip")) {
						tooltip = extras.getString("tooltip", "");
					}

					if (extras.containsKey("filename")) {
						uifilename = extras.getString("filename");
					}
				}
				// The tag is fixed rather than taken from the intent, so the tooltip-read flag for
				// this path is always stored under "_cf#popup#tooltip#read".
				tag = "popup";
			} catch (Exception e) {

			}
		}
	}

	private void intentAttributes() {
		//Get intent
		Intent intent = getIntent();
		if (intent != null) {
			helper = new Helpers();

			Bundle extras = intent.getExtras();
			if (extras != null) {

				if (extras.containsKey("tag")) {
					tag = extras.getString("tag");
					// Strips view-name suffixes so that, for example, "amount_button" and
					// "amount_title" both map to the tag "amount" and share one set of preference
					// keys.
					tag = tag.replace("_button", "");
					tag = tag.replace("_text", "");
					tag = tag.replace("_title", "");
				}

				boolean newreceipt = false;
				// Only the presence of "fromMain" counts; its value is never read.
				if (extras.containsKey("fromMain")) {
					newreceipt = true;
				}

				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

				// A stored read flag suppresses the tooltip, whatever boolean value the flag
				// holds.
				if (sharedPrefs.contains("_cf#" + tag + "#tooltip#read")) {
					tooltip = null;
				}

				helper.Title = sharedPrefs.getString("cf#" + tag + "#title", null);
				helper.SearchViewTitle = sharedPrefs.getString("cf#" + tag + "#searchview_title", null);
				helper.SearchView = sharedPrefs.getBoolean("cf#" + tag + "#searchview", false);

				// This local value comes from preferences and shadows the forceenter field; the
				// cancel button is hidden only when it is true and the popup was not opened from
				// main.
				boolean forceenter = sharedPrefs.getBoolean("cf#" + tag + "#forceenter", false);
				if (!newreceipt && forceenter) {
					helper.CancelButton = false;
				}
			}

			// TextUtils.isEmpty already covers both null and "", so the title is applied only when
			// uidef supplied a non-empty one.
			if (TextUtils.isEmpty(helper.Title) || helper.Title.isEmpty()) {
				//no need to process, as Title was not set in uidef
			} else {
				if (titleText != null) {
					titleText.setText(helper.Title);
				}
			}

			// CancelButton is a nullable Boolean; null leaves the button as laid out, and only an
			// explicit false hides it.
			if (helper.CancelButton != null) {
				if (!helper.CancelButton) {
					if (cancelButton != null) {
						cancelButton.setVisibility(View.GONE);
					}
				}
			}

			if (helper.XMLFilename != null && !helper.XMLFilename.isEmpty()) {
				//save file to be used later on
				helper.saveFile(getApplicationContext(), helper.XMLFilename);
			}

			if (helper.SearchView != null) {
				if (!helper.SearchView) {
					if (searchView != null) {
						searchView.setVisibility(View.GONE);
					}
				} else {
					if (searchView != null) {
						searchView.setQueryHint(helper.SearchViewTitle);
					}
				}
			}

			if (helper.Tooltip != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// 2. Chain together various setter methods to set the dialog characteristics
				builder.setMessage(helper.Tooltip);
				// The OK handler writes the read flag before cancelling, so later openings with
				// the same tag skip this dialog; commit writes synchronously.
				builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor editor = sharedPrefs.edit();

						// save to tell app that tooltip was shown and should not be displayed again
						editor.putBoolean("_cf#" + tag + "#tooltip#read", true);
						editor.commit();

						dialog.cancel();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
	}

	/**
	 * Reports only whether the "PopUpDropdown" preference key exists; its stored value is ignored.
	 */
	private boolean fromNewReceipt() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (sharedPrefs.contains("PopUpDropdown")) {
			return true;
		} else {
			return false;
		}
	}

	public void submitPressed(View view) {
		// Fields are found by tag under the content root, so a slot that is present but hidden in
		// the layout is still read and sent.
		View v = findViewById(android.R.id.content);
		Intent resultIntent = new Intent(PopUpActivity.this, ReceiptActivity.class);

		//Fill up the intent with the filled up details
		EditText et = (EditText) v.findViewWithTag("text_text");
		if (et != null) {
			resultIntent.putExtra("text", et.getText().toString());
		}

		et = (EditText) v.findViewWithTag("text2_text");
		if (et != null) {
			resultIntent.putExtra("text2", et.getText().toString());
		}

		CheckBox cb = (CheckBox) v.findViewWithTag("checkbox_box");
		if (cb != null) {
			// Checkbox state is sent as the strings "On" and "Off", not as a boolean extra.
			if (cb.isChecked()) {
				if (cb != null) {
					resultIntent.putExtra("checkbox", "On");
				}
			} else {
				if (cb != null) {
					resultIntent.putExtra("checkbox", "Off");
				}
			}
		}
		if (cb != null) {
			cb = (CheckBox) v.findViewWithTag("checkbox2_box");
			if (cb.isChecked()) {
				if (cb != null) {
					resultIntent.putExtra("checkbox2", "On");
				}
			} else {
				if (cb != null) {
					resultIntent.putExtra("checkbox2", "Off");
				}
			}
		}

		et = (EditText) v.findViewWithTag("amount_text");
		if (et != null) {
			resultIntent.putExtra("amount", et.getText().toString());
		}

		et = (EditText) v.findViewWithTag("amount2_text");
		if (et != null) {
			resultIntent.putExtra("amount2", et.getText().toString());
		}

		// Date and time values are sent exactly as displayed, either the preset from currentDate
		// or currentTime or whatever a picker wrote into the view.
		TextView tv = (TextView) v.findViewWithTag("date_text");
		if (tv != null) {
			resultIntent.putExtra("date", tv.getText().toString());
		}

		tv = (TextView) v.findViewWithTag("date2_text");
		if (tv != null) {
			resultIntent.putExtra("date2", tv.getText().toString());
		}

		tv = (TextView) v.findViewWithTag("time_text");
		if (tv != null) {
			resultIntent.putExtra("time", tv.getText().toString());
		}

		tv = (TextView) v.findViewWithTag("time2_text");
		if (tv != null) {
			resultIntent.putExtra("time2", tv.getText().toString());
		}

		// filename is always added, even when uifilename is null.
		resultIntent.putExtra("filename", uifilename);

		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

	public void skipPressed(View view) {
		// Send back to receipt activity without any values
		setResult(Activity.RESULT_OK, null);
		finish();
	}

	// Short-cut method to grab current date (for preset value)
	// Default return String is in the format: "2-Jan 20"

	public String currentDate() {
		// Day of month, the default locale's short month name, then the year modulo 100, which is
		// not zero-padded: a year ending in 05 yields 5.
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		DateFormatSymbols dfs = new DateFormatSymbols();
		return cal.get(Calendar.DATE) + "-" + dfs.getShortMonths()[month] + " " + year % 100;
	}

	// Short-cut method to grab current time (for preset value)
	// Default return String is in the format: "23:27"

	public String currentTime() {
		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		String hours = "" + hour;
		String mins = "" + minute;
		// Only minutes are zero-padded, so hour 7 and minute 5 give "7:05" while hour 14 and
		// minute 30 give "14:30".
		if (minute < 10) {
			mins = "0" + minute;
		}
		return hours + ":" + mins;
	}

	private void initLayout() {
		//determine the width of the buttons using the longest text of all 3 buttons
		Button submitButton = (Button) findViewById(R.id.submit_button);
		Button skipButton = (Button) findViewById(R.id.skip_button);
		Button cancelBtn = (Button) findViewById(R.id.cancel_button);

		// Button sizing runs only when all three buttons exist, because they share one width.
		if (submitButton != null && skipButton != null && cancelBtn != null) {
			int submit_length = submitButton.getText().toString().length();
			int skip_length = skipButton.getText().toString().length();
			int cancel_length = cancelBtn.getText().toString().length();

			// The branches select the longest label; for example submit 6, skip 4 and cancel 6
			// characters takes the cancel branch, so longest is 6.
			int longest = 1;
			if (submit_length > skip_length) {
				if (submit_length > cancel_length) {
					longest = submit_length;
				} else {
					longest = cancel_length;
				}
			} else {
				if (submit_length > cancel_length || skip_length > cancel_length) {
					longest = skip_length;
				} else {
					longest = cancel_length;
				}
			}

			// Continuing that example, (6 * 10) + 10 = 70 dp, which is then converted to pixels
			// for the current screen density.
			int modSize = (longest * 10) + 10;
			int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, modSize, getResources().getDisplayMetrics());

			LinearLayout.LayoutParams mlp = (LinearLayout.LayoutParams) submitButton.getLayoutParams();
			mlp.width = px;
			submitButton.setLayoutParams(mlp);

			mlp = (LinearLayout.LayoutParams) skipButton.getLayoutParams();
			mlp.width = px;
			skipButton.setLayoutParams(mlp);

			// The cancel button sits in a FrameLayout, unlike the other two, so its params must be
			// cast to FrameLayout.LayoutParams or the cast fails.
			FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) cancelBtn.getLayoutParams();
			flp.width = px;
			cancelBtn.setLayoutParams(flp);
		}

		LinearLayout layout = (LinearLayout) findViewById(R.id.popup_layout);
		if (layout != null) {
			//count the fields of each type; the first two of each type are shown
			int date = 1; // there could be multiple dates
			int time = 1; // there could be multiple times
			int text = 1;
			int amount = 1;
			int checkbox = 1;
			for (CFObject cfObject : cfObjects) {
				if (cfObject.type.equals("date")) {
					if (date == 1) {
						LinearLayout layoutdate = (LinearLayout) layout.findViewById(R.id.date1_layout);
						layoutdate.setVisibility(View.VISIBLE);

						if (cfObject.instructions != null) {
							TextView instructionsText = (TextView) layout.findViewById(R.id.instructions_date1);
							if (instructionsText != null) {
								instructionsText.setVisibility(View.VISIBLE);
								instructionsText.setText(cfObject.instructions);
							}
						}

						// This local titleText shadows the field of the same name and holds the
						// date display, preset to today's date.
						TextView titleText = (TextView) layout.findViewById(R.id.date_title);
						if (titleText != null) {
							titleText.setText(currentDate());
						}
					} else if (date == 2) {
						LinearLayout layoutdate = (LinearLayout) layout.findViewById(R.id.date2_layout);
						layoutdate.setVisibility(View.VISIBLE);

						if (cfObject.instructions != null) {
							TextView instructionsText = (TextView) layout.findViewById(R.id.instructions_date2);
							instructionsText.setVisibility(View.VISIBLE);
							instructionsText.setText(cfObject.instructions);
						}

						TextView titleText = (TextView) layout.findViewById(R.id.date2_title);
						if (titleText != null) {
							titleText.setText(currentDate());
						}
					}
					// Incremented after every date definition, so the next one goes to the
					// following slot even when the first had no instructions.
					date++;
				}

				if (cfObject.type.equals("time")) {
					if (time == 1) {
						LinearLayout layouttime = (LinearLayout) layout.findViewById(R.id.time1_layout);
						layouttime.setVisibility(View.VISIBLE);

						if (cfObject.instructions != null) {
							TextView instructionsText = (TextView) layout.findViewById(R.id.instructions_time1);
							instructionsText.setVisibility(View.VISIBLE);
							instructionsText.setText(cfObject.instructions);
						}

						// The time display is preset to the current time in the format from
						// currentTime.
						TextView titleText = (TextView) layout.findViewById(R.id.time_title);
						if (titleText != null) {
							titleText.setText(currentTime());
						}
					} else if (time == 2) {
						LinearLayout layouttime = (LinearLayout) layout.findViewById(R.id.time2_layout);
						layouttime.setVisibility(View.VISIBLE);

						if (cfObject.instructions != null) {
							TextView instructionsText = (TextView) layout.findViewById(R.id.instructions_time2);
							instructionsText.setVisibility(View.VISIBLE);
							instructionsText.setText(cfObject.instructions);
						}

						TextView titleText = (TextView) layout.findViewById(R.id.time2_title);
						if (titleText != null) {
							titleText.setText(currentTime());
						}
					}
					time++;
				}

				// Text, amount and checkbox slots have no preset value; only the input and its
				// optional instructions are made visible.
				if (cfObject.type.equals("text")) {
					if (text == 1) {
						EditText editText = (EditText) layout.findViewById(R.id.text_text);
						editText.setVisibility(View.VISIBLE);

						if (cfObject.instructions != null) {
							TextView instructionsText = (TextView) layout.findViewById(R.id.instructions_text);
							instructionsText.setVisibility(View.VISIBLE);
							instructionsText.setText(cfObject.instructions);
						}
					} else if (text == 2) {
						EditText editText = (EditText) layout.findViewById(R.id.text2_text);
						editText.setVisibility(View.VISIBLE);

						if (cfObject.instructions != null) {
							TextView instructionsText = (TextView) layout.findViewById(R.id.instructions_text2);
							instructionsText.setVisibility(View.VISIBLE);
							instructionsText.setText(cfObject.instructions);
						}
					}
					text++;
				}

				if (cfObject.type.equals("amount")) {
					if (amount == 1) {
						EditText editText = (EditText) layout.findViewById(R.id.amount_text);
						editText.setVisibility(View.VISIBLE);

						if (cfObject.instructions != null) {
							TextView instructionsText = (TextView) layout.findViewById(R.id.instructions_amount);
							instructionsText.setVisibility(View.VISIBLE);
							instructionsText.setText(cfObject.instructions);
						}
					} else if (amount == 2) {
						EditText editText = (EditText) layout.findViewById(R.id.amount2_text);
						editText.setVisibility(View.VISIBLE);

						if (cfObject.instructions != null) {
							TextView instructionsText = (TextView) layout.findViewById(R.id.instructions_amount2);
							instructionsText.setVisibility(View.VISIBLE);
							instructionsText.setText(cfObject.instructions);
						}
					}
					amount++;
				}

				if (cfObject.type.equals("checkbox")) {
					if (checkbox == 1) {
						CheckBox chk = (CheckBox) layout.findViewById(R.id.checkbox_box);
						chk.setVisibility(View.VISIBLE);

						if (cfObject.instructions != null) {
							TextView instructionsText = (TextView) layout.findViewById(R.id.instructions_checkbox);
							instructionsText.setVisibility(View.VISIBLE);
							instructionsText.setText(cfObject.instructions);
						}
					} else if (checkbox == 2) {
						CheckBox chk = (CheckBox) layout.findViewById(R.id.checkbox2_box);
						chk.setVisibility(View.VISIBLE);

						if (cfObject.instructions != null) {
							TextView instructionsText = (TextView) layout.findViewById(R.id.instructions_checkbox2);
							instructionsText.setVisibility(View.VISIBLE);
							instructionsText.setText(cfObject.instructions);
						}
					}
					checkbox++;
				}
			}

			// Runs after the field loop and overrides the layout's skip button visibility.
			if (forceenter) {
				//override skip button not to be seen / visible
				Button skipBtn = (Button) findViewById(R.id.skip_button);
				if (skipBtn != null) {
					skipBtn.setVisibility(View.GONE);
				}
			}

			// A non-null tooltip from the intent is shown once per tag; the read flag stored by
			// the OK button stops later openings from showing it again.
			if (tooltip != null) {
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				boolean tooltipShown = sharedPrefs.getBoolean("_cf#" + tag + "#tooltip#read", false);

				if (!tooltipShown) {
					// 1. Instantiate an AlertDialog.Builder with its constructor
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					// 2. Chain together various setter methods to set the dialog characteristics
					builder.setMessage(tooltip);
					builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
							SharedPreferences.Editor editor = sharedPrefs.edit();

							// save to tell app that tooltip was shown and should not be displayed again
							editor.putBoolean("_cf#" + tag + "#tooltip#read", true);
							editor.commit();

							dialog.cancel();
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		}
	}

	// Date picker dialog
	public void launchDate(View view) {
		// The clicked view is handed to the fragment before it is shown under the fragment tag
		// "datePicker".
		DatePickerFragment datePicker = new DatePickerFragment();

		datePicker.setView(view);

		// Show the DatePickerDialog
		datePicker.show(getSupportFragmentManager(), "datePicker");
	}

	// Time picker spinner dialog
	public void launchTime(View view) {
		// Same flow as launchDate, using the fragment tag "timePicker".
		TimePickerFragment timePicker = new TimePickerFragment();

		timePicker.setView(view);

		// Show the TimePickerDialog
		timePicker.show(getSupportFragmentManager(), "timePicker");
	}

	private void updatePopupList() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Deletes the "PopUpDropdown" key, so fromNewReceipt returns false afterwards.
		if (sharedPrefs.contains("PopUpDropdown")) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.remove("PopUpDropdown");
			editor.commit();
		}
	}

	public void CancelDropdownAcitivyt(View v) {
		// Directly go back to Receipt Activity

		Intent i = new Intent(PopUpActivity.this, ReceiptActivity.class);
		// Cancel returns RESULT_CANCELED with the filename and tag so the caller can tell which
		// popup was dismissed.
		i.putExtra("filename", uifilename);
		i.putExtra("tag", tag);
		setResult(Activity.RESULT_CANCELED, i);
		finish();
	}

	@Override
	public void onBackPressed() {
		//go back to ReceiptActivity with the filename and tag

		if (forceenter) {
			Intent i = new Intent(PopUpActivity.this, ReceiptActivity.class);
			i.putExtra("filename", uifilename);
			i.putExtra("tag", tag);
			setResult(Activity.RESULT_CANCELED, i);
			finish();
		} else {
			setResult(Activity.RESULT_CANCELED, null);
			finish();
		}
	}
}
