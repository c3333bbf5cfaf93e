/*
 * Shows a list of saved notes, each a term with an optional ID, kept in the default shared
 * preferences under "frequententries" as newline-separated pairs. Two parallel lists hold the
 * terms and IDs, and every add, delete and load keeps them the same length. The adapter reads
 * those lists and adds blank padding rows after them. Adding goes through a dialog with filtered
 * input that appends to both lists, saves and refreshes. Tapping a stored row sends its ID, or its
 * term when the ID is empty, back to the calling activity as "notes_string" and finishes. A
 * one-time tip dialog appears until its OK is pressed.
 */
package com.dordator.expenses;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;

public class NotesActivity extends Activity {

    /**
     * Adapter over notesTerms and notesIDs. Its constructor loads the stored notes at once, so
     * both lists must exist before it is built.
     */
    NotesAdapter mAdapter;

    /**
     * Compared with mAdapter.getCount(), which includes the blank padding rows. With 6 padding
     * rows the limit dialog therefore appears once 244 notes are stored, and with 14 padding rows
     * once 242 are stored.
     */
    protected final static int MAX_NOTES = 256;         // Display no more that this number of notes

    /**
     * Parallel lists: index i of notesTerms and index i of notesIDs together form one note.
     */
    ArrayList<String> notesTerms;
    ArrayList<String> notesIDs;

    final int RESULT_CLOSE_ALL = 50;
    /**
     * Set when Back is pressed or by the handler, and cleared again in onStop.
     */
    private boolean _backKeyPressed = false;
    View textEntryView;
    ListView2 lv = null;
    /**
     * Read by ItemSelector. While this is true and the list is untouched, an automatic first
     * selection of row 1 is moved back to row 0.
     */
    boolean _focusListView = true;
    boolean _listViewTouched = false;

    /**
     * Request code for the settings screen opened from onCreateOptionsMenu.
     */
    private static final int SETTINGS_CALL = 0;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Asks Util to reload the banner for the notes screen after a configuration change, such
        // as rotation on a tablet.
        Util.reloadBanner(this, "notes");
    }


    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The lock is requested before super.onCreate on every API level except O. The tablet and
        // phone checks below may replace it.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }


        super.onCreate(savedInstanceState);
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);

            if(isTablet){
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);  // A tablet so it can be rotated both
            } else {
                // Phones are forced into portrait only when they are not already in portrait.
                if (this.getResources().getConfiguration().orientation != android.content.res.Configuration.ORIENTATION_PORTRAIT)
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            // Must run before setContentView, because window features cannot be requested after
            // the content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            try {
                WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display d = w.getDefaultDisplay();

                // Both lists are created before the adapter, because its constructor fills them
                // from preferences straight away.
                notesTerms = new ArrayList<String>();
                notesIDs = new ArrayList<String>();

                mAdapter = new NotesAdapter(this, this);

                this.getWindow().setWindowAnimations(android.R.style.Animation_Toast);
                setContentView(R.layout.notesscreen);
                // Pad the content so it stays clear of the system bars and the soft keyboard
                ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (view, windowInsets) -> {
                    Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                    Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
                    // Bottom padding takes the larger of the navigation bar inset and the keyboard
                    // inset. While the keyboard is open, the list and add button sit above it
                    // rather than behind it.
                    view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
                    // Returning the insets unchanged leaves them available to child views.
                    return windowInsets;
                });
                lv = (ListView2) findViewById(R.id.notes_list);
                lv.setAdapter(mAdapter);

                // Handle Add New key
                ImageButton addButton = (ImageButton) findViewById(R.id.notes_add_button);
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Once the limit is reached, only an information dialog appears and no
                        // entry view is inflated.
                        if (mAdapter.getCount() == MAX_NOTES) {
                            new AlertDialog.Builder(NotesActivity.this)
                                    .setTitle(R.string.dialog_too_many_notes_title)
                                    .setMessage(R.string.dialog_too_many_notes)
                                    .setNeutralButton(R.string.alert_dialog_ok,  new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .show();
                        } else {
                            // A fresh entry view is inflated for each add, so text from an earlier
                            // add does not carry over. The textEntryView field keeps it for the
                            // Add button handler.
                            LayoutInflater factory = LayoutInflater.from(NotesActivity.this);
                            // Reset EditTexts after first View
                            textEntryView = factory.inflate(R.layout.notes_entry, null);
                            // Filter Added Noted
                            EditText mEditText = (EditText) textEntryView.findViewById(R.id.notes_label);
                            // Both fields get the character filter and a Done action on the soft
                            // keyboard.
                            applyInputFilter(mEditText);
                            mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                            EditText mEditText2 = (EditText) textEntryView.findViewById(R.id.notes_name);
                            applyInputFilter(mEditText2);
                            mEditText2.setImeOptions(EditorInfo.IME_ACTION_DONE);

                            final Dialog addDialog = new AlertDialog.Builder(NotesActivity.this)
                                    .setTitle(R.string.dialog_add_notes)
                                    .setView(textEntryView)
                                    .setNegativeButton(R.string.alert_dialog_back, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .setPositiveButton(R.string.alert_dialog_add, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // The name field feeds notesTerms and the label field
                                            // feeds notesIDs. Setting the filter again here only
                                            // affects later edits, not text already typed.
                                            EditText mEditText = (EditText) textEntryView.findViewById(R.id.notes_name);
                                            applyInputFilter(mEditText);
                                            String newString = mEditText.getText().toString();
                                            EditText mEditText2 = (EditText) textEntryView.findViewById(R.id.notes_label);
                                            applyInputFilter(mEditText2);
                                            String newString2 = mEditText2.getText().toString();
                                            // An empty name cancels the add and shows a warning
                                            // that can only be closed with OK. An empty label is
                                            // accepted and stored as an empty ID.
                                            if (newString.length() == 0) {
                                                AlertDialog warningDialog = new AlertDialog.Builder(NotesActivity.this)
                                                        .setTitle(R.string.title_notes_no_entry)
                                                        .setMessage(R.string.dialog_notes_no_entry)
                                                        .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                            }
                                                        })
                                                        .show();
                                                warningDialog.setCanceledOnTouchOutside(false);
                                                warningDialog.setCancelable(false);
                                            } else {
                                                // Both lists grow together. The whole set is then
                                                // rewritten to preferences before the list view
                                                // refreshes.
                                                notesTerms.add(newString);
                                                notesIDs.add(newString2);
                                                saveNotes();
                                                mAdapter.notifyDataSetChanged();
                                            }
                                        }
                                    })
                                    .create();
                            EditText name = (EditText) textEntryView.findViewById(R.id.notes_name);
                            name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    // When either field gains focus and no hardware keyboard is
                                    // found, the dialog window is told to keep the soft keyboard
                                    // shown.
                                    if (hasFocus && !Util.isHardwareKeyboardAvailable(NotesActivity.this.getApplicationContext())) {
                                        addDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                    }
                                }
                            });

                            EditText label = (EditText) textEntryView.findViewById(R.id.notes_label);
                            label.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    if (hasFocus && !Util.isHardwareKeyboardAvailable(NotesActivity.this.getApplicationContext())) {
                                        addDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                    }
                                }
                            });
                            // Back and outside touches are ignored, so the dialog closes only
                            // through its Back or Add button.
                            addDialog.setCanceledOnTouchOutside(false);
                            addDialog.setCancelable(false);
                            addDialog.show();

                            // Centre the dialog title
                            TextView addDialogTitle = (TextView) addDialog.findViewById(NotesActivity.this.getResources()
                                    .getIdentifier("alertTitle", "id", "android"));
                            // The title view is looked up by the framework's internal id name and
                            // may not exist, hence the null check.
                            if (addDialogTitle != null) {
                                addDialogTitle.setGravity(Gravity.CENTER);
                            }
                        }
                    }
                });

                // Show the notes tip once
                if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ShownNotesTip", false)) {
                    // The flag is written only in the OK handler, and the dialog cannot be
                    // cancelled. The tip therefore reappears on every create until OK is pressed.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setView(getLayoutInflater().inflate(R.layout.titlebar, null));
                    TextView tipTitle = new TextView(this);
                    tipTitle.setText(R.string.tip);
                    tipTitle.setTextSize(24.0f);
                    tipTitle.setTextColor(Color.WHITE);
                    tipTitle.setGravity(Gravity.CENTER);
                    builder.setCustomTitle(tipTitle);
                    builder.setTitle(R.string.tip);
                    builder.setMessage(getResources().getString(R.string.notes_tip));
                    builder.setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(NotesActivity.this).edit();
                            editor.putBoolean("ShownNotesTip", true);
                            editor.commit();
                        }
                    });
                    AlertDialog tipDialog = builder.show();
                    tipDialog.setCanceledOnTouchOutside(false);
                    tipDialog.setCancelable(false);
                    ((TextView) tipDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
                    TextView tipDialogTitle = (TextView) tipDialog.findViewById(getResources()
                            .getIdentifier("alertTitle", "id", "android"));
                    if (tipDialogTitle != null) {
                        tipDialogTitle.setGravity(Gravity.CENTER);
                    }
                }
            } catch (Exception e) {
            }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sets plain text input and replaces the field's filters with one that keeps only characters
     * in the listed Unicode ranges. Each inserted character is tested on its own. A paste keeps
     * its allowed characters in their order and drops the rest without notice. An empty source, as
     * sent for a deletion, passes through unchanged.
     */
    private void applyInputFilter(EditText m) {
        m.setInputType(InputType.TYPE_CLASS_TEXT);  // Remove prediction
        m.setFilters(new InputFilter[]{new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String result = "";
                if (source.equals("")) {  // for backspace
                    return source;
                }
                String str = source.toString();
                for (int i = 0; i < source.length(); ++i) {
                    // Each one-character substring is matched against the whole class; the
                    // trailing + still accepts a single character.
                    String line = str.substring(i, i + 1);
                    // Keep only characters inside the allowed Unicode ranges
                    String reg = "[\\u4E00-\\u9FA5"
                    + "\\u0020-\\u0021\\u0023-\\u0026\\u0028-\\u003F\\u0041-\\u00A5"
                    + "\\u00C0-\\u03FF"
                    + "\\u0400-\\u04FF"
                    + "\\u0590-\\u074F"
                    + "\\u0E00-\\u0E5B"
                    + "\\u1100-\\u11FF"
                    + "\\u1700-\\u1715"
                    + "\\u20A0-\\u20C0"  // Currency symbols
                    + "\\u3130-\\u318E"
                  + "\\uA960-\\uA97C"  // Korean
                    + "\\uAC00-\\uD7A3"
                 + "\\uD7B0-\\uD7FB"
                    + "\\u3040-\\u30FF]+";   // Period and comma allowed
                    // Characters below the first range, such as newline, never match and are
                    // dropped. Stored entries therefore cannot contain the separator that
                    // saveNotes writes.
                    if (line.matches(reg)) {
                        result += line;
                    }
                }
                return result;
            }
        }});
    }

    /**
     * Sets up the list for single choice with focusable items, shows the empty view when there is
     * no data, and attaches ItemSelector.
     */
    public void initListview() {
        lv = (ListView2) findViewById(R.id.notes_list);
        lv.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        lv.setItemsCanFocus(true);
        // Make Items Look Better
        lv.setCacheColorHint(0); //make scrolling less jumpy

        // No Data to show
        lv.setEmptyView(findViewById(R.id.empty));
        lv.setAdapter(mAdapter);
        lv.setOnItemSelectedListener(new ItemSelector());
    }

    /**
     * Tracks list selection to steer focus between the list itself and the EditTexts inside its
     * rows.
     */
    class ItemSelector implements AdapterView.OnItemSelectedListener {

        private int _lastSelected = -1;
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                   long id) {
            // Deal with the top rows

            if (position == 1) {
                // Only the first automatic move onto row 1 is redirected: selection goes back to
                // row 0 and _focusListView is cleared. Later selections of row 1 are then kept.
                if (_focusListView && !_listViewTouched) {
                    _focusListView = false;
                    parent.setSelection(0);
                    _lastSelected = 0;                          // Skipped the first
                    _listViewTouched = false;
                    return;
                }
            }

            // Any other selection lets the row children take focus after the list.
            parent.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            _lastSelected = position;
            _listViewTouched = false;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // If Nothing Selected Then let the list take focus before its EditTexts
            parent.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the Back flag so it does not carry past this stop.
        _backKeyPressed = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Records the Back press but still passes the key to the default handling.
            _backKeyPressed = true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void exitNotes(View view) {
        // Finishes without calling setResult, so the caller receives the default cancelled result.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // On devices without a hardware menu key, no menu is offered.
        if(!ConfigurationCheck.hasPermanentMenuKey(this)) {
            return false;  // No longer use menu
        }
        // With a menu key, the request for a menu opens settings instead. Returning false keeps
        // any options menu from showing.
        Intent settingsActivity = new Intent(this, SettingsActivity.class);
        startActivityForResult(settingsActivity, SETTINGS_CALL);
        return false;
    }

    /**
     * Reloads both lists from "frequententries", where term lines and ID lines alternate. The
     * limit of -1 keeps trailing empty strings, so a last note with an empty ID survives. For
     * example, "Lunch\n\nTaxi\nT1" splits into four parts: Lunch with no ID, and Taxi with ID T1.
     * An empty or missing preference splits into one part, and the length check then leaves both
     * lists empty.
     */
    public void updateNotes() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String notes = settings.getString("frequententries", "");
        String regexp = "\n";
        String[] nm = notes.split(regexp, -1);
        notesTerms.clear();
        notesIDs.clear();
        if (nm.length > 1) {
            for (int i = 0; i < nm.length; i = i + 2) {
                notesTerms.add(nm[i]);
                notesIDs.add(nm[i+1]);
            }
        }
    }

    /**
     * Writes each note as term, newline, ID, with a newline between notes and none after the last,
     * which is the form updateNotes splits. Lunch with no ID plus Taxi with T1 becomes
     * "Lunch\n\nTaxi\nT1". An empty list writes "", which reads back as no notes. commit writes
     * synchronously.
     */
    public void saveNotes() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        String notes = "";
        for (int i  = 0; i < notesTerms.size(); i++) {
            if (i < notesTerms.size() - 1) {
                notes = notes + notesTerms.get(i) + "\n" + notesIDs.get(i) + "\n";
            }  else notes = notes + notesTerms.get(i) + "\n" + notesIDs.get(i);
        }
        editor.putString("frequententries", notes);
        editor.commit();
    }

    /**
     * Removes the same index from both lists so they stay paired, then saves and refreshes the
     * view.
     */
    public void deleteNote(int index) {
        notesTerms.remove(index);
        notesIDs.remove(index);
        saveNotes();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Presents the stored notes followed by blank padding rows. Each row is bound by its position
     * into notesTerms and notesIDs.
     */
    class NotesAdapter extends BaseAdapter {

        /**
         * Number of blank rows added after the notes; the constructor replaces this value.
         */
        int extra_lines = 10;

        /** Construct this component */
        public NotesAdapter(NotesActivity pt, Context context) {
            // Sort out screen real estate
            WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display d = w.getDefaultDisplay();
            // Padding is 14 rows when the longer display side exceeds 960 pixels or the screen
            // size class is large or xlarge, and 6 rows otherwise.
            if (Math.max(d.getHeight(), d.getWidth()) > 960 ||
                (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE ||
                (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == android.content.res.Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                extra_lines = 14;
            } else extra_lines = 6;

            // Fills the activity's lists from preferences, so those lists must already exist.
            loadNotes();
        }

        private void loadNotes() {
            updateNotes();
        }

        public int getCount() {
            // For example, 3 notes on a small screen give 3 + 6 = 9 rows, with rows 3 to 8 blank.
            return notesTerms.size() + extra_lines;
        }

        /**
         * Returns "term (ID)", or just the term when the ID is empty. For padding rows the list
         * lookup throws, the exception is ignored and "" is returned.
         */
        public Object getItem(int position) {
            String term = "";
            try {
                term = notesTerms.get(position);
                if (notesIDs.get(position).length() > 0) {
                    term = term + " (" + notesIDs.get(position) + ")";
                }
            } catch (Exception e) {}
            return term;
        }

        public long getItemId(int position) {
            // The id of a row is simply its position.
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Rows are recycled, so the listeners below are set again on each bind. They capture
            // the position the row is now showing.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.notes_row, null);
            }

            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View temp) {
                    String note = null;
                    Intent notesMessage = new Intent();

                    // Padding rows fall outside both lists, so taps on them do nothing.
                    if (position < notesIDs.size() && position < notesTerms.size()) {
                        // The ID is preferred over the term. Taxi with T1 returns T1, while Lunch
                        // with no ID returns Lunch.
                        if (notesIDs.get(position).length() > 0) {
                            note = notesIDs.get(position);
                        } else note = notesTerms.get(position);
                        notesMessage.putExtra("notes_string", note);
                        // The chosen text goes back as RESULT_OK to the activity that started this
                        // one for a result.
                        setResult(RESULT_OK, notesMessage);
                        finish();
                    }
                }

            });

            TextView tt = (TextView) v.findViewById(R.id.notes_text);
            String txt = (String) getItem(position);
            if (txt != null) {
                tt.setText(txt);
            }

            ImageButton delete_button = (ImageButton) v.findViewById(R.id.notes_delete_button);
            delete_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteNote(position);
                }
            });
            // Blank rows, including padding rows, hide their delete button. A delete tap therefore
            // only comes from a row that holds a note.
            if (txt.length() == 0) {
                delete_button.setVisibility(View.INVISIBLE);
            } else delete_button.setVisibility(View.VISIBLE);
            return v;
        }
    }

    /**
     * Shows the message with a single OK button that only dismisses it.
     */
    public void showAlert(String message) {
        new AlertDialog.Builder(this)
                .setTitle("Alert")
                .setMessage(message)
                .setNeutralButton("Ok",  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

    /**
     * Replaces a null or empty message with a generic one. Pressing OK finishes the activity.
     */
    public void showAlertAndExit(String message) {
        if (message == null || message.length() == 0) message = "Unknown Error";
        new AlertDialog.Builder(this)
            .setTitle("DORDATOR Expenses Error")
            .setMessage(message)
            .setNeutralButton("Ok",  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                NotesActivity.this.finish();
            }
        })
        .show();
    }

    /**
     * Text shown by the handler's error path, cleared once the alert is shown.
     */
    private String _errorMessage;

    /**
     * A message code of zero or more finishes with result code 1. A negative code sets RESULT_OK
     * and shows _errorMessage, whose OK finishes the activity. Both paths mark Back as pressed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what >= 0) {
                _backKeyPressed = true;
                setResult(1);
                finish();
            } else {
                _backKeyPressed = true;
                setResult(RESULT_OK);
                showAlertAndExit(_errorMessage);
                _errorMessage = "";
            }
        }
    };

}
