/*
 * Shows a searchable pick list for one field and returns the chosen key or label to the caller as
 * the activity result. The rows come from the options that uidata.xml in app storage lists under
 * the matching userinterface and field. onCreate reads the intent extras, lays out the window and
 * parses the stored file at once. It then starts RetrieveDropdownTask, which calls
 * Util.getCustomFieldData in the background and posts RETRIEVE_DONE to the main-thread handler, so
 * the file is parsed and the list bound again. Picking a row, the cancel handler and back each
 * finish the activity with a result, and the search box narrows rows through the list's text
 * filter.
 */
package com.dordator.expenses;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.util.Xml;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.dordator.expenses.Helper.Entry;
import com.dordator.expenses.Helper.Helpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DropdownActivity extends Activity implements SearchView.OnQueryTextListener {
    TextView titleText;
    /**
     * Rows for the adapter, one map per option with a "description" label and, only when the
     * option had a key, a "key"; each parse replaces the whole list.
     */
    ArrayList<HashMap<String, String>> menuItems;
    String key;
    String description;
    /**
     * Last option parsed; on a click its selected_entry is overwritten with the chosen value and
     * copied into the result intent.
     */
    Entry entry;
    HashMap<String, String> map;
    SearchView searchView;

    /**
     * Field name compared with field_name text in the XML, taken from the "tag" extra with
     * _button, _text and _title removed.
     */
    String tag;
    /**
     * When null or empty, every userinterface section counts as matching; otherwise only the
     * section whose text equals this value.
     */
    String uiname;
    String uifilename;
    boolean searchbox = true;
    String searchboxtitle;
    boolean hasskip = false;
    Button cancelButton;
    Helpers helper;
    /**
     * Together with forceenter this picks the Skip or Cancel label and decides whether a cancel
     * result carries the tag and filename.
     */
    Boolean fromMain = false;
    boolean forceenter;
    ListView lv;

    /**
     * Codes that RetrieveDropdownTask sends to handler as msg.what.
     */
    final int RETRIEVE_DONE = 0;
    final int UNKNOWN_ERROR = -1;

    static final String key_id = "key";
    static final String desc_details = "description";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Locks the current orientation before super.onCreate on every release except Android 8.0
        // (O); after super.onCreate, tablets are unlocked again and phones not already in portrait
        // are forced to portrait.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }

        super.onCreate(savedInstanceState);
        if (getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            int orientation = getResources().getConfiguration().orientation;
            if(orientation != Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dropdown);
        // Both attribute readers must run before initLayout, because the layout reads forceenter,
        // fromMain, searchbox and the helper's title and tooltip, and the parse inside it needs
        // tag and uiname.
        parseAttributes();
        intentAttributes();
        initLayout();
        // The parse in initLayout shows what uidata.xml already holds; this task refreshes it off
        // the main thread, and the pool executor lets it run beside other AsyncTasks instead of
        // waiting in the serial queue.
        RetrieveDropdownTask task = new RetrieveDropdownTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Created on the main thread, so handleMessage runs there too, which processDataXML needs
     * because it touches views. Only RETRIEVE_DONE rebuilds the list; UNKNOWN_ERROR is ignored and
     * the earlier list stays; a failed re-read is only printed.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RETRIEVE_DONE:
                    try {
                        processDataXML("uidata.xml");
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * Sets only tag; intentAttributes repeats the same stripping and replaces the helper created
     * here.
     */
    private void parseAttributes(){
        Intent in = getIntent();
        if (in != null){
            helper = new Helpers();
            Bundle bundle = in.getExtras();
            if (bundle != null){
                String s;
                if (bundle.containsKey("tag")){

                    s = bundle.getString("tag");
                    // Every occurrence is removed in turn, e.g. "vat_title_text" loses "_text" and
                    // then "_title" to become "vat".
                    s = s.replace("_button", "");
                    s = s.replace("_text", "");
                    tag = s.replace("_title", "");
                }
            }
        }
    }

    private void intentAttributes(){
        Intent in = getIntent();

        if (in != null) {
            helper = new Helpers();
            Bundle bundle = in.getExtras();
            if (bundle != null) {
                // Reset on each call so that extras which are absent leave both flags false.
                fromMain = false;
                forceenter = false;
                if (bundle.containsKey("tag")) {

                    String s = bundle.getString("tag");
                    s = s.replace("_button", "");
                    s = s.replace("_text", "");
                    tag = s.replace("_title", "");
                }
                // Only the presence of the extra counts, not its value.
                if (bundle.containsKey("fromMain")) {
                    fromMain = true;
                }
                if (bundle.containsKey("forceenter")) {
                    // The extra is compared as the string "true"; any other text leaves forceenter
                    // false.
                    if (bundle.getString("forceenter").equals("true"))
                        forceenter = true;

                }
                if (bundle.containsKey("instructions")) {
                    helper.Title = bundle.getString("instructions");
                }
                if (bundle.containsKey("uiname")) {
                    uiname = bundle.getString("uiname");
                }
                if (bundle.containsKey("filename")) {
                    uifilename = bundle.getString("filename");
                }
                if (bundle.containsKey("tooltip")) {
                    helper.Tooltip = bundle.getString("tooltip");
                }
                if (bundle.containsKey("searchbox")){
                    searchbox = bundle.getBoolean("searchbox");
                }
                if (bundle.containsKey("searchboxtitle")){
                    searchboxtitle = bundle.getString("searchboxtitle");
                }
                // A tooltip already confirmed for this tag is dropped, so it shows once; for tag
                // "amount" the flag key is "_cf#amount#tooltip#read", written by the dialog's OK
                // button in initLayout.
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                String tip = "_cf#" + tag + "#tooltip#read";
                if (sharedPref.contains(tip)) {
                    helper.Tooltip = null;
                }
                // Forced entry opened from anywhere but the main screen clears the helper's
                // CancelButton flag.
                if (fromMain == false && forceenter == true){
                    helper.CancelButton = false;
                }

                if (helper.XMLFilename != null && !helper.XMLFilename.isEmpty()){
                    helper.saveFile(getApplicationContext(), helper.XMLFilename);
                }
            }
        }
    }
    /**
     * True whenever the PopUpDropdown preference exists, whatever value it holds.
     */
    private boolean fromNewReceipt(){
        Context context = getApplicationContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPref.contains("PopUpDropdown")) {
            return true;
        }
        return false;
    }
    /**
     * Everything in the button block depends on the cancel button being found; the insets listener
     * and the first parse run either way.
     */
    private void initLayout(){
        int length;
        Button button = (Button) findViewById(R.id.cancel_button);
        if (button != null){
            // Skip when neither flag is set, otherwise Cancel; the cancel and back handlers test
            // the same flags.
            if (forceenter == false && fromMain == false) {
                button.setText(R.string.skip);
            } else {
                button.setText(R.string.cancel);
            }
            length = button.getText().toString().length();
            // Width grows with the label: a 6-character label gives 6 * 10 + 15 = 75 dp, which
            // applyDimension converts to pixels for the screen density.
            length = length * 10 + 15;
            int buttonwidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, length, getResources().getDisplayMetrics());
            // The cast requires the button's parent to be a FrameLayout.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) button.getLayoutParams();
            layoutParams.width = buttonwidth;
            button.setLayoutParams(layoutParams);

            searchView = (SearchView) findViewById(R.id.searchBox);
            titleText = (TextView) findViewById(R.id.notes_textview);
            cancelButton = (Button) findViewById(R.id.cancel_button);
            if (!searchbox){
                if (searchView != null){
                    searchView.setVisibility(View.GONE);
                }
            } else {
                if(searchView != null) {
                    searchView.setQueryHint(searchboxtitle);
                    searchView.setVisibility(View.VISIBLE);
                }
            }
            if (!TextUtils.isEmpty(helper.Title) && !helper.Title.isEmpty()){
                if (titleText != null){
                    titleText.setText(helper.Title);
                }
            }

            // Outside touches are ignored, so only OK closes the dialog, and OK stores the read
            // flag that makes intentAttributes drop this tooltip next time.
            if (helper.Tooltip != null) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(DropdownActivity.this);
                alertDialog.setMessage(helper.Tooltip);
                alertDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Context context = getApplicationContext();
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        String tip = "_cf#" + tag + "#tooltip#read";
                        editor.putBoolean(tip, true);
                        // commit writes synchronously, so the flag is stored before the dialog
                        // closes.
                        editor.commit();
                        dialog.cancel();
                    }
                });
                AlertDialog tooltip = alertDialog.create();
                tooltip.setCanceledOnTouchOutside(false);
                tooltip.show();
            }
        }
        // Pads the content by the system-bar insets, and at the bottom by the larger of the bar
        // and the keyboard, e.g. a 48 px bar and a 700 px keyboard give 700 px; the insets are
        // returned so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
            Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
            v.setPadding(
                systemBarsInsets.left,
                systemBarsInsets.top,
                systemBarsInsets.right,
                Math.max(systemBarsInsets.bottom, imeInsets.bottom)
            );
            return insets;
        });
        // A missing file or bad XML is only printed, leaving the list without rows until the
        // background refresh parses again.
        try {
            processDataXML("uidata.xml");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

    }

    /**
     * Walks the XML with flags for where the parser is. A userinterface start, and then its text,
     * decides whether the section matches uiname. field_name text inside a matching section marks
     * the field whose name equals tag. Within that field, entry turns on option reading, and each
     * option becomes one row. After the walk, the rows are bound to the list with a click listener
     * that returns the choice.
     */
    private void processDataXML(String xmlfile) throws IOException, XmlPullParserException {
        key = "";
        description = "";
        menuItems = new ArrayList<HashMap<String,String>>();

        // Opens the file from the app's private storage, not from packaged resources.
        FileInputStream in = openFileInput(xmlfile);
        XmlPullParser parser= Xml.newPullParser();

        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // auto-detect the encoding
        parser.setInput(in, null);
        // Moves to the root start tag; the loop's first next() steps past it, so the root element
        // never reaches the checks below.
        parser.nextTag();
        String currentTag = "";
        boolean in_userinterface = false;
        boolean in_correctui = false;
        boolean in_field_name = false;
        boolean in_correctfield = false;
        boolean in_entry = false;

        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            int event = parser.getEventType();

            if (event == XmlPullParser.START_TAG) {

                currentTag = parser.getName();
                // Each userinterface start sets matching to the default rule: on when uiname is
                // null or empty, off otherwise until the section's text names it.
                if (currentTag.equals("userinterface")) {
                    in_userinterface = true;
                    if (uiname == null) {
                        in_correctui = true;
                    } else if (uiname != null) {
                        if (uiname.length() == 0) {
                            in_correctui = true;
                        } else {
                            in_correctui = false;
                        }
                    }
                    continue;
                }

                if (currentTag.equals("field_name")) {
                    in_field_name = true;
                    continue;
                }

                if (currentTag.equals("entry")){
                    // only entries of the matching field are listed
                    in_entry = in_correctfield;
                    continue;
                }

                if (currentTag.equals("option")) {
                    if (!in_entry) {
                        continue;
                    }
                    // An attribute that the option lacks comes back as null.
                    key = parser.getAttributeValue(null, "key");
                    description = parser.getAttributeValue(null, "description");

                    entry = new Entry(key, description);
                    map = new HashMap<String, String>();

                    if (key != null) {
                        // Labels get three leading spaces, e.g. key "12" and description "Taxi"
                        // give "   12 Taxi", or "   Taxi" without a key; the bare key is stored
                        // apart so the click can return it.
                        String name = "   " + entry.getKey() + " " + entry.getDescription();

                        map.put("description", name);
                        map.put("key", entry.getKey());
                    } else {
                        String name = "   " + entry.getDescription();

                        map.put("description", name);
                    }

                    menuItems.add(map);
                    // Consumes the event after the option start, for a self-closing option its end
                    // tag, before the loop's own next().
                    parser.next();
                    continue;
                }

            } else if (event == XmlPullParser.END_TAG) {
                // currentTag still holds the name of the last start tag
                if (currentTag.equals("entry")){
                    in_entry = false;
                }

                if (currentTag.equals("field")) {
                    in_field_name = false;
                    in_correctfield = false;
                    in_entry = false;
                    continue;
                }

                // When the last start tag was userinterface, its end restores the default matching
                // rule and closes any open entry.
                if (currentTag.equals("userinterface")) {
                    in_userinterface = false;
                    if (uiname == null) {
                        in_correctui = true;
                    } else if (uiname != null) {
                        if (uiname.length() == 0) {
                            in_correctui = true;
                        } else {
                            in_correctui = false;
                        }
                    }
                    in_entry = false;
                }
                continue;
            } else if (event == XmlPullParser.TEXT) {
                // Only the first text after a userinterface start is read as the section name;
                // clearing the flag makes later text skip this branch.
                if (in_userinterface) {
                    String s = parser.getText();
                    if (in_userinterface && uiname != null) {
                        if (uiname.equals(s)) {
                            in_correctui = true;
                        }
                    }
                    in_userinterface = false;
                    continue;
                }
                // A field matches only inside a matching userinterface and only when its name
                // equals tag exactly; each field_name text resets the result first.
                if (in_field_name == true) {
                    String name = parser.getText();
                    in_correctfield = false;
                    if (in_correctui == true) {
                        if (name.equals(tag)) {
                            in_correctfield = true;
                        }
                    }
                    in_field_name = false;
                }
                continue;
            }

        }
        in.close();

        // Have the main thread work on updating the UI.
        lv = (ListView) findViewById(R.id.listView);
        // Views are looked up again on every parse, since this also runs from the handler after
        // the refresh.
        if(lv != null) {
            searchView = (SearchView) findViewById(R.id.searchBox);
            if (searchView != null){
                if (!searchbox){
                        searchView.setVisibility(View.GONE);
                }
            }

            titleText = (TextView) findViewById(R.id.notes_textview);
            cancelButton = (Button) findViewById(R.id.cancel_button);

            int size = menuItems.size();
            // With no rows no adapter is set, so a list bound by an earlier parse stays in place.
            if (size > 0) {
                final SimpleAdapter adapter = new SimpleAdapter(this, menuItems,
                        R.layout.dropdown_listview, new String[]{"description"}, new int[]{R.id.textView});

                lv.setAdapter(adapter);
                // entry here is the last option parsed, and its selected_entry goes in as the "id"
                // extra before any click.
                final Intent resultIntent = new Intent(this, ReceiptActivity.class);
                resultIntent.putExtra("id", entry.selected_entry);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // getItemAtPosition goes through the adapter, so while a filter is active
                        // the position counts only the filtered rows.
                        HashMap<String, String> row = (HashMap<String, String>) lv.getItemAtPosition(position);
                        String entry_selected;

                        // Rows with a key return the key; others return the label with its leading
                        // spaces.
                        if (row.get("key") != null) {
                            entry_selected = row.get("key");
                        } else {
                            entry_selected = row.get("description");
                        }
                        entry.selected_entry = entry_selected;
                        if (entry != null) {
                            resultIntent.putExtra("result", entry.selected_entry);
                            resultIntent.putExtra("tag", tag);
                            resultIntent.putExtra("filename", uifilename);
                            resultIntent.putExtra("type", "drop-down");
                            // Clears the PopUpDropdown preference before the result is set and the
                            // activity finishes.
                            updatePopupList();
                            setResult(Activity.RESULT_OK, resultIntent);
                            finish();
                        }
                    }
                });
            }
            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lv.setItemsCanFocus(true);
            lv.setCacheColorHint(Color.TRANSPARENT);
            lv.setEmptyView(findViewById(R.id.empty));
            // Filtering goes through SimpleAdapter's filter, which keeps rows whose label, or a
            // word in it, starts with the query, ignoring case.
            lv.setTextFilterEnabled(true);
            setupSearchView();
        }
    }

    /**
     * Builds rows from a compiled XML resource parser: every option in the document becomes a row,
     * with no userinterface or field matching. Labels longer than 20 characters are cut to 20 and
     * get "...", e.g. "Taxi to airport terminal" becomes "Taxi to airport term...". An empty key
     * counts as no key here.
     */
    private void processData(XmlResourceParser parser) throws IOException, XmlPullParserException {
        menuItems = new ArrayList<HashMap<String,String>>();
        // Starting at -1 lets the first pass skip the tag check and go straight to parser.next().
        int event = -1; // starting event
        while (event != XmlResourceParser.END_DOCUMENT) {
            if (event == XmlResourceParser.START_TAG) {
                String s = parser.getName();
                if (s.equals("option")) {
                    key = parser.getAttributeValue(null, "key");
                    description = parser.getAttributeValue(null, "description");
                    entry = new Entry(key, description);
                    map = new HashMap<String, String>();

                    if(key != null && !key.isEmpty()) {
                        String name = entry.getKey() + " " + entry.getDescription();
                        //cap the size
                        if (name.length() > 20) {
                            name = name.substring(0, 20);
                            name += "...";
                        }
                        map.put("description", name);
                        map.put("key", entry.getKey());
                    } else {
                        String name = entry.getDescription();
                        //cap the size
                        if (name.length() > 20) {
                            name = name.substring(0, 20);
                            name += "...";
                        }
                        map.put("description", name);
                    }


                    menuItems.add(map);
                }
            }
            event = parser.next();
        }

        lv = (ListView) findViewById(R.id.listView);
        if(lv != null) {
            searchView = (SearchView) findViewById(R.id.searchBox);
            titleText = (TextView) findViewById(R.id.notes_textview);
            cancelButton = (Button) findViewById(R.id.cancel_button);
            final SimpleAdapter adapter = new SimpleAdapter(this, menuItems, R.layout.dropdown_listview,
                    new String[]{"description"}, new int[]{R.id.textView});
            lv.setAdapter(adapter);
            final Intent resultIntent = new Intent(this, ReceiptActivity.class);
            resultIntent.putExtra("id", entry.selected_entry);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent,
                                        View view, int position, long id) {

                    HashMap<String, String> selected_value = (HashMap<String, String>) lv.getItemAtPosition(position);
                    String entry_selected;
                    if (selected_value.get("key") != null)
                        entry_selected = selected_value.get("key");
                    else
                        entry_selected = selected_value.get("desc");
                    entry.selected_entry = entry_selected;

                    if (entry != null) {
                        resultIntent.putExtra("result", entry.selected_entry);
                        resultIntent.putExtra("tag", tag);
                        resultIntent.putExtra("filename", uifilename);
                        resultIntent.putExtra("type", "drop-down");
                        updatePopupList();
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();
                    }
                }
            });

            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lv.setItemsCanFocus(true);
            lv.setCacheColorHint(Color.TRANSPARENT);
            lv.setEmptyView(findViewById(R.id.empty));
            lv.setTextFilterEnabled(true);
            setupSearchView();
        }
    }

    /**
     * Keeps the field expanded, sends each text change to onQueryTextChange and hides the submit
     * button.
     */
    private void setupSearchView()
    {
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setSubmitButtonEnabled(false);

        // The platform magnifier is looked up by its framework id name and replaced with the app
        // icon only when that view is found.
        int searchImgId = getResources().getIdentifier("android:id/search_mag_icon", null, null);
        ImageView v = (ImageView) searchView.findViewById(searchImgId);
        if (v != null){
            v.setImageResource(R.drawable.ic_search);
        }
    }

    /**
     * Calls Util.getCustomFieldData for this tag and uidata.xml off the main thread, then messages
     * the handler; any exception is sent as UNKNOWN_ERROR instead of RETRIEVE_DONE.
     */
    class RetrieveDropdownTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Util.getCustomFieldData(DropdownActivity.this, tag, "uidata.xml");
                handler.sendEmptyMessage(RETRIEVE_DONE);
            } catch(Exception e) {
                handler.sendEmptyMessage(UNKNOWN_ERROR);
            }
            return null;
        }
    }

    /**
     * Writes only when the PopUpDropdown flag is present, and then removes it.
     */
    private void updatePopupList(){
        Context context = getApplicationContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPref.contains("PopUpDropdown")){
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.remove("PopUpDropdown");

            editor.commit();
        }
    }
    /**
     * An empty query clears the filter so all rows return; returning true marks the change as
     * handled.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if (TextUtils.isEmpty(newText)) {
            lv.clearTextFilter();
        } else {
            lv.setFilterText(newText);
        }
        return true;
    }

    /**
     * Returning false leaves submit to the SearchView's own handling, since filtering already
     * follows each keystroke.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * With forceenter set from outside the main screen, the cancel result still carries filename
     * and tag; otherwise it carries no data.
     */
    public void CancelDropdownAcitivyt(View v){
        if (forceenter == true && fromMain == false) {
            Intent intent = new Intent(this, ReceiptActivity.class);
            intent.putExtra("filename", uifilename);
            intent.putExtra("tag", tag);
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
        } else {
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }
    }
    /**
     * Back finishes with the same results as the cancel handler, tested on the same two flags.
     */
    @Override
    public void onBackPressed() {
        if (forceenter == true && fromMain == false) {
            Intent intent = new Intent(this, ReceiptActivity.class);
            intent.putExtra("filename", uifilename);
            intent.putExtra("tag", tag);
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
        } else {
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }
    }
}
