package com.dordator.expenses;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import java.io.File;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists receipts through PhotoAdapter. Row listeners share the keyboard and focus flags held here.
 */
public class ReceiptActivity extends FragmentActivity implements Runnable {
    boolean _listViewTouched; 
    boolean _focusListView; 
    boolean _activityLaunched;
    /**
     * The single view the soft keyboard was forced open for, or null when none. Listeners hide the
     * keyboard for it before another view forces its own.
     */
    View _enforcedSKView; 
    Dialog popup;
    /**
     * Selects rows built by getRowView and turns on the preference-queue handling in getView.
     */
    boolean hasCustomFields;
    private Context mContext;
    /**
     * When non-empty, any row reaching the popup check starts the popups, whatever name
     * PopUpDropdown holds.
     */
    String[] imagePDFFiles;
    private static boolean isDropdownActive = false;
    /**
     * The row that last started the popup activities.
     */
    View lastv = null;

    /**
     * Builds one row per entry in mPhotos. Row i reads its file data and name from imagelist[i].
     */
    class PhotoAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        /**
         * Index-aligned with imagelist. A null entry stands for a placeholder row with all
         * controls hidden.
         */
        private ArrayList<Bitmap> mPhotos = new ArrayList<>();
        private File[] imagelist = null;
        /**
         * Shared across getView calls; it only holds the row built by the latest call.
         */
        View rowView = null;

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The adapter context must be an Activity or this cast throws.
            Activity a = (Activity) mContext;
            // Clearing focus first fires NotesFocusChangedListener on a focused notes field, so
            // its text is saved before rows are rebuilt.
            View currentFocus = a.getCurrentFocus();
            if (currentFocus != null) {
                currentFocus.clearFocus();
            }

            FileData data = null;
            HashMap<String,String> xml = null;
            List<CFObject> elems = null;

            if(hasCustomFields) {
                xml = new HashMap<String, String>();
                String filename = "";

                // Positions beyond the file list keep data null and an empty name.
                if(imagelist != null && position < imagelist.length) {
                     filename = imagelist[position].getName();
                    // Drops the last four characters, the extension: "abc.JPG" becomes "abc".
                    // Names shorter than four characters would throw.
                    filename = filename.substring(0, filename.length() - 4);
                    data = Util.readDataFromFile(mContext, filename);

                    try {
                        Util.readXMLData(mContext, filename, xml);
                    } catch (Exception e) {
                    }
                }

                // Rows without any XML data fall back to the plain receipt layout and get no
                // custom fields.
                if(xml.size() > 0) {

                    try {
                        String uiname = "standard";
                        if (xml.containsKey("uiname")) {
                            uiname = xml.get("uiname");
                        }
                        // If the definition cannot be read, elems stays null and getRowView
                        // receives null.
                        elems = processDefXML("uidef.xml", uiname);
                    } catch (Exception ex) {
                    }

                    rowView = getRowView(position, data, xml, elems, filename);
                }
                else {
                    // Layout direction 1 is View.LAYOUT_DIRECTION_RTL, which selects the mirrored
                    // row layout.
                    if (getResources().getConfiguration().getLayoutDirection() == 1) {
                        rowView = mInflater.inflate(R.layout.receipt_row_rtl, null);
                    } else {
                        rowView = mInflater.inflate(R.layout.receipt_row, null);
                    }
                }
            }
            else {
                if(imagelist != null && position < imagelist.length) {
                    String filename = imagelist[position].getName();
                    filename = filename.substring(0, filename.length() - 4);
                    data = Util.readDataFromFile(mContext, filename);
                }

                if (getResources().getConfiguration().getLayoutDirection() == 1) {
                   rowView = mInflater.inflate(R.layout.receipt_row_rtl, null);
                }
                else {
                   rowView = mInflater.inflate(R.layout.receipt_row, null);
                }
            }

            rowView.setFocusable(true);
            rowView.setFocusableInTouchMode(true);
            // Alpha 0x00 makes the background fully transparent whatever the RGB part is.
            rowView.setBackgroundColor(0x00FFFFFF);
            rowView.setEnabled(true);

            // A null bitmap marks a placeholder row. Its controls are hidden with INVISIBLE rather
            // than GONE, so the row keeps its normal height.
            if (mPhotos.get(position) == null) {
                ImageView thumbnail = (ImageView) rowView.findViewById(R.id.receipt_thumb);
                thumbnail.setVisibility(View.INVISIBLE);

                ImageButton ib = (ImageButton) rowView.findViewById(R.id.delete_button);
                if (ib != null) {
                    ib.setVisibility(View.INVISIBLE);
                }

                EditText et = (EditText) rowView.findViewById(R.id.receipt_notes);
                if (et != null) {
                    et.setVisibility(View.INVISIBLE);
                }

                CheckBox cb = (CheckBox) rowView.findViewById(R.id.receipt_oop);
                if (cb != null) {
                    cb.setVisibility(View.INVISIBLE);
                }

                TextView tv = (TextView) rowView.findViewById(R.id.xxreceipt_label);
                if (tv != null) {
                    tv.setVisibility(View.INVISIBLE);
                }

                tv = (TextView) rowView.findViewById(R.id.receipt_label);
                if (tv != null) {
                    tv.setVisibility(View.INVISIBLE);
                }

                ib = (ImageButton) rowView.findViewById(R.id.notes_add_button);
                if (ib != null) {
                    ib.setVisibility(View.INVISIBLE);
                }

                // Placeholder rows take no focus, so keyboard navigation skips them.
                rowView.setFocusable(false);
                rowView.setFocusableInTouchMode(false);

                if (hasCustomFields) {
                    View view = rowView.findViewById(R.id.LinearLayoutDropDown1);
                    if (view != null) {
                        view.setVisibility(View.INVISIBLE);
                    }

                    view = rowView.findViewById(R.id.LinearLayoutDropDown2);
                    if (view != null) {
                        view.setVisibility(View.INVISIBLE);
                    }

                    view = rowView.findViewById(R.id.LinearLayoutDate1);
                    if (view != null) {
                        view.setVisibility(View.INVISIBLE);
                    }

                    view = rowView.findViewById(R.id.LinearLayoutDate2);
                    if (view != null) {
                        view.setVisibility(View.INVISIBLE);
                    }

                    view = rowView.findViewById(R.id.LinearLayoutTime1);
                    if (view != null) {
                        view.setVisibility(View.INVISIBLE);
                    }

                    view = rowView.findViewById(R.id.LinearLayoutTime2);
                    if (view != null) {
                        view.setVisibility(View.INVISIBLE);
                    }

                    view = rowView.findViewById(R.id.LinearLayoutCheckbox1);
                    if (view != null) {
                        view.setVisibility(View.INVISIBLE);
                    }

                    view = rowView.findViewById(R.id.LinearLayoutCheckbox2);
                    if (view != null) {
                        view.setVisibility(View.INVISIBLE);
                    }

                    view = rowView.findViewById(R.id.LinearLayoutText1);
                    if (view != null) {
                        view.setVisibility(View.INVISIBLE);
                    }

                    view = rowView.findViewById(R.id.LinearLayoutText2);
                    if (view != null) {
                        view.setVisibility(View.INVISIBLE);
                    }

                    view = rowView.findViewById(R.id.LinearLayoutAmount1);
                    if (view != null) {
                        view.setVisibility(View.INVISIBLE);
                    }

                    view = rowView.findViewById(R.id.LinearLayoutAmount2);
                    if (view != null) {
                        view.setVisibility(View.INVISIBLE);
                    }
                }
                // The early return also skips the preference queues below, so placeholder rows
                // never consume queued updates.
                return rowView;
            } else {
                // Rows from getRowView are re-shown explicitly, so a view hidden in its layout
                // still appears for a real receipt.
                if (hasCustomFields) {
                    View view = rowView.findViewById(R.id.LinearLayoutDropDown1);
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    view = rowView.findViewById(R.id.LinearLayoutDropDown2);
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    view = rowView.findViewById(R.id.LinearLayoutDate1);
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    view = rowView.findViewById(R.id.LinearLayoutDate2);
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    view = rowView.findViewById(R.id.LinearLayoutTime1);
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    view = rowView.findViewById(R.id.LinearLayoutTime2);
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    view = rowView.findViewById(R.id.LinearLayoutCheckbox1);
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    view = rowView.findViewById(R.id.LinearLayoutCheckbox2);
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    view = rowView.findViewById(R.id.LinearLayoutText1);
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    view = rowView.findViewById(R.id.LinearLayoutText2);
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    view = rowView.findViewById(R.id.LinearLayoutAmount1);
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    view = rowView.findViewById(R.id.LinearLayoutAmount2);
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                }

                ImageView thumbnail = (ImageView) rowView.findViewById(R.id.receipt_thumb);
                thumbnail.setVisibility(View.VISIBLE);

                ImageButton ib = (ImageButton) rowView.findViewById(R.id.delete_button);
                if (ib != null) {
                    ib.setVisibility(View.VISIBLE);
                }

                EditText et = (EditText) rowView.findViewById(R.id.receipt_notes);
                if (et != null) {
                    et.setVisibility(View.VISIBLE);
                }

                CheckBox cb = (CheckBox) rowView.findViewById(R.id.receipt_oop);
                if (cb != null) {
                    cb.setVisibility(View.VISIBLE);
                }

                TextView tv = (TextView) rowView.findViewById(R.id.xxreceipt_label);
                if (tv != null) {
                    tv.setVisibility(View.VISIBLE);
                }

                tv = (TextView) rowView.findViewById(R.id.receipt_label);
                if (tv != null) {
                    tv.setVisibility(View.VISIBLE);
                }

                ib = (ImageButton) rowView.findViewById(R.id.notes_add_button);
                if (ib != null) {
                    ib.setVisibility(View.VISIBLE);
                }

                rowView.setFocusable(true);
                rowView.setFocusableInTouchMode(true);

                thumbnail = (ImageView) rowView.findViewById(R.id.receipt_thumb);
                if (thumbnail != null) {
                    // The tag lets the thumbnail be mapped back to its row position.
                    thumbnail.setTag(position);

                    WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    int height = display.getHeight();
                    int width = display.getWidth();
                    // Thumbnail size is scaled relative to a reference density of 2.625.
                    float density = getResources().getDisplayMetrics().density;
                    ViewGroup.LayoutParams params = thumbnail.getLayoutParams();
                    float scale = 2.625f / density;
                    // Both sides scale linearly with density: at 2.625 the thumbnail is 133x177
                    // px. At density 1.75 the scale is 1.5, giving 88x118 px after truncation.
                    params.width = (int) (133.0f / scale);
                    thumbnail.getLayoutParams().height = (int) (177.0f / scale);
                    thumbnail.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Only ACTION_DOWN starts the review screen, and returning true
                            // consumes the rest of the gesture. ReviewActivity opens only when the
                            // local .JPG file exists.
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                _activityLaunched = true;
                                Intent intent = new Intent(ReceiptActivity.this, ReviewActivity.class);
                                String filename = (imagelist[position]).getName();
                                filename = filename.substring(0,filename.length()-4);

                                File imgfile = new File(Util.getLocalFilename(ReceiptActivity.this, filename + ".JPG"));

                                if(imgfile.exists()) {
                                    intent.putExtra("com.dordator.expenses.jpegBitmap", filename + ".JPG");
                                    // Request code 6 keeps this result apart from codes 14 and 15
                                    // used for the popups.
                                    startActivityForResult(intent, 6);
                                }
                            }
                            return true;
                        }
                    });

                    thumbnail.setImageBitmap(mPhotos.get(position));
                }

                ImageButton delbutton = (ImageButton)rowView.findViewById(R.id.delete_button);
                delbutton.setOnClickListener(new ReceiptClickListener(mContext, this, position));
                delbutton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // When focus moves to the delete button, any keyboard forced open earlier
                        // is hidden, and _focusListView records that the list holds focus.
                        if (hasFocus == true) {
                            if(_enforcedSKView != null) {
                                Util.hideSoftKeyboard(ReceiptActivity.this, v);
                                _enforcedSKView = null;
                            }
                            _focusListView = true;
                        }
                    }
                });

                if(imagelist != null && position < imagelist.length) {
                    EditText et_notes = (EditText) rowView.findViewById(R.id.receipt_notes);

                    if (et_notes != null) {
                        // Notes are filled in only when the field is empty, so text already
                        // present in the row is not overwritten.
                        if (et_notes.getText().length() == 0) {
                            et_notes.setText(data.notestring);
                        }

                        et_notes.setOnFocusChangeListener(new NotesFocusChangedListener(mContext, position));

                        et_notes.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                // Only one view holds a forced keyboard at a time: the previous
                                // one is hidden before this field forces its own. Without a
                                // hardware keyboard the soft keyboard is forced and this view is
                                // remembered. Returning false lets the EditText still handle the
                                // touch for focus and cursor.
                                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                    _listViewTouched = true;
                                    if(_enforcedSKView != null) {
                                        Util.hideSoftKeyboard(mContext, _enforcedSKView);
                                        _enforcedSKView = null;
                                    }

                                    if (!Util.isHardwareKeyboardAvailable(mContext)) {
                                        Util.enforceSoftKeyboard(mContext, view);
                                        _enforcedSKView = view;
                                    }
                                }
                                return false;
                            }
                        });

                        et_notes.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView view, int i, KeyEvent keyEvent) {
                                // Clearing focus triggers the notes listener, which saves the
                                // text. The keyboard is then hidden, and returning true consumes
                                // the editor action.
                                View v = getCurrentFocus();
                                if (v != null) {
                                    v.clearFocus();
                                }
                                if(_enforcedSKView != null) {
                                    Util.hideSoftKeyboard(ReceiptActivity.this, view);
                                    _enforcedSKView = null;
                                }
                                return true;
                            }
                        });
                    }

                    cb = (CheckBox) rowView.findViewById(R.id.receipt_oop);
                    if(cb != null) {
                        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                        // The out-of-pocket checkbox is shown only when the OutOfPocket preference
                        // is on, and defaults to off.
                        if (mSharedPreferences.getBoolean("OutOfPocket", false)) {
                            cb.setVisibility(View.VISIBLE);

                            tv = (TextView) rowView.findViewById(R.id.xxreceipt_label);

                            if (tv != null) {
                                tv.setVisibility(View.VISIBLE);
                            }

                            // The saved state is restored before the listener is attached, so
                            // restoring it does not write the value back to storage.
                            if(data.oop) {
                                cb.setChecked(data.oop);
                            }
                            cb.setOnCheckedChangeListener(new OOPChangeListener(mContext, position));
                            cb.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    if (hasFocus == true) {
                                        if(_enforcedSKView != null) {
                                            Util.hideSoftKeyboard(ReceiptActivity.this, v);
                                            _enforcedSKView = null;
                                        }
                                        _focusListView = true;
                                    }
                                }
                            });
                        }
                        else {
                            // The checkbox collapses while its label only turns invisible and
                            // keeps its space.
                            cb.setVisibility(View.GONE);

                            tv = (TextView) rowView.findViewById(R.id.xxreceipt_label);

                            if (tv != null) {
                                tv.setVisibility(View.INVISIBLE);
                            }

                            View ablb = rowView.findViewById(R.id.receipt_oop);
                            if (ablb != null) {
                                ablb.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        // With no checkbox in the layout, moving focus right stays on the notes
                        // field.
                        if (et_notes != null) {
                            et_notes.setNextFocusRightId(et_notes.getId());
                        }
                    }

                    tv = (TextView) rowView.findViewById(R.id.receipt_label);
                    String filename = data.filename;
                    String year;
                    String day;
                    String month;
                    String hour;
                    String minute;

                    // The name carries a timestamp at fixed offsets: characters 2-3 year, 4-5
                    // month, 6-7 day, 8-9 hour, 10-11 minute. With characters 2-11 as YYMMDDhhmm,
                    // the label reads "<receipt> DD-Mon-YY hh:mm". The substrings read up to index
                    // 12, so names reaching here must have at least 12 characters.
                    if (filename.length() > 10) {
                        year = filename.substring(2, 4);
                        month = filename.substring(4, 6);
                        day = filename.substring(6, 8);
                        hour = filename.substring(8, 10);
                        minute = filename.substring(10, 12);

                        // The month must be the digits 01-12. parseInt throws on non-digits, and
                        // months[m-1] needs m of at least 1. Short month names follow the default
                        // locale.
                        int m = Integer.parseInt(month);

                        DateFormatSymbols formatSymbols = new DateFormatSymbols();
                        String[] months = formatSymbols.getShortMonths();

                        if (tv != null) {
                            tv.setText(mContext.getResources().getString(R.string.receipt) + " " + day + "-" + months[m-1] + "-" + year + " " + hour + ":" + minute);
                        }
                    }
                 }
            }

            if(hasCustomFields) {
                SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

                if (mSharedPreferences.contains("UpdateFile")) {
                    // Relies on position being within imagelist for every row built in
                    // custom-field mode.
                    String filename = imagelist[position].getName();
                    filename = filename.substring(0, filename.length() - 4);
                    String fileQueue = mSharedPreferences.getString("UpdateFile", "");
                    String tagQueue = "";
                    String textQueue = "";
                    SharedPreferences.Editor mEditor = mSharedPreferences.edit();

                    // The row's name only has to occur somewhere in the UpdateFile queue, but the
                    // head entry of each queue is what gets consumed. Entries are therefore
                    // expected to be processed in queue order. UpdateFile, UpdateFileTag and
                    // UpdateFileText are parallel semicolon-separated lists, one entry per queued
                    // file.
                    if (fileQueue.indexOf(filename) != -1) {
                        // Pops the head entry: "a;b" becomes "b". A queue with no semicolon holds
                        // its last entry, so the key is removed instead.
                        if (fileQueue.indexOf(";") != -1) {
                            int docfound = fileQueue.indexOf(";");
                            if (docfound > -1) {
                                String newFiles = fileQueue.substring(docfound + 1);
                                mEditor.putString("UpdateFile", newFiles);
                            }
                        } else {
                            mEditor.remove("UpdateFile");
                        }

                        tagQueue = mSharedPreferences.getString("UpdateFileTag", "");
                        // For "t1;t2" the row uses "t1" and "t2" stays queued. Without a semicolon
                        // the whole value is used and the key removed.
                        if (tagQueue.indexOf(";") != -1) {
                            int docfound = tagQueue.indexOf(";");
                            if (docfound > -1) {
                                String newFiles = tagQueue.substring(docfound + 1);
                                tagQueue = tagQueue.substring(0, docfound);
                                mEditor.putString("UpdateFileTag", newFiles);
                            }
                        } else {
                            mEditor.remove("UpdateFileTag");
                        }

                        textQueue = mSharedPreferences.getString("UpdateFileText", "");
                        if (textQueue.indexOf(";") != -1) {
                            int docfound = textQueue.indexOf(";");
                            if (docfound > -1) {
                                String newFiles = textQueue.substring(docfound + 1);
                                textQueue = textQueue.substring(0, docfound);
                                mEditor.putString("UpdateFileText", newFiles);
                            }
                        } else {
                            mEditor.remove("UpdateFileText");
                        }

                        if (tagQueue != null && textQueue != null && rowView != null) {
                            // The tag entry names the view inside this row whose text receives the
                            // paired text entry.
                            TextView tv = (TextView) rowView.findViewWithTag(tagQueue);
                            if (tv != null) {
                                tv.setText(textQueue);
                            }
                        }

                        // commit() writes synchronously, so the next getView call sees the
                        // shortened queues rather than popping the same head again.
                        mEditor.commit();
                    }
                }

                // Each UpdatePopUp* key is a semicolon-separated queue aligned with
                // UpdatePopUpFile. Every field pops its head value and writes it into its fixed
                // view in this row.
                if (mSharedPreferences.contains("UpdatePopUpFile")) {
                    String filename = imagelist[position].getName();
                    filename = filename.substring(0, filename.length() - 4);
                    String fileQueue = mSharedPreferences.getString("UpdatePopUpFile", "");
                    String tagQueue = "";
                    String textQueue = "";

                    if (fileQueue.indexOf(filename) != -1) {
                        SharedPreferences.Editor mEditor = mSharedPreferences.edit();

                        if (fileQueue.indexOf(";") != -1) {
                            int docfound = fileQueue.indexOf(";");
                            if (docfound > -1) {
                                String newFiles = fileQueue.substring(docfound + 1);
                                mEditor.putString("UpdatePopUpFile", newFiles);
                            }
                        } else {
                            mEditor.remove("UpdatePopUpFile");
                        }

                        tagQueue = mSharedPreferences.getString("UpdatePopUpDate", "");
                        if (tagQueue.indexOf(";") != -1) {
                            int docfound = tagQueue.indexOf(";");
                            if (docfound > -1) {
                                String newFiles = tagQueue.substring(docfound + 1);
                                tagQueue = tagQueue.substring(0, docfound);
                                mEditor.putString("UpdatePopUpDate", newFiles);
                            }
                        } else {
                            mEditor.remove("UpdatePopUpDate");
                        }

                        TextView tv = (TextView) rowView.findViewById(R.id.date1_title);
                        if (tv != null) {
                            tv.setText(tagQueue);
                        }

                        tagQueue = mSharedPreferences.getString("UpdatePopUpDate2", "");
                        if (tagQueue.indexOf(";") != -1) {
                            int docfound = tagQueue.indexOf(";");
                            if (docfound > -1) {
                                String newFiles = tagQueue.substring(docfound + 1);
                                tagQueue = tagQueue.substring(0, docfound);
                                mEditor.putString("UpdatePopUpDate2", newFiles);
                            }
                        } else {
                            mEditor.remove("UpdatePopUpDate2");
                        }

                        tv = (TextView) rowView.findViewById(R.id.date2_title);
                        if (tv != null) {
                            tv.setText(tagQueue);
                        }

                        tagQueue = mSharedPreferences.getString("UpdatePopUpTime", "");
                        if (tagQueue.indexOf(";") != -1) {
                            int docfound = tagQueue.indexOf(";");
                            if (docfound > -1) {
                                String newFiles = tagQueue.substring(docfound + 1);
                                tagQueue = tagQueue.substring(0, docfound);
                                mEditor.putString("UpdatePopUpTime", newFiles);
                            }
                        } else {
                            mEditor.remove("UpdatePopUpTime");
                        }

                        tv = (TextView) rowView.findViewById(R.id.time1_title);
                        if (tv != null) {
                            tv.setText(tagQueue);
                        }

                        tagQueue = mSharedPreferences.getString("UpdatePopUpTime2", "");
                        if (tagQueue.indexOf(";") != -1) {
                            int docfound = tagQueue.indexOf(";");
                            if (docfound > -1) {
                                String newFiles = tagQueue.substring(docfound + 1);
                                tagQueue = tagQueue.substring(0, docfound);
                                mEditor.putString("UpdatePopUpTime2", newFiles);
                            }
                        } else {
                            mEditor.remove("UpdatePopUpTime2");
                        }

                        tv = (TextView) rowView.findViewById(R.id.time2_title);
                        if (tv != null) {
                            tv.setText(tagQueue);
                        }

                        tagQueue = mSharedPreferences.getString("UpdatePopUpText", "");
                        if (tagQueue.indexOf(";") != -1) {
                            int docfound = tagQueue.indexOf(";");
                            if (docfound > -1) {
                                String newFiles = tagQueue.substring(docfound + 1);
                                tagQueue = tagQueue.substring(0, docfound);
                                mEditor.putString("UpdatePopUpText", newFiles);
                            }
                        } else {
                            mEditor.remove("UpdatePopUpText");
                        }

                        tv = (TextView) rowView.findViewById(R.id.text_text);
                        if (tv != null) {
                            tv.setText(tagQueue);
                        }

                        tagQueue = mSharedPreferences.getString("UpdatePopUpText2", "");
                        if (tagQueue.indexOf(";") != -1) {
                            int docfound = tagQueue.indexOf(";");
                            if (docfound > -1) {
                                String newFiles = tagQueue.substring(docfound + 1);
                                tagQueue = tagQueue.substring(0, docfound);
                                mEditor.putString("UpdatePopUpText2", newFiles);
                            }
                        } else {
                            mEditor.remove("UpdatePopUpText2");
                        }

                        tv = (TextView) rowView.findViewById(R.id.text2_text);
                        if (tv != null) {
                            tv.setText(tagQueue);
                        }

                        tagQueue = mSharedPreferences.getString("UpdatePopUpAmount", "");
                        if (tagQueue.indexOf(";") != -1) {
                            int docfound = tagQueue.indexOf(";");
                            if (docfound > -1) {
                                String newFiles = tagQueue.substring(docfound + 1);
                                tagQueue = tagQueue.substring(0, docfound);
                                mEditor.putString("UpdatePopUpAmount", newFiles);
                            }
                        } else {
                            mEditor.remove("UpdatePopUpAmount");
                        }

                        tv = (TextView) rowView.findViewById(R.id.amount_text);
                        if (tv != null) {
                            tv.setText(tagQueue);
                        }

                        tagQueue = mSharedPreferences.getString("UpdatePopUpAmount2", "");
                        if (tagQueue.indexOf(";") != -1) {
                            int docfound = tagQueue.indexOf(";");
                            if (docfound > -1) {
                                String newFiles = tagQueue.substring(docfound + 1);
                                tagQueue = tagQueue.substring(0, docfound);
                                mEditor.putString("UpdatePopUpAmount2", newFiles);
                            }
                        } else {
                            mEditor.remove("UpdatePopUpAmount2");
                        }

                        tv = (TextView) rowView.findViewById(R.id.amount2_text);
                        if (tv != null) {
                            tv.setText(tagQueue);
                        }

                        tagQueue = mSharedPreferences.getString("UpdatePopUpCheckbox", "");
                        if (tagQueue.indexOf(";") != -1) {
                            int docfound = tagQueue.indexOf(";");
                            if (docfound > -1) {
                                String newFiles = tagQueue.substring(docfound + 1);
                                tagQueue = tagQueue.substring(0, docfound);
                                mEditor.putString("UpdatePopUpCheckbox", newFiles);
                            }
                        } else {
                            mEditor.remove("UpdatePopUpCheckbox");
                        }

                        CheckBox cb = (CheckBox) rowView.findViewById(R.id.checkbox_box);
                        if (cb != null) {
                            // Any value containing "On" checks the box. Every other value,
                            // including an empty one, unchecks it.
                            if (tagQueue.indexOf("On") != -1) {
                                cb.setChecked(true);
                            } else {
                                cb.setChecked(false);
                            }
                        }

                        tagQueue = mSharedPreferences.getString("UpdatePopUpCheckbox2", "");
                        if (tagQueue.indexOf(";") != -1) {
                            int docfound = tagQueue.indexOf(";");
                            if (docfound > -1) {
                                String newFiles = tagQueue.substring(docfound + 1);
                                tagQueue = tagQueue.substring(0, docfound);
                                mEditor.putString("UpdatePopUpCheckbox2", newFiles);
                            }
                        } else {
                            mEditor.remove("UpdatePopUpCheckbox2");
                        }

                        cb = (CheckBox) rowView.findViewById(R.id.checkbox_box2);
                        if (cb != null) {
                            if (tagQueue.indexOf("On") != -1) {
                                cb.setChecked(true);
                            } else {
                                cb.setChecked(false);
                            }
                        }

                        mEditor.commit();
                    }
                }

                // When the queued dropdown file is exactly this row, the work order value is shown
                // and only PopUpDropdown is cleared. cf_workorder stays stored.
                if (mSharedPreferences.contains("cf_workorder") && mSharedPreferences.contains("PopUpDropdown")) {
                    String filename = imagelist[position].getName();
                    filename = filename.substring(0, filename.length() - 4);
                    String dropdownname = mSharedPreferences.getString("PopUpDropdown", "");

                    if (dropdownname.equals(filename)) {
                        TextView tv = (TextView) rowView.findViewWithTag("workorder_text");
                        if (tv != null) {
                            tv.setText(mSharedPreferences.getString("cf_workorder", ""));
                        }

                        SharedPreferences.Editor mEditor = mSharedPreferences.edit();
                        mEditor.remove("PopUpDropdown");
                        mEditor.commit();
                    }
                }
                else if (mSharedPreferences.contains("PopUpDropdown")) {
                    String filename = imagelist[position].getName();
                    filename = filename.substring(0, filename.length() - 4);

                    // The flag is static, so it is shared by every instance of this activity. Once
                    // a DropdownActivity has been started, later rows do not start another while
                    // it stays set.
                    if(isDropdownActive == false) {
                        String dropdownname = mSharedPreferences.getString("PopUpDropdown", "");
                        // Popups start for this row when its name is listed in PopUpDropdown, or
                        // whenever any PDF image files are present regardless of the name.
                        if (dropdownname.indexOf(filename) != -1 ||
                                (imagePDFFiles != null && imagePDFFiles.length > 0)) {
                            lastv = rowView;
                            SharedPreferences.Editor mEditor = mSharedPreferences.edit();

                            // Rows built without XML data have no field definitions yet, so the
                            // "standard" definition is loaded. On failure elems stays null and no
                            // popups start.
                            if (elems == null) {
                                try {
                                    elems = processDefXML("uidef.xml", "standard");
                                } catch (Exception ex) {
                                }
                            }

                            boolean showPopUp = false;
                            boolean forceenter = false;
                            String tooltip = "";

                            if (elems != null) {
                                // Each popup field of type drop-down starts its own
                                // DropdownActivity with request code 14. All other popup fields
                                // are merged into one PopUpActivity with request code 15. Their
                                // tooltips are concatenated with no separator, and forceenter is
                                // set if any of them forces entry.
                                for (CFObject obj : elems) {
                                    if (obj.popup) {
                                        if(obj.type.equals("drop-down")) {
                                            Intent popupIntent = new Intent(ReceiptActivity.this, DropdownActivity.class);
                                            popupIntent.putExtra("tag", obj.field_name);
                                            popupIntent.putExtra("type", obj.type);
                                            popupIntent.putExtra("filename", filename);
                                            // forceenter is passed as the string "true" or
                                            // "false", not as a boolean extra, so the receiving
                                            // activity must read a string.
                                            if (obj.forceenter) {
                                                popupIntent.putExtra("forceenter", "true");
                                            } else {
                                                popupIntent.putExtra("forceenter", "false");
                                            }
                                            if (obj.tooltip != null) {
                                                popupIntent.putExtra("tooltip", obj.tooltip);
                                            }
                                            if (obj.instructions != null) {
                                                popupIntent.putExtra("instructions", obj.instructions);
                                            }

                                            isDropdownActive = true;
                                            startActivityForResult(popupIntent, 14);
                                        }
                                        else {
                                            showPopUp = true;
                                            tooltip += obj.tooltip;
                                            if (!forceenter && obj.forceenter) {
                                                forceenter = true;
                                            }
                                        }
                                    }
                                }
                            }

                            if (showPopUp) {
                                Intent popupIntent = new Intent(ReceiptActivity.this, PopUpActivity.class);
                                popupIntent.putExtra("tooltip", tooltip);
                                if (forceenter) {
                                    popupIntent.putExtra("forceenter", "true");
                                } else {
                                    popupIntent.putExtra("forceenter", "false");
                                }
                                popupIntent.putExtra("filename", filename);
                                startActivityForResult(popupIntent, 15);
                            }

                            // The processed name is cut out of PopUpDropdown. If what remains is
                            // shorter than one filename, the key is dropped along with the
                            // remainder. Otherwise the remainder is kept for other rows. With
                            // filename "abc": "abc" leaves "" and is removed, "abcdef" keeps
                            // "def", and "abcxy" leaves "xy", which is shorter than three
                            // characters, so the key is removed.
                            String newDropdownname = mSharedPreferences.getString("PopUpDropdown", "").replace(filename, "");
                            if (newDropdownname.length() < filename.length()) {
                                mEditor.remove("PopUpDropdown");
                            } else {
                                mEditor.putString("PopUpDropdown", newDropdownname);
                            }
                            mEditor.commit();
                        }
                    }
                }
            }

            return rowView;
        }

        /**
         * The context is cast to Activity in getView, so it must be one.
         */
        public PhotoAdapter(Context c) {
            mContext = c;
            mInflater = (LayoutInflater)mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setFileList(File[] filelist) {
            imagelist = filelist;
        }

        /**
         * The row count follows mPhotos, not imagelist. Positions past the end of imagelist get no
         * file data.
         */
        public int getCount() {
            return mPhotos.size();
        }

        /**
         * Returns the position itself, boxed as an Integer.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A null bitmap may be added and yields a placeholder row.
         */
        public void addBitmap(Bitmap bmp) {
            mPhotos.add(bmp);
        }

        /**
         * Persists the out-of-pocket flag for the file at the position captured when the row was
         * built. Write failures are ignored.
         */
        class OOPChangeListener implements CompoundButton.OnCheckedChangeListener {

            private int position;
            private Context mContext;

            OOPChangeListener(Context context, int pos) {
                position = pos;
                mContext = context;
            }

            public void onCheckedChanged(CompoundButton c, boolean onOrOff) {
                if(imagelist != null && position < imagelist.length ) {
                    String filename = (imagelist[position]).getName();
                    filename = filename.substring(0, filename.length() - 4);
                    CheckBox cb = (CheckBox) c;

                    try {
                        Util.writeData(mContext, filename, null, cb.isChecked(), true);
                    } catch (Exception e) {
                    }
                }
            }
        }

        /**
         * Saves the notes text when the field loses focus. On gaining focus it records the row in
         * currentPosition.
         */
        class NotesFocusChangedListener implements View.OnFocusChangeListener {

            private int position;
            private Context mContext;

            NotesFocusChangedListener(Context context, int pos) {
                position = pos;
                mContext = context;
            }

            public void onFocusChange(View view, boolean focused) {
                if (!focused) {
                    if(imagelist != null && position < imagelist.length ) {
                        String filename = (imagelist[position]).getName();
                        filename = filename.substring(0, filename.length() - 4);
                        String notes = ((EditText)view).getText().toString();
                        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                        try {
                            // Write failures are ignored, so the edited notes are simply not
                            // stored.
                            Util.writeData(mContext, filename, notes, false, true);
                        } catch (Exception e) {

                        }
                    }
                }
                else {
                    currentPosition = position;
                }
            }
        }
    }

}
