/*
 * Runs the main receipt list screen of an expense app. It shows the saved receipt images for the
 * current activity, with one tab per activity when several are enabled, and adds receipts from the
 * camera, the gallery, PDF import, a no-receipt placeholder or custom menu entries. SavePhotoTask
 * writes new receipts off the UI thread from shared fields such as imageFileName, imageFd,
 * imageFds, imageStitchFiles and imagePDFFiles, and then posts MSG_HANDLER_DONE_IMAGE_SAVING to
 * the handler. Submission runs this activity's run() on submitThread, as a payment phase followed
 * by an upload phase or as the upload phase alone, and reports through sendHandlerMsg. That method
 * posts to the handler, or parks the outcome under the "Handler" preference while the screen is
 * stopped so onResume can show it. Child screens return through onActivityResult, and many values,
 * including queued field updates that PhotoAdapter.getView applies and removes as rows are drawn,
 * travel through default shared preferences.
 */
package com.dordator.expenses;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.pdf.PdfRenderer;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Receipt screen that manages saving in the background and report submission. The activity itself
 * is the Runnable that the submit thread runs.
 *
 * onActivityResult dispatches every returning child screen by request code.
 *
 * Lists receipts through PhotoAdapter. Row listeners share the keyboard and focus flags held here.
 */
public class ReceiptActivity extends FragmentActivity implements Runnable {
	
	/**
	 * Upper bound on activity tabs: the add-activity button refuses to open its dialog once
	 * mAdapter.getNumActivities() equals this value, so with 5 activities present the user sees
	 * the too-many-activities alert instead.
	 */
	private static final int MAX_ACTIVITIES = 5;
	
	/**
	 * Single-byte charset used by the email-address encoder, so every char from 0 to 255 maps to
	 * exactly one byte and back; this keeps byte arrays the same length as their strings before
	 * the XOR in xorWithKey.
	 */
	final static Charset ISO_CHARSET = Charset.forName("ISO-8859-1");
	/**
	 * Request codes for startActivityForResult, matched in one if/else chain in onActivityResult.
	 * Some call sites use the bare numbers 7, 11, 12 and 13 instead of the names, so a renumbering
	 * must change those literals too.
	 */
	private final static int REVIEW_CALL = 6;
	private final static int SETTINGS_CALL = 7;
	private final static int IMAGE_CALL = 8;
	private final static int NOTES_CALL = 9;
	private final static int HISTORY_CALL = 10;
	private final static int PURCHASE_CALL = 11;
	private final static int AGREEMENT_CALL = 12;
	private final static int CONSUME_CALL = 13;
	private final static int DROPDOWN_CALL = 14;
	
	/**
	 * Request codes for the gallery chooser, the camera screen and the system document picker.
	 * They share the same dispatch chain as the codes above, so every value here must stay
	 * distinct from them and from the literal 50.
	 */
	private final static int SELECT_PICTURE = 1;
	private final static int CAMERA_CALL = 5;
	private final static int IMPORT_PDF = 1235;
	
	/**
	 * Codes posted to the handler by the submit thread and by SavePhotoTask. handleMessageCode
	 * treats them as submit outcomes while submitThread is set; otherwise it acts only on
	 * MSG_HANDLER_DONE_IMAGE_SAVING.
	 */
	private final static int MSG_HANDLER_CANCELLED = 7;
	private final static int MSG_HANDLER_OK = 0;
	private final static int MSG_HANDLER_AUTH_FAILED = 1;
	private final static int MSG_HANDLER_IO_FAILED = 3;
	private final static int MSG_HANDLER_UPLOAD_FAILED = 2;
	private final static int MSG_HANDLER_TRIAL_EXPIRED = 4;
	private final static int MSG_HANDLER_INDIVIDUAL_EXPIRED = 5;
	private static final int MSG_HANDLER_DONE_IMAGE_SAVING = 6;
	private static final int MSG_HANDLER_CORP_ACCOUNT_DISABLED = 15;
	
	/**
	 * Codes stored under the "Handler" preference rather than sent as messages. sendHandlerMsg
	 * maps a MSG_HANDLER_* outcome to one of these while the screen is stopped, and onResume
	 * replays it through uploadFinished. run() writes MSG_UPLOAD_IN_PROGRESS before uploading so a
	 * return mid-upload keeps the progress dialog up.
	 */
	private final static int MSG_UPLOAD_AUTH_FAILED = 9;
	private final static int MSG_UPLOAD_FINISHED = 8;
	private final static int MSG_UPLOAD_IO_FAILED = 11;
	private final static int MSG_UPLOAD_UPLOAD_FAILED = 10;
	private final static int MSG_UPLOAD_TRIAL_EXPIRED = 12;
	private final static int MSG_UPLOAD_INDIVIDUAL_EXPIRED = 13;
	private final static int MSG_UPLOAD_IN_PROGRESS = 14;
	
	/**
	 * Ids of the managed dialogs built in onCreateDialog. The submit-finished dialog calls
	 * showDialog with the bare numbers 7, 8, 9 and 10, which are DIALOG_TRIAL_EXPIRED,
	 * DIALOG_INDIVIDUAL_EXPIRED, DIALOG_TRIAL_EXPIRED2 and DIALOG_RATE, and request 12's return
	 * shows 12, DIALOG_UPGRADE.
	 */
	private static final int DIALOG_PAYMENT_PROGRESS = 2;
	private static final int DIALOG_SUBMIT_FINISHED = 4;
	private static final int DIALOG_AUTH_FAILED = 1;
	private static final int DIALOG_UPLOAD_PROGRESS = 3;
	private static final int DIALOG_UPLOAD_FAILED = 5;
	private final static int DIALOG_IO_FAILED = 6;
	private static final int DIALOG_TRIAL_EXPIRED = 7;
	private static final int DIALOG_INDIVIDUAL_EXPIRED = 8;
	private final static int DIALOG_CORP_ACCOUNT_DISABLED = 13;
	private final static int DIALOG_TRIAL_EXPIRED2 = 9;
	private final static int DIALOG_RATE = 10;
	private final static int DIALOG_WAIT_SAVING = 11;
	private final static int DIALOG_UPGRADE = 12;
	
	
	/**
	 * Phases of the submit thread kept in submitState. run() tests the literal 0, the value of
	 * SUBMIT_PAYMENT, to pick the payment call; any other value uploads.
	 */
	private final static int SUBMIT_PAYMENT = 0;
	private final static int SUBMIT_UPLOAD = 1;
	
	/**
	 * onActivityResult tests the literal 50, this same value, and stops the app when a child
	 * returns with that request code.
	 */
	private static final int RESULT_CLOSE_ALL = 50;
	
	private final int MAX_PDF_PAGES = 10;
	
	/**
	 * Pixel width of the bitmap each PDF page is drawn into; the height follows the page's aspect
	 * ratio. For example a 612x792 page gives 1111 x round(1111 * 1.294) = 1111 x 1438.
	 */
	private static final long THUMBNAIL_WIDTH_PDF = 1111;
	
	private static final int POPUP_CALL = 15;

	/**
	 * What to resume once a background save finishes. Submit and add-receipt requests made while
	 * SavePhotoTask runs set backgroundFunction instead of acting, and handleMessageCode replays
	 * them when MSG_HANDLER_DONE_IMAGE_SAVING arrives.
	 */
	private static final int BACKGROUND_EMPTY = 0;
	private static final int BACKGROUND_SUBMIT = 1;
	private static final int BACKGROUND_ADD_RECEIPT = 2;
	
	/**
	 * Holds a single deferred request, not a queue: a later deferred tap overwrites an earlier
	 * one, and handleMessageCode resets it to BACKGROUND_EMPTY before replaying.
	 */
	int backgroundFunction = BACKGROUND_EMPTY;
	
	/**
	 * Replaced with a new PhotoAdapter, always followed by initLayout and initListview, after
	 * settings return, after a successful upload and after a failed multipage capture, so the tabs
	 * and list are rebuilt against the new instance.
	 */
	PhotoAdapter mAdapter;
	
	/**
	 * Non-null while a submit is under way. handleMessageCode uses it to tell submit outcomes from
	 * image-saving notices; uploadFinished sets it back to null only on success.
	 */
	Thread submitThread = null;
	
	String dialogMessage;
	/**
	 * SUBMIT_PAYMENT or SUBMIT_UPLOAD. It is read by run() on the worker thread and by
	 * handleMessageCode on the UI thread, so it must be set before the thread is started.
	 */
	int submitState;
	
	/**
	 * Horizontal progress dialog for the upload phase. It is handed to Util.sendReceipts on the
	 * worker thread and dismissed either by handleMessageCode or by onResume when the stored
	 * Handler code is not MSG_UPLOAD_IN_PROGRESS.
	 */
	ProgressDialog progressDialog;
	
	/**
	 * Minimum number of list rows: loadPhotos pads mPhotos with null placeholders up to this
	 * count. onCreate sets 6 on small screens and 14 otherwise; being static, the value is shared
	 * by every instance.
	 */
	private static int EXTRA_SPACE = 7;
	
	// This is needed for the case when the keyboard is enforced
	View _enforcedSKView = null;
	
	/**
	 * Full-screen "saving" overlay added by showCoverScreen when a no-receipt entry is created
	 * with custom fields. onResume removes it, and so does handleMessageCode when the save ends
	 * with no PopUpDropdown pending.
	 */
	TextView coverScreen;

	/**
	 * Application context set by manualEmailReceipt just before it reads preferences and the
	 * clipboard service.
	 */
	private Context mContext;
	
	/**
	 * Mirror of the MultiActivity preference. It chooses the tabbed layout in initLayout and makes
	 * PhotoAdapter load activities and read the current activity's directory.
	 */
	boolean multiActivity = false;
	/**
	 * True from the start of a multipage scan until stitchImages runs; submitReport returns
	 * without doing anything while it is set.
	 */
	boolean multipageOngoing;
	
	/**
	 * Set by the back key while a save is running. handleMessageCode then stops the app instead of
	 * refreshing once the save finishes.
	 */
	boolean exitPressed;
	
	boolean _activityLaunched = false;
	
	/**
	 * Loaded from the hasCustomFields preference in onCreate and again after settings return. When
	 * true, rows are built from uidef.xml field definitions and each new receipt also gets an XML
	 * file for its field values.
	 */
	boolean hasCustomFields = false;
	
	/**
	 * Descriptors from a multi-select gallery pick, read and closed by SavePhotoTask, which nulls
	 * the field afterwards. Slots for items that failed to open or were too large stay null.
	 */
	ParcelFileDescriptor[] imageFds;
	/**
	 * Entries of a finished multipage scan, each "name/exif/Y" or "name/exif/N", handed to
	 * SavePhotoTask by stitchImages; SavePhotoTask clears the field after stitching.
	 */
	String[] imageStitchFiles;
	/**
	 * Paths from a multi-document import. Paths that cannot be resolved stay null.
	* When non-empty, any row reaching the popup check starts the popups, whatever name
	* PopUpDropdown holds.
	*/
	String[] imagePDFFiles;
	/**
	 * Whole contents of the camera's .JP0 temp file, read by SavePhotoTask before the file is
	 * deleted and passed to the JPEG writers together with the EXIF orientation.
	 */
	byte[] imageData;
	/**
	 * Image size reported in the camera result's extras; reset to 0 before reading them. The
	 * gallery and file writers in SavePhotoTask also receive these fields with whatever values
	 * they hold at the time.
	 */
	int imageWidth;
	int imageHeight;
	
	/**
	 * Selects SavePhotoTask's source when no explicit path is passed: null means gallery
	 * descriptors, an empty string a no-receipt placeholder, a name ending ".pdf" an import, a
	 * value containing '/' an image file path, and any other name a camera capture.
	 */
	String imageFileName = "";
	/**
	 * Single gallery descriptor for SavePhotoTask, used when imageFds is null; SavePhotoTask
	 * closes it and sets the field back to null.
	 */
	ParcelFileDescriptor imageFd = null;
	Bitmap imageBmp = null;
	/**
	 * CopyScan extra from the camera. A camera save starts only when it is non-null, and
	 * SavePhotoTask compares it with "YES" to choose the rendering writer over the plain JPEG
	 * writer.
	 */
	String copyScan;
	
	/**
	 * A CountDownLatch cannot be reset; once counted down, a new latch is needed for another wait.
	 * Orders the request-14 XML writes with other writers when custom fields are on.
	 * Counted down by SavePhotoTask once the list of imported PDF record names is complete.
	 */
	CountDownLatch importPDFCFWriteSemaphore = new CountDownLatch(1);
	
	int imageSize = 0;
	
	/**
	 * The receipt ListView2. initListview looks it up again each time, because every initLayout
	 * call replaces the content view and the list with it.
	 */
	ListView2 lv = null;
	View lastv = null;
	
	/**
	 * Tab strip of activities in multi-activity mode; it is not set in the single layout, so
	 * ItemSelector only touches it when multiActivity is true.
	 */
	TabHost tabHost = null;
	
	/**
	 * True while SavePhotoTask runs; set by the camera result before the task starts and inside
	 * doInBackground, and cleared in the task's finally. Submit, camera and gallery requests check
	 * it and defer until the done message.
	 */
	boolean backgroundSaving;
	/**
	 * Raised while initLayout adds the tabs and picks the initial one, so onTabChanged does not
	 * switch the adapter or rebuild the list in the middle of construction.
	 */
	boolean initLayout = false;
	/**
	 * Set by focus listeners on tabs, buttons and row controls. ItemSelector consumes it to turn
	 * an automatic selection of row 1 back to row 0.
	 */
	boolean _focusListView = true;
	/**
	 * Set when a notes field is touched so ItemSelector knows the selection came from touch and
	 * skips its focus steering; ItemSelector clears it after each selection.
	 */
	boolean _listViewTouched = false;
	
	/**
	 * Notes field that should receive the text returned by NotesActivity; set by launchNotesScreen
	 * and cleared once the NOTES_CALL result has been applied.
	 */
	EditTextIME notesView = null;
	
	/**
	 * Layout of the add-activity dialog; the Add button's listener reads the name and label fields
	 * from it when pressed.
	 */
	View textEntryView;
	/**
	 * The add-receipt menu dialog. Every menu handler dismisses it first, so those handlers must
	 * only run after launchManualReceiptMenu has created it.
	 */
	Dialog popup;
	
	/**
	 * Record names of PDFs imported with custom fields. When a DROPDOWN_CALL result arrives, the
	 * chosen value is written into each listed record's XML on a worker thread, and the list is
	 * cleared afterwards on the UI thread.
	 */
	List<String> importPDFXMLFilesToWrite = new ArrayList<String>();
	
	int backgroundSavingCount;
	
	/**
	 * True between onStart and onStop. sendHandlerMsg posts to the handler only while it is true
	 * and otherwise stores the outcome in preferences.
	 */
	boolean activityIsActive = false;
	boolean activityHasFocus = false;
	
	/**
	 * Static, so the flag is shared by every instance of this activity. It is cleared when request 14 returns.
	 */
	private static boolean isDropdownActive = false;
	
	/**
	 * Order matters: orientation and window features come first, location setup must register its
	 * launcher before the activity starts, and the custom-field state and multiActivity must be
	 * known before the adapter and initLayout build the screen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Disable orientation changes, except on tablets
		if(Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		super.onCreate(savedInstanceState);
		// Tablets may rotate freely; on a phone that is not already in portrait the screen is
		// forced to portrait.
		if(getResources().getBoolean(R.bool.isTablet))
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		else {
			
			Configuration conf = this.getResources().getConfiguration();
			
			if(conf.orientation != Configuration.ORIENTATION_PORTRAIT) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		// requestWindowFeature has to run before any content is set, and the first setContentView
		// happens later inside initLayout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Registers the permission launcher and builds locationCallback. registerForActivityResult
		// must be called before the activity reaches STARTED, which is why this runs in onCreate.
		checkLocationPermission();
		// startLocationUpdates in onResume uses this client together with the callback built by
		// the call above.
		fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
		this.getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// A screen whose longer side is at most 960 px and whose size class is neither large nor
		// xlarge gets 6 rows; any other gets 14. For example an 800x480 normal-size phone gets 6,
		// and a 1920x1080 phone gets 14.
		int longerSide = Math.max(display.getHeight(), display.getWidth());
		if(longerSide <= 960 && (this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_LARGE && (this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE)
			EXTRA_SPACE = 6;
		else
			EXTRA_SPACE = 14;

		Util.interpretSku(getApplicationContext());			
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// With custom fields on, the UI definition is parsed; otherwise every preference whose key
		// starts with "cf#" is removed, so old custom-field values do not remain stored.
		if(settings.contains("hasCustomFields"))
			hasCustomFields = settings.getBoolean("hasCustomFields", false);
		
		if(hasCustomFields)
			Util.parseCustomFieldUIDef(this, "");
		else {
			// Clean up all the custom fields
			SharedPreferences.Editor editor = settings.edit();
			Map<String,?> allKeys = settings.getAll(); 
			Set<String> cfKeys = allKeys.keySet();
			for(String key : cfKeys)
				if(key.substring(0, 3).equals("cf#"))
					editor.remove(key);
			editor.commit();
		}
		
		// Read before the adapter is built, because PhotoAdapter's constructor checks
		// multiActivity to decide whether to load activities.
		multiActivity = settings.getBoolean("MultiActivity", false);
		// Generate a data structure to hold our photo data
		mAdapter = new PhotoAdapter(this, this);
		// initLayout sets the content view and initListview then finds the list inside that view,
		// so the two must run in this order.
		initLayout();
		initListview();
		
		
		// Show a tip for the first time
		boolean shownIntroTip = settings.getBoolean("ShownIntroTip", false);
		if(!shownIntroTip) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = getLayoutInflater();
			View titleView = inflater.inflate(R.layout.titlebar, null);
			builder.setView(titleView);
	        TextView title = new TextView(this);
	        title.setText(R.string.tip);
	        title.setTextSize(24);
	        title.setTextColor(Color.WHITE);
	        title.setGravity(Gravity.CENTER);
			builder.setCustomTitle(title);
			builder.setTitle(R.string.tip);
			builder.setMessage(this.getResources().getString(R.string.intro_tip));
			builder.setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
					SharedPreferences.Editor editor;
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ReceiptActivity.this);
		   			editor = settings.edit();
					editor.putBoolean("ShownIntroTip", true);
					editor.commit();
			    }
			});
		
			// The message and title views only exist after show(), so they are centred afterwards.
			// The title is looked up by a resource name at runtime and may not exist, hence the
			// null check.
			Dialog tmpDialog = builder.show();
			((TextView)tmpDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
			TextView tv = (TextView) tmpDialog.findViewById(this.getResources().getIdentifier("alertTitle", "id", "android"));
			if(tv != null)
				tv.setGravity(Gravity.CENTER);
		}
	}

	public void onConfigurationChanged111(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			showAlert("landscape");
		} else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			showAlert("portrait");
		}
		Util.reloadBanner(this, "title_screen");
	}
	/**
	 * Only reloads the banner: the activity handles the change itself and stays alive, so the
	 * layout and list are not rebuilt here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Util.reloadBanner(this, "title_screen");
	}
	
	// Initialize the listview
	public void initListview() {
		// Must follow every setContentView in initLayout, because the ListView2 is replaced
		// together with the layout.
		lv = (ListView2) findViewById(R.id.receipt_list);
		// Single choice with focusable items lets the notes EditText inside a row take focus while
		// rows stay selectable.
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setItemsCanFocus(true);
		lv.setDivider(new ColorDrawable(0xC8C8C8C8));
		lv.setDividerHeight(1);
		lv.setCacheColorHint(Color.TRANSPARENT);
		// When the soft keyboard appears, the list scrolls back to the row whose notes field last
		// gained focus, as recorded in the adapter's currentPosition.
		lv.setOnSoftkeyboard(new OnSoftkeyboardListener() {
			@Override
			public void onSoftkeyboard(ListView2 lv) {
				lv.setSelection(mAdapter.getCurrentPosition());
			}
		});
		lv.setEmptyView(findViewById(R.id.empty));
		lv.setAdapter(mAdapter);
		// ItemSelector steers focus into the selected row's notes field or to the tab strip.
		lv.setOnItemSelectedListener(new ItemSelector());
 	}

	/**
	 * Latest fix from the location callback; each new fix is also passed to
	 * Util.setCurrentLocation.
	 */
	private Location mLastLocation;
    /**
     * onStart, onStop and onPause branch on whether this client is set.
     */
    private GoogleApiClient mGoogleApiClient = null;
	
	/**
	 * Used only for the forwarding address; the whole string must match the platform's email
	 * pattern.
	 */
	private boolean isEmailValid(CharSequence email) {
	    return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
	
    /**
     * Runs a chain of guards, each of which may show a dialog and return: an ongoing multipage
     * scan, background saving, no receipts, an activity purchased elsewhere, a missing user email
     * and an invalid forwarding address. Only then does it lock rotation and start submitThread.
     * firstTime is true only when settings return with authenticateSettings set, and it skips the
     * confirmation dialog.
     */
    public void submitReport(boolean firstTime) {

    	if(this.multipageOngoing == true)
    		return;

    	// Defers the submit: handleMessageCode calls submitReport(false) again when
    	// MSG_HANDLER_DONE_IMAGE_SAVING arrives.
    	if(backgroundSaving) {
    		showDialog(DIALOG_WAIT_SAVING);
    		backgroundFunction = BACKGROUND_SUBMIT;
    		return;
    	}
    	
    	// Closes the keyboard that was forced open for a notes field before any dialog appears.
    	if(_enforcedSKView != null) {
    		Util.hideSoftKeyboard(this, _enforcedSKView);
    		_enforcedSKView = null;
    	}
    	
		SharedPreferences settings;
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		
		Util.writeLog("+++++ submitReport()" + "\n");
		
		// Reloads from disk so the count below includes files written by a save that has just
		// finished.
		mAdapter.refreshPhotos();
		
		if(mAdapter.getCurrentActivityCount() == 0) {
			AlertDialog dialog = new AlertDialog.Builder(this)
	        	.setIcon(R.drawable.alert_dialog_icon)
	    		.setTitle(R.string.dialog_no_receipts_title)
	    		.setMessage(R.string.dialog_no_receipts)
	    		.setNeutralButton(R.string.alert_dialog_ok, null).show();
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			return;
		}
	    else {
	    	// With several activities and a purchase on record, only the purchased activity may be
	    	// submitted; the dialog names it from the purchasedactivity preference.
	    	if(settings.getBoolean("MultiActivity", false) && Util.alreadyPurchased(getApplicationContext())) {
	    		if(Util.currentActivityIsPurchased(getApplicationContext()) == false) {
	    			String purchasedActivity = settings.getString("purchasedactivity", "unknown");
	    			String s1 = this.getResources().getString(R.string.dialog_already_purchased_activity);
	    			String s2 = String.format(s1, purchasedActivity);
	    			AlertDialog dialog = new AlertDialog.Builder(this)
			    		.setTitle(R.string.dialog_already_purchased_activity_title)
			    		.setMessage(s2)
			    		.setNeutralButton(R.string.alert_dialog_ok,
			    				new DialogInterface.OnClickListener() {
			    					public void onClick(DialogInterface dialog, int whichButton) {
			    					}
			    				}).show();
					dialog.setCanceledOnTouchOutside(false);
					dialog.setCancelable(false);
					return;
	    		}
	    	}
	    }

	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing email opens an entry dialog. Its OK stores the trimmed address in lower case
		// with authenticateSettings set and opens settings; when settings return, SETTINGS_CALL
		// sees the flag and calls submitReport(true).
		if(prefs.getString("email", "").length() <= 0) {
			
			LayoutInflater factory = LayoutInflater.from(this);
			
			final View textEntryView;
			
				textEntryView = factory.inflate(R.layout.email_entry, null);
				((EditText) textEntryView.findViewById(R.id.email_edit)).setText("");
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
	        TextView title = new TextView(this);
	        title.setText(R.string.dialog_missing_email_title);
	        title.setTextSize(24);
	        title.setTextColor(Color.WHITE);
	        title.setGravity(Gravity.CENTER);
			builder.setCustomTitle(title);
			builder.setTitle(R.string.dialog_missing_email_title);
			builder.setMessage(R.string.dialog_missing_email);
			builder.setView(textEntryView);
			// As in the other dialogs here, the positive button is labelled Cancel and does
			// nothing, while the negative button performs the action.
			builder.setPositiveButton(R.string.alert_dialog_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
			builder.setNegativeButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							SharedPreferences.Editor editor;
							SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				   			editor = settings.edit();
				   			
								EditText emailEditText = (EditText) textEntryView.findViewById(R.id.email_edit);
								String email = emailEditText.getText().toString().trim();
								emailEditText.setText("");
								editor.putString("email", email.toLowerCase());
								editor.putBoolean("authenticateSettings", true);
								editor.commit();
				   			
							_activityLaunched = true;
							Intent intent = new Intent(ReceiptActivity.this, SettingsActivity.class);
							startActivityForResult(intent, SETTINGS_CALL);
						}
					});
			
			// Created rather than shown at once, so the focus listener below can hold the dialog
			// and change its soft-input mode.
			final Dialog emailDialog = builder.create();
			EditText emailEditText = (EditText) textEntryView.findViewById(R.id.email_edit);
			
            emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    // Display keyboard
                	EditText editText = ((EditText)v);
                    if (hasFocus) {
                    	// gaining focus clears the field; losing it keeps what was typed
                    	editText.setText("");
                    	if(Util.isHardwareKeyboardAvailable(getApplicationContext()) == false)
                    		emailDialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });
			
			emailDialog.setCanceledOnTouchOutside(false);
			emailDialog.setCancelable(false);
			emailDialog.show();
			
			((TextView)emailDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
			TextView tv = (TextView) emailDialog.findViewById(this.getResources().getIdentifier("alertTitle", "id", "android"));
			if(tv != null)
				tv.setGravity(Gravity.CENTER);
			return;
		} else if(prefs.getBoolean("ForwardExpenses", false) && (prefs.getBoolean("ForwardExpenses", false) == false || prefs.getString("email2", "").length() <= 0 || !isEmailValid(prefs.getString("email2", "")))) {
			AlertDialog dialog = new AlertDialog.Builder(this)
	        	.setIcon(R.drawable.alert_dialog_icon)
	    		.setTitle(R.string.dialog_missing_forward_email_title)
	    		.setMessage(R.string.dialog_missing_forward_email)
	    		.setPositiveButton(R.string.alert_dialog_cancel,
	    				new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, int whichButton) {
	    					}
	    				})
	    		.setNegativeButton(R.string.alert_dialog_ok,
	    				new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, int whichButton) {
								Bundle bundle;
								_activityLaunched = true;
								Intent intent = new Intent(ReceiptActivity.this, SettingsActivity.class);
								bundle = new Bundle();
								bundle.putBoolean("submitAutomatically", true);
								intent.putExtras(bundle);
								startActivityForResult(intent, SETTINGS_CALL);
	    					}
	    				})
        				.show();
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			return;
		}
		
			// Rotation stays locked for the whole submit; the buttons of the auth-failed,
			// submit-finished, upload-failed and I/O-failed dialogs set the orientation back to
			// unspecified.
			Util.mLockScreenRotation(this);
			
			// A prior purchase skips payment: the upload phase starts at once with a horizontal
			// progress dialog. submitState is set before start() because run() reads it on the new
			// thread.
			if(Util.alreadyPurchased(this.getApplicationContext())) {
				submitState = SUBMIT_UPLOAD;
				progressDialog = new ProgressDialog(this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			    progressDialog.setMessage(this.getString(R.string.dialog_upload_progress));
			    progressDialog.setCancelable(false);
			    progressDialog.show();
				submitThread = new Thread(this);
		        submitThread.start();
		    	
		    	return;
			}
	        
			// The confirmation text depends on the account type. Corporate accounts are further
			// split on MonthlyReporting and on a corporate account name equal to "30-Day Trial".
			int text = R.string.dialog_submission;
	        if (prefs.getString("accounttype", "").compareTo("trial") == 0)
	            text = R.string.dialog_submission_trial;
	        else if (prefs.getString("accounttype", "").compareTo("corporate") == 0) {
	        	if(settings.getBoolean("MonthlyReporting", false))
		            text = R.string.dialog_submission_monthly;
	        	else if(settings.getString("corporateaccountname", "").compareTo("30-Day Trial") == 0)
					text = R.string.dialog_submission_30daytrial;
	        	else
		            text = R.string.dialog_submission;
	        }
	        else if(prefs.getString("accounttype", "").compareTo("individual") == 0)
	        	text = R.string.dialog_submission_individual;
			
			// firstTime starts the payment phase without asking; otherwise the Yes button does the
			// same. The payment dialog is a managed dialog, so handleMessageCode can close it with
			// dismissDialog.
			if(firstTime == true) {
				submitThread = new Thread(this);
				showDialog(DIALOG_PAYMENT_PROGRESS);
		        submitState = SUBMIT_PAYMENT;
		        submitThread.start();
			}
			else {
				AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_submission_title)
				.setMessage(text)
				.setPositiveButton(R.string.alert_dialog_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						})
	    		.setNegativeButton(R.string.alert_dialog_yes,
	    				new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, int whichButton) {
						    	showDialog(DIALOG_PAYMENT_PROGRESS);
						        submitState = SUBMIT_PAYMENT;
						        submitThread = new Thread(ReceiptActivity.this);
						        submitThread.start();
	    					}
	    				})
	    		.show();
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
			}
    }

	public static boolean softKeyboard;
	private boolean keyboardHidden;
	/**
	 * Created while the activity is constructed on the main thread, so messages posted from the
	 * submit thread and from SavePhotoTask are handled on the UI thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			handleMessageCode(msg.what);
		}
	};
	
	/**
	 * Built in checkLocationPermission. The same instance must be passed to requestLocationUpdates
	 * and removeLocationUpdates for the removal to match.
	 */
	private LocationCallback locationCallback;
	private FusedLocationProviderClient fusedLocationClient;

	/**
	 * Sets the content view for the current mode and wires the tab strip, the activity add and
	 * delete buttons, and the take-picture and submit buttons. It runs again after activity and
	 * settings changes and recreates all views, so initListview must follow each call. In
	 * multi-activity mode it selects the tab named by costcenter_label, or the first tab, saving
	 * that tab's name and number back.
	 */
	public void initLayout()
	{
		Vector activityNames;
		
		// Set the contentview according to whether multiActivity is enabled.
		if(multiActivity)
		{
			// Raised while tabs are added so onTabChanged ignores the events; lowered again at the
			// end of this branch.
			initLayout = true;
			// Inflate the view
			setContentView(R.layout.receiptscreen_multiactivity);

			// Setup TabHost
			activityNames = mAdapter.getNames();

			tabHost = (TabHost) findViewById(R.id.tabhost);
			tabHost.setup();
			
			// Focus reaching the tab strip closes any keyboard forced open for a notes field and
			// lets ItemSelector redirect the next automatic list selection.
			tabHost.getTabWidget().setOnFocusChangeListener(new View.OnFocusChangeListener() 
			{
			    public void onFocusChange(View v, boolean hasFocus) 
			    {
			    	if(hasFocus)
					{
			    		// hide the soft keyboard of the enforced view
			    		if(_enforcedSKView != null)
			    		{
				    		Util.hideSoftKeyboard(ReceiptActivity.this, _enforcedSKView);
				    		_enforcedSKView = null;
			    		}
			    		
			    		_focusListView = true;
					}
			    }
			});			
			
			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
	        {
				@Override
				public void onTabChanged(String label)
				{
					// hide the soft keyboard of the enforced view
		    		if(_enforcedSKView != null)
		    		{
			    		Util.hideSoftKeyboard(ReceiptActivity.this, _enforcedSKView);
			    		_enforcedSKView = null;
		    		}
					
					// Every change resets each tab's background to the normal drawable.
					for(int i=0; i<tabHost.getTabWidget().getChildCount(); i++)
					{
			    		tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_list2);
					}
					// Only user changes reload; during initLayout the flag is true and the adapter
					// keeps the activity already chosen.
					if(initLayout == false)
					{
						// Clearing focus first lets a focused notes field's focus listener save
						// its text to the old record before the adapter switches activity.
						View focusedView = getCurrentFocus();
						if(focusedView != null)
							focusedView.clearFocus();
						
						// Switch the PhotoAdapter to the selected tab's activity.
						mAdapter.setCurrentActivity(label);
						
						_focusListView = true;
						
						// Refresh the listview
						initListview();
						
						ImageButton takePictureButton = (ImageButton)findViewById(R.id.take_picture);
						TextView expenseTextView = (TextView)findViewById(R.id.expensereport_textview);
						if(expenseTextView != null)
						{
							// The header shows the activity's number in parentheses, or its name
							// when the number is empty; for example the default "General"
							// activity, created with an empty number, shows the report label
							// followed by "(General)".
							String costCenterLabel = mAdapter.getActivityNumber(label);
							String activityName = mAdapter.getActivityName(label);
							if(costCenterLabel.length()>0)
							{								
								expenseTextView.setText(getResources().getString(R.string.expense_report)+" ("+costCenterLabel+")");
							}
							else
							{
								expenseTextView.setText(getResources().getString(R.string.expense_report)+" ("+activityName+")");
							}
							
						}
					}
				}
	        });
			tabHost.setOnFocusChangeListener(new View.OnFocusChangeListener() 
			{
			    public void onFocusChange(View v, boolean hasFocus) 
			    {
			    	if(hasFocus)
					{
			    		_focusListView = true;
			    		
			    		// hide the soft keyboard of the enforced view
			    		if(_enforcedSKView != null)
			    		{
				    		Util.hideSoftKeyboard(ReceiptActivity.this, _enforcedSKView);
				    		_enforcedSKView = null;
			    		}
					}
			    }
			});

			for(int i=0; i<activityNames.size(); i++) {

				// Each tab's tag and label are the activity name. The content factory only
				// refreshes the header text and returns a shared placeholder view, since the list
				// itself sits outside the tabs.
				tabHost.addTab(tabHost.newTabSpec((String)activityNames.elementAt(i))
						.setIndicator((CharSequence)activityNames.elementAt(i),
								getResources().getDrawable(R.drawable.tab_list))
						.setContent(new TabHost.TabContentFactory()
					{
						@Override
						public View createTabContent(String tag)
						{
							TextView expenseTextView = (TextView)findViewById(R.id.expensereport_textview);
							if(expenseTextView!= null)
							{
								String costCenterLabel = mAdapter.getActivityNumber(tag);
								String label = mAdapter.getActivityName(tag);
								if(costCenterLabel.length()>0)
								{								
									expenseTextView.setText(getResources().getString(R.string.expense_report)+" ("+costCenterLabel+")");
								}
								else
								{
									expenseTextView.setText(getResources().getString(R.string.expense_report)+" ("+label+")");
								}
								
							}
							
							return findViewById(R.id.space_view);
						}
					})
				);
				
				tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_list2);
			}
			
			// Add activity button listener
			Button addActivityButton = (Button)findViewById(R.id.activity_add_button);
			// Refuses when MAX_ACTIVITIES already exist; otherwise a dialog collects a name and an
			// optional label, both limited by applyInputFilter.
			addActivityButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v)
				{
					// hide the soft keyboard of the enforced view
		    		if(_enforcedSKView != null)
		    		{
			    		Util.hideSoftKeyboard(ReceiptActivity.this, _enforcedSKView);
			    		_enforcedSKView = null;
		    		}
		    		
					if (mAdapter.getNumActivities()==MAX_ACTIVITIES)
					{
						AlertDialog alert = new AlertDialog.Builder(ReceiptActivity.this)
						.setTitle(R.string.dialog_too_many_activities_title)
						.setMessage(R.string.dialog_too_many_activities)
						.setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton)
							{
							}
						})
						.show();
					
						alert.setCanceledOnTouchOutside(false);
						alert.setCancelable(false);
					}	
					else
					{
						LayoutInflater factory = LayoutInflater.from(ReceiptActivity.this);
						
						textEntryView = factory.inflate(R.layout.activity_entry, null);
						EditText nameText = (EditText)textEntryView.findViewById(R.id.activity_name);
						// For a Russian locale both fields' text size is reduced by 9 pixels.
						String language = Locale.getDefault().getLanguage();
						applyInputFilter(nameText);
						
						EditText labelText = (EditText)textEntryView.findViewById(R.id.activity_label);
						if(language.equals("ru"))
						{
							labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelText.getTextSize()-9);
							nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameText.getTextSize()-9);
						}						
						applyInputFilter(labelText);
						
						final AlertDialog addActivityDialog = new AlertDialog.Builder(ReceiptActivity.this)
							.setTitle(R.string.dialog_add_activity)
						    .setView(textEntryView)
						    .setPositiveButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener()
						    {
						     public void onClick(DialogInterface dialog, int whichButton)
						     {
						     }
						    })
						    .setNegativeButton(R.string.alert_dialog_add, new DialogInterface.OnClickListener()
						    {
						    	public void onClick(DialogInterface dialog, int whichButton)
						    	{
						    		EditText nameText = (EditText)textEntryView.findViewById(R.id.activity_name);
						    		String name = nameText.getText().toString();
						    		EditText labelText = (EditText)textEntryView.findViewById(R.id.activity_label);
						    		String label = labelText.getText().toString();
						    		// An empty name is refused with an alert, and an existing name
						    		// is refused because addLabel returns false. The label typed
						    		// here is stored as the activity's number.
						    		if (name.length() > 0)
						    		{
						    			boolean success = mAdapter.addLabel(name, label);
						    			if (success)
						    			{
						    				// The new activity becomes current before the rebuild,
						    				// so initLayout finds it through costcenter_label and
						    				// selects its tab.
						    				mAdapter.setCurrentActivity(name);
						    				initLayout();
						    				initListview();
						    			}
						    			else
						    			{
						    				AlertDialog alert = new AlertDialog.Builder(ReceiptActivity.this)
											.setTitle(R.string.dialog_activity_exists_title)
											.setMessage(R.string.dialog_activity_exists)
											.setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton)
												{
												}
											})
											.show();
							    			alert.setCanceledOnTouchOutside(false);
								    	}	
						    		}
						    		else
						    		{
						    			AlertDialog alert = new AlertDialog.Builder(ReceiptActivity.this)
										.setTitle(R.string.dialog_activity_empty_title)
										.setMessage(R.string.dialog_activity_empty)
										.setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton)
											{
											}
										})
										.show();
						    			alert.setCanceledOnTouchOutside(false);
							    	}	
						    	}
						    })
						    .create();
								
						EditText nameText2 = (EditText)textEntryView.findViewById(R.id.activity_name);
						nameText2.setOnFocusChangeListener(new View.OnFocusChangeListener() 
						{
						    public void onFocusChange(View v, boolean hasFocus) 
						    {
				
						    	if(hasFocus)
								{
									if(!Util.isHardwareKeyboardAvailable(getApplicationContext()))
									{
										addActivityDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
									}
								}
						    }
						});
						
						addActivityDialog.setCanceledOnTouchOutside(false);
						addActivityDialog.setCancelable(false);
						
						addActivityDialog.show();
						TextView titleTextView = (TextView) addActivityDialog.findViewById(getResources().getIdentifier("alertTitle", "id", "android"));
						if(titleTextView!= null)
						{
							titleTextView.setGravity(Gravity.CENTER);
						}
					}
				}
			});
			
			// Add delete activity button listener
			Button delActivityButton = (Button)findViewById(R.id.activity_delete_button);
			// Delete refuses when only one activity is left, or when the current activity is
			// purchased; otherwise it asks, removes the current activity and rebuilds the screen.
			delActivityButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v)
				{
					// hide the soft keyboard of the enforced view
		    		if(_enforcedSKView != null)
		    		{
			    		Util.hideSoftKeyboard(ReceiptActivity.this, _enforcedSKView);
			    		_enforcedSKView = null;
		    		}
		    		
					if (mAdapter.getNumActivities()==1)
					{
						AlertDialog alert = new AlertDialog.Builder(ReceiptActivity.this)
						.setTitle(R.string.dialog_few_activities_title)
						.setMessage(R.string.dialog_few_activities)
						.setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton)
							{
							}
						})
						.show();
					
						alert.setCanceledOnTouchOutside(false);
						alert.setCancelable(false);
					}
					else if(ReceiptActivity.this.multiActivity && Util.currentActivityIsPurchased(getApplicationContext()))
					{
						SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						
						AlertDialog alert = new AlertDialog.Builder(ReceiptActivity.this)
						.setTitle(R.string.dialog_already_purchased_activity_title)
						.setMessage(R.string.dialog_already_purchased_activity_remove)
						.setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton)
							{
							}
						})
						.show();
						
						alert.setCanceledOnTouchOutside(false);
						alert.setCancelable(false);
					}	
					else
					{						
						AlertDialog alert = new AlertDialog.Builder(ReceiptActivity.this)
						.setIcon(R.drawable.alert_dialog_icon)
						.setTitle(R.string.dialog_delete_activity_title)
						.setMessage(R.string.dialog_delete_activity)
						.setPositiveButton(R.string.alert_dialog_no,
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton)
							{
							}
						})
						.setNegativeButton(R.string.alert_dialog_yes,
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// removeActivity reloads both lists and makes the first remaining
								// activity current before the layout is rebuilt around it.
								mAdapter.removeActivity(mAdapter.getCurrentActivityName());
								
								initLayout();
								initListview();
							}
						})											
						.show();	
						
						alert.setCanceledOnTouchOutside(false);
						alert.setCancelable(false);
					}
				}
			});

			tabHost.invalidate();
			
			// Restores the saved tab. An unknown label falls back to tab 0 and writes that
			// activity's name and number back, so the preferences match what is shown.
			SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			String initActivity = defaultPreferences.getString("costcenter_label", "");
			int initActivityIndex = mAdapter.getActivityIndex(initActivity);
			if(initActivityIndex>=0)
			{
				tabHost.setCurrentTab(initActivityIndex);
			}
			else
			{
				tabHost.setCurrentTab(0);
				SharedPreferences.Editor prefsEditor = defaultPreferences.edit();
				prefsEditor.putString("costcenter_label", mAdapter.getCurrentActivityName());
				prefsEditor.putString("costcenter", mAdapter.getCurrentActivityNumber());
				prefsEditor.commit();
			}
			initLayout = false;
		}
		else
		{
			// Inflate the view
			setContentView(R.layout.receiptscreen_nomultiactivity);
		}
		
		// Pads the content by the system bars, taking the larger of the bar and keyboard insets at
		// the bottom; for example a 48 px navigation bar and a 700 px keyboard give 700 px of
		// bottom padding.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
			Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
			int bottomPadding = Math.max(bars.bottom, imeInsets.bottom);
			v.setPadding(bars.left, bars.top, bars.right, bottomPadding);
			return insets;
		});

		// Init the button
		ImageButton takePictureButton = (ImageButton)findViewById(R.id.take_picture);

		// Reloads the current activity's files after the layout swap and notifies the list.
		mAdapter.refreshPhotos();

		takePictureButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ReceiptActivity.this);
				SharedPreferences.Editor editor = prefs.edit();
				// Clears any uiname left by a custom menu entry, which manualReceiptCustom stores
				// before starting the same capture.
				editor.remove("uiname");
				editor.commit();
				
				takePicturePressed();
			}


		});
		
		takePictureButton.setOnFocusChangeListener(new View.OnFocusChangeListener() 
		{
		    public void onFocusChange(View v, boolean hasFocus) 
		    {
		    	if(hasFocus)
				{
		    		// hide the soft keyboard of the enforced view
		    		if(_enforcedSKView != null)
		    		{
			    		Util.hideSoftKeyboard(ReceiptActivity.this, _enforcedSKView);
			    		_enforcedSKView = null;
		    		}
		    		
		    		_focusListView = true;
				}
		    }
		});

		ImageButton submitButton = (ImageButton)findViewById(R.id.submit);
		// The submit button enters the guard chain with the confirmation dialog, not the firstTime
		// shortcut.
		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				submitReport(false);
			}
		});
		
		submitButton.setOnFocusChangeListener(new View.OnFocusChangeListener() 
		{
		    public void onFocusChange(View v, boolean hasFocus) 
		    {
		    	if(hasFocus)
				{
		    		// hide the soft keyboard of the enforced view
		    		if(_enforcedSKView != null)
		    		{
			    		Util.hideSoftKeyboard(ReceiptActivity.this, _enforcedSKView);
			    		_enforcedSKView = null;
		    		}
		    		
		    		_focusListView = true;
				}
		    }
		});
	}
	
	private void applyInputFilter(EditText et)
	{
		et.setInputType(InputType.TYPE_CLASS_TEXT);
		InputFilter filter = new InputFilter()
		{ 
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
			{
				String allowedCharacters = ""; 
				
				// Returning an empty source at once covers deletions without running the loop.
				if(source.equals("")) { return source; }
				
				String sourceText = source.toString();
				
				// keep only the characters in the allowed ranges
				for(int i = 0; i < source.length(); i++) 
				{
					// Tests one UTF-16 unit at a time, so a character outside the Basic
					// Multilingual Plane is dropped: its two surrogate halves fall in none of the
					// ranges.
					String current = sourceText.substring(i, i+1);

					String regex = "[\\u4E00-\\u9FA5\\u0020-\\u0021\\u0023-\\u0026\\u0028-\\u003F\\u0041-\\u00A5\\u00C0-\\u03FF\\u0400-\\u04FF\\u0590-\\u074F\\u0E00-\\u0E5B\\u1100-\\u11FF\\u1700-\\u1715\\u20A0-\\u20C0\\u3130-\\u318E\\uA960-\\uA97C\\uAC00-\\uD7A3\\uD7B0-\\uD7FB\\u3040-\\u30FF]+";
					if (current.matches(regex))
					{
						allowedCharacters = allowedCharacters + current;
					}
				} 

				return allowedCharacters; 
			}
		};
		et.setFilters(new InputFilter[] { filter });
	}	
	
	/**
	 * Returns true only when CAMERA is already granted. Otherwise it starts the system request
	 * with code 0 and returns false, and onRequestPermissionsResult opens the camera once the user
	 * grants it, so callers simply stop on false.
	 */
	public boolean checkCameraPermission()
	{		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
			return false;
		}
		return true;
	}
	public boolean checkLocationPermissionOld()
	{		
		int currentapiVersion = Build.VERSION.SDK_INT;
		if (currentapiVersion >= Build.VERSION_CODES.M)
		{
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED)
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
						99);
				return false;
			}
			else
			{
				return true;
			}
		}
		else
		{
			return true;
		}
	}
	/**
	 * Registers a launcher for fine and coarse location, launches it at once, and builds the
	 * LocationCallback that startLocationUpdates and stopLocationUpdates share. It returns true on
	 * every path.
	 */
	public boolean checkLocationPermission()
	{
		ActivityResultLauncher<String[]> locationPermissionRequest =
			registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
						Boolean fineLocationGranted = null;
						// Map.getOrDefault needs API 24, so older releases read the entry directly
						// and treat a missing fine-location key as not granted.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
						{
							 fineLocationGranted = result.getOrDefault(
									Manifest.permission.ACCESS_FINE_LOCATION, false);
						}
						else
						{
							fineLocationGranted = result.get(Manifest.permission.ACCESS_FINE_LOCATION);
							if(fineLocationGranted == null && !result.containsKey(Manifest.permission.ACCESS_FINE_LOCATION))
								fineLocationGranted = false;
						}
						Boolean coarseLocationGranted = null;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
						{
							coarseLocationGranted = result.getOrDefault(
									Manifest.permission.ACCESS_COARSE_LOCATION, false);
						}
						else
						{
							coarseLocationGranted = result.get(Manifest.permission.ACCESS_COARSE_LOCATION);
							if(coarseLocationGranted == null && !result.containsKey(Manifest.permission.ACCESS_FINE_LOCATION))
								coarseLocationGranted = false;
						}
						if(fineLocationGranted != null && fineLocationGranted)
						{
							// Precise location access granted.
						}
						else if (coarseLocationGranted != null && coarseLocationGranted)
						{
							// Only approximate location access granted.
						}
						else
						{
							// No location access granted.
						}
					}
			);

		locationPermissionRequest.launch(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
									Manifest.permission.ACCESS_COARSE_LOCATION});
		locationCallback = new LocationCallback()
		{
			@Override
			public void onLocationResult(LocationResult locationResult)
			{
				// Each location in the batch overwrites mLastLocation in turn, so the last one in
				// the batch is what mLastLocation and Util.setCurrentLocation end up with.
				if(locationResult == null) return;

				for(Location location : locationResult.getLocations())
				{

					ReceiptActivity.this.mLastLocation = location;
					if(ReceiptActivity.this.mLastLocation != null)
					{
						Util.setCurrentLocation(ReceiptActivity.this.mLastLocation);
					}
				}
			}
		};
		return true;
	}
	
	/**
	 * Handles only request code 0, the camera request. Every entry must be granted before the
	 * camera opens, and it still waits if a background save is running.
	 */
	public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		switch(requestCode)
		{
			case 0:
			{
				// an interrupted request answers with no results: nothing was granted
				if (grantResults.length == 0)
					return;
				// An empty result array, seen when the request was interrupted, is handled above;
				// here any single denial stops the launch.
				for(int i=0; i<grantResults.length; i++)
				{
					if(grantResults[i]!=PackageManager.PERMISSION_GRANTED )
					{
						return;
					}
				}
				
				// The request was granted, so start the CameraActivity
				if(checkBackgroundSaving())
				{
					Intent camera = new Intent(ReceiptActivity.this, CameraActivity.class);
					Util.writeLog("ReceiptActivity: Starting Camera (X)");
					startActivityForResult(camera, CAMERA_CALL);
				}
				
				break;
			}
		}
	}
	
	/**
	 * Returns true when no save is running. Otherwise it shows DIALOG_WAIT_SAVING, records
	 * BACKGROUND_ADD_RECEIPT so that handleMessageCode opens the camera when the save ends, and
	 * returns false.
	 */
	public boolean checkBackgroundSaving()
	{
		if(backgroundSaving==false)
		{
			_activityLaunched = true;
			return true;
		}
		else
		{
			showDialog(DIALOG_WAIT_SAVING);
			backgroundFunction = BACKGROUND_ADD_RECEIPT;

			return false;	
		}
	}
	
	/**
	 * Same as checkBackgroundSaving; the DROPDOWN_CALL continuous-shooting path calls it.
	 */
	public boolean checkBackgroundSavingPhoto()
	{
		return checkBackgroundSaving();
	}
	
    /**
     * Opens the camera after a set of checks: a camera must exist, the current activity must hold
     * fewer than 60 receipts, and the purchase state must not block new receipts. The first time,
     * a hint appears and its OK starts the camera; later calls start it directly with a scene
     * transition. Each path that starts the camera removes cf_workorder first.
     */
    public void takePicturePressed() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            AlertDialog d = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.alert_dialog_icon)
                    .setTitle(R.string.dialog_no_camera_title)
                    .setMessage(R.string.dialog_no_camera)
                    .setNeutralButton(R.string.alert_dialog_ok, null)
                    .show();
            d.setCanceledOnTouchOutside(false);
            d.setCancelable(false);
            return;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        if (_enforcedSKView != null) {
            Util.hideSoftKeyboard(this, _enforcedSKView);
            _enforcedSKView = null;
        }

        mAdapter.refreshPhotos();

        // 60 is the receipt cap used throughout this screen; the gallery and PDF paths compare the
        // current count plus the new items against it instead.
        if (mAdapter.getCurrentActivityCount() >= 60) {
            AlertDialog d = new AlertDialog.Builder(ReceiptActivity.this)
                    .setIcon(R.drawable.alert_dialog_icon)
                    .setTitle(R.string.dialog_too_many_receipts_title)
                    .setMessage(R.string.dialog_too_many_receipts)
                    .setNeutralButton(R.string.alert_dialog_ok, null)
                    .show();
            d.setCanceledOnTouchOutside(false);
            d.setCancelable(false);
            return;
        }

        // Blocks adding when MultiActivity is on and the current activity is purchased, or when
        // MultiActivity is on and any purchase exists. The first test defaults MultiActivity to
        // true and the second to false, so an unset preference leaves only the first test able to
        // block.
        if ((sp.getBoolean("MultiActivity", true) && Util.currentActivityIsPurchased(getApplicationContext()))
                || (sp.getBoolean("MultiActivity", false) && Util.alreadyPurchased(getApplicationContext()))) {
            AlertDialog d = new AlertDialog.Builder(ReceiptActivity.this)
                    .setIcon(R.drawable.alert_dialog_icon)
                    .setTitle(R.string.dialog_already_purchased_title)
                    .setMessage(R.string.dialog_already_purchased)
                    .setNeutralButton(R.string.alert_dialog_ok, null)
                    .show();
            d.setCanceledOnTouchOutside(false);
            d.setCancelable(false);
            return;
        }
        try {

            // camera_hint is cleared before the hint shows, so the hint appears once even if its
            // OK is never pressed.
            if (sp.getBoolean("camera_hint", true)) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("camera_hint", false);
                editor.commit();

                LayoutInflater mInflater = getLayoutInflater();
                View cv = mInflater.inflate(R.layout.titlebar, null);
                final Context thiscontext = this;
                TextView title = new TextView(thiscontext);
                title.setText(R.string.tip);
                title.setTextSize(24);
                title.setTextColor(Color.WHITE);
                title.setGravity(Gravity.CENTER);

                AlertDialog d = new AlertDialog.Builder(this)
                        .setView(cv)
                        .setCustomTitle(title)
                        .setTitle(R.string.tip)
                        .setMessage(R.string.dialog_camera_hint)
                        .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (checkBackgroundSaving()) {
                                    _activityLaunched = true;

                                    // If the permission is missing, the request just started
                                    // answers in onRequestPermissionsResult, which then opens the
                                    // camera itself.
                                    if (!checkCameraPermission()) return;

                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(thiscontext).edit();
                                    editor.remove("cf_workorder");
                                    editor.commit();
                                    Intent i = new Intent(ReceiptActivity.this, CameraActivity.class);
                                    Util.writeLog("ReceiptActivity: Starting Camera (1)");
                                    startActivityForResult(i, CAMERA_CALL);
                                }
                            }
                        })
                        .show();

                d.setCanceledOnTouchOutside(false);
                d.setCancelable(false);

                TextView textView = (TextView) d.findViewById(android.R.id.message);
                textView.setGravity(Gravity.CENTER);
                TextView alertTitle = (TextView) d.findViewById(getResources().getIdentifier("alertTitle", "id", "android"));
                if (alertTitle != null) {
                    alertTitle.setGravity(Gravity.CENTER);
                }
            } else {

                if (!checkBackgroundSaving()) return;

                if (!checkCameraPermission()) return;

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.remove("cf_workorder");
                editor.commit();
                Intent i = new Intent(ReceiptActivity.this, CameraActivity.class);
                Util.writeLog("ReceiptActivity: Starting Camera (2)");

                startActivityForResult(i, CAMERA_CALL, ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
            }
        } catch (Exception e) {
            showAlert(e.getMessage());
        }
    }

    /**
     * Remembers the row's notes field, found by climbing three parents from the tapped view, so
     * the NOTES_CALL result can append the returned text to it. The climb depends on where the
     * button sits in the row layout.
     */
    public void launchNotesScreen(View v) {
        Intent i = new Intent(this, NotesActivity.class);
        View notesLayout = (View) ((View) ((View) v.getParent()).getParent()).getParent();

        if (notesLayout != null) {
            notesView = (EditTextIME) notesLayout.findViewById(R.id.receipt_notes);
        } else {
            notesView = null;
        }
        startActivityForResult(i, NOTES_CALL);
    }

    /**
     * Opens DropdownActivity for one custom field with its tag, help texts and search options.
     * isDropdownActive is raised so getView does not start popups while the picker is open; the
     * DROPDOWN_CALL branch lowers it.
     */
    public void launchDropDownScreen(View v, String keyName, String keyTag, String strKeyInstructions, String strKeyToolTip, boolean searchbox, String searchboxTitle, String filename) {
        Intent i = new Intent(this, DropdownActivity.class);
        lastv = (View) ((View) (v.getParent())).getParent();
        i.putExtra("tag", keyTag);
        i.putExtra("instructions", strKeyInstructions);
        i.putExtra("tooltip", strKeyToolTip);
        i.putExtra("searchbox", searchbox);
        i.putExtra("searchboxtitle", searchboxTitle);

        i.putExtra("fromMain", true);
        i.putExtra("uiname", keyName);
        i.putExtra("filename", filename);
        isDropdownActive = true;
        startActivityForResult(i, DROPDOWN_CALL);
    }

    /**
     * Shows a date picker fragment, handing it the tapped view.
     */
    public void launchDate(View v) {
        DatePickerFragment newFragment = new DatePickerFragment();
        newFragment.setView(v);
        newFragment.show(this.getSupportFragmentManager(), "datePicker");
    }

    /**
     * Shows a time picker fragment, handing it the tapped view.
     */
    public void launchTime(View v) {
        TimePickerFragment newFragment = new TimePickerFragment();
        newFragment.setView(v);
        newFragment.show(this.getSupportFragmentManager(), "timePicker");
    }

    /**
     * Hides a forced keyboard and stops location updates by one of two paths, chosen by whether
     * mGoogleApiClient is set.
     */
    @Override
    public void onPause() {

        Util.writeLog("ReceiptActivity: onPause");

        if (_enforcedSKView != null) {
            Util.hideSoftKeyboard(this, _enforcedSKView);
            _enforcedSKView = null;
        }

        if (mGoogleApiClient != null) {
            stopLocationUpdates();
        } else {
            Util.stopLocation(getApplicationContext());
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Util.writeLog("ReceiptActivity: onDestroy");
        super.onDestroy();
    }

    /**
     * Reconciles state that changed while the screen was away: removes the saving overlay,
     * restarts location, closes the upload progress unless the stored Handler code says an upload
     * is running, shows a stored upload outcome, and runs a pending addreceipt command.
     * super.onResume is called on every path, including the early return.
     */
    @Override
    public void onResume() {

        removeCoverScreen();

        if (_enforcedSKView != null) {
            Util.hideSoftKeyboard(this, _enforcedSKView);
            _enforcedSKView = null;
        }

        startLocationUpdates();

        // run() writes MSG_UPLOAD_IN_PROGRESS at the start of the upload, so only during an upload
        // does the dialog stay up after a return.
        if (this.getHandlerMsg() != MSG_UPLOAD_IN_PROGRESS && progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Outcomes parked by sendHandlerMsg while the screen was stopped are shown now;
        // uploadFinished clears the stored code, so each shows once.
        if ((this.getHandlerMsg() == MSG_UPLOAD_FINISHED) || (this.getHandlerMsg() == MSG_UPLOAD_UPLOAD_FAILED) || (this.getHandlerMsg() == MSG_UPLOAD_IO_FAILED) || (this.getHandlerMsg() == MSG_UPLOAD_TRIAL_EXPIRED) || (this.getHandlerMsg() == MSG_UPLOAD_INDIVIDUAL_EXPIRED)) {
            uploadFinished();
            // The adapter and layout are rebuilt because a successful upload deletes the receipt
            // files.
            mAdapter = new PhotoAdapter(this, this);
            initLayout();
            initListview();
        }

        String command = "";
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // url_action takes precedence over command. Both keys are removed here only when
        // url_action was empty, and removed again below when the command is addreceipt; a
        // non-empty url_action with another value stays stored.
        String url_action = sp.getString("url_action", "");
        if (url_action.length() == 0) {
            url_action = sp.getString("command", "");
            SharedPreferences.Editor editor = sp.edit();
            editor.remove("url_action");
            editor.remove("command");
            editor.commit();
        }
        command = url_action;

        if (command.equals("addreceipt")) {
            SharedPreferences.Editor editor = sp.edit();
            editor.remove("url_action");
            editor.remove("command");
            editor.commit();

            // With the permission missing, the system request answers in
            // onRequestPermissionsResult, which opens the camera there.
            if (!checkCameraPermission()) {
                super.onResume();
                return;
            }

            Intent i = new Intent(ReceiptActivity.this, CameraActivity.class);
            startActivityForResult(i, CAMERA_CALL);
        }

        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        activityHasFocus = hasFocus;
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * From here until onStop, activityIsActive lets sendHandlerMsg post outcomes straight to the
     * handler.
     */
    @Override
    public void onStart() {
        activityIsActive = true;
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
        super.onStart();
    }

    /**
     * Clearing activityIsActive makes sendHandlerMsg store upload outcomes in preferences until
     * the screen returns.
     */
    @Override
    public void onStop () {
        _activityLaunched = false;
        activityIsActive = false;
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    /**
     * Builds each managed dialog once; the activity caches it. Dialogs whose text or listeners
     * depend on preferences call removeDialog in their own button handler so the next showDialog
     * rebuilds them. Unknown ids return null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_AUTH_FAILED:
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setMessage(R.string.dialog_authentication_failed);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String msg = null;
                // The message depends on the account type; trial and other types keep the default
                // text set just above.
                if (preferences.getString("accounttype", "").compareTo("corporate") == 0) {
                    msg = getResources().getString(R.string.dialog_authentication_failed);
                } else if (preferences.getString("accounttype", "").compareTo("individual") == 0) {
                    msg = getResources().getString(R.string.dialog_authentication_failed_individual);
                }
                if (msg != null)
                    builder1.setMessage(msg);
                builder1.setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ReceiptActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ReceiptActivity.this);
                        SharedPreferences.Editor editor = preferences.edit();
                        // The stored "email" is removed before resubmitting. Removing DIALOG_AUTH_FAILED drops
                        // the cached dialog so the next failure builds a fresh one.
                        editor.remove("email");
                        editor.commit();
                        submitReport(false);
                        ReceiptActivity.this.removeDialog(DIALOG_AUTH_FAILED);
                    }
                });
                dialog = builder1.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                break;
            case DIALOG_PAYMENT_PROGRESS:
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setMessage(R.string.dialog_payment_progress).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                break;
            case DIALOG_UPLOAD_PROGRESS:
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setMessage(R.string.dialog_upload_progress).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                break;
            case DIALOG_SUBMIT_FINISHED:
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                // trials is read when the dialog is built and captured by the button listener.
                // Removing DIALOG_SUBMIT_FINISHED in that listener makes the next showDialog read the
                // current value again.
                final String trials = pref.getString("trials", "");
                // For a trial account the message is the trial-specific text formatted with the
                // trials value.
                String msg2 = getResources().getString(R.string.dialog_submit_finished);
                if (pref.getString("accounttype", "").compareTo("trial") == 0) {
                    if (trials == "1") {
                        msg2 = String.format(getResources().getString(R.string.dialog_submit_finished_trial), trials);
                    } else {
                        msg2 = String.format(getResources().getString(R.string.dialog_submit_finished_trial), trials);
                    }
                }
                dialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_submit_finished_title).setMessage(msg2)
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                SharedPreferences preferences = PreferenceManager
                                        .getDefaultSharedPreferences(ReceiptActivity.this);
                                ReceiptActivity.this.removeDialog(DIALOG_SUBMIT_FINISHED);
                                ReceiptActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                // With no trials left, the SKU picks an expiry or upgrade dialog.
                                // Otherwise a user who has submitted before and has not rated sees
                                // DIALOG_RATE; submitted is written after this test, so the first
                                // successful submit never shows the rating prompt.
                                if (preferences.getString("sku", "").compareTo("TRIAL") == 0 && trials.compareTo("0") == 0) {
                                    ReceiptActivity.this.showDialog(9);
                                } else if (preferences.getString("sku", "").compareTo("IN2") == 0 && trials.compareTo("0") == 0) {
                                    ReceiptActivity.this.showDialog(7);
                                } else if (preferences.getString("sku", "").compareTo("IND") == 0 && trials.compareTo("0") == 0) {
                                    ReceiptActivity.this.showDialog(8);
                                } else if (preferences.getBoolean("submitted", false) == true && preferences.getBoolean("rated", false) == false) {
                                    ReceiptActivity.this.showDialog(10);
                                }
                                // Trial SKUs never set submitted, so they never reach the rating
                                // prompt.
                                if (preferences.getString("sku", "").compareTo("TRIAL") != 0) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putBoolean("submitted", true);
                                    editor.commit();
                                }
                            }
                        }).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                break;
            case DIALOG_UPLOAD_FAILED:
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon)
                        .setMessage(R.string.dialog_upload_failed)
                        .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ReceiptActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                            }
                        }).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                break;
            case DIALOG_IO_FAILED:
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(R.string.dialog_io_failed_title)
                        .setMessage(R.string.dialog_io_failed)
                        .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ReceiptActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                            }
                        }).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                break;
            case DIALOG_TRIAL_EXPIRED:
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(R.string.dialog_free_expired_title)
                        .setMessage(R.string.dialog_free_expired)
                        .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ReceiptActivity.this.showDialog(DIALOG_UPGRADE);
                            }

                        })
                        .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                break;
            case DIALOG_INDIVIDUAL_EXPIRED:
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(R.string.dialog_individual_expired_title)
                        .setMessage(R.string.dialog_individual_expired)
                        .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (Util.isBB10() == false) {
                                    Intent i_launchBuy = new Intent(ReceiptActivity.this, AccountConsume.class);
                                    startActivityForResult(i_launchBuy, 13);
                                } else {
                                    Intent intent = new Intent(ReceiptActivity.this, BBAccountPurchase.class);
                                    ReceiptActivity.this.startActivityForResult(intent, 11);
                                }
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ReceiptActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                            }
                        }).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                break;
            case DIALOG_TRIAL_EXPIRED2:
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(R.string.dialog_trial_expired_title)
                        .setMessage(R.string.dialog_trial_expired2)
                        .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ReceiptActivity.this.showDialog(DIALOG_UPGRADE);
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ReceiptActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                            }
                        }).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                break;
            case DIALOG_RATE:
                String shareText = this.getString(R.string.dialog_rate);
                if (Util.isBB10() == true) {
                    shareText = this.getString(R.string.dialog_rate_bb);
                }
                dialog = new AlertDialog.Builder(ReceiptActivity.this).setTitle(R.string.dialog_title_rate).setMessage(shareText)
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String url = "market://details?id=YOUR_APP_ID";
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(i);
                                SharedPreferences preferences = PreferenceManager
                                        .getDefaultSharedPreferences(ReceiptActivity.this);
                                SharedPreferences.Editor editor = preferences.edit();
                                // rated is stored once the store page has been opened, which stops
                                // the rating prompt from showing again.
                                editor.putBoolean("rated", true);
                                editor.commit();
                            }

                        }).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }

                        }).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                break;
            case DIALOG_WAIT_SAVING:
                dialog = new AlertDialog.Builder(this).setMessage(R.string.dialog_wait_saving).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                break;
            // The positive button stores an agreement address under url with isAgreement set and
            // opens Browser as request 12, whose return shows this dialog again. The negative
            // button starts the purchase flow as request 13 or 11, depending on Util.isBB10().
            case DIALOG_UPGRADE:
                dialog = new AlertDialog.Builder(ReceiptActivity.this).setMessage(R.string.upgrade_text)
                        .setPositiveButton(R.string.agreement, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                SharedPreferences preferences = PreferenceManager
                                        .getDefaultSharedPreferences(getApplicationContext());
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("url", "https://secure.vendor.example/secure/ind_contract.php");
                                editor.putBoolean("isAgreement", true);
                                editor.commit();
                                Intent i_launchBuy = new Intent(ReceiptActivity.this, Browser.class);
                                startActivityForResult(i_launchBuy, 12);
                            }
                        })
                        .setNegativeButton(R.string.buy, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (Util.isBB10() == false) {
                                    Intent i_launchBuy = new Intent(ReceiptActivity.this, AccountConsume.class);
                                    startActivityForResult(i_launchBuy, 13);
                                } else {
                                    Intent intent = new Intent(ReceiptActivity.this, BBAccountPurchase.class);
                                    startActivityForResult(intent, 11);
                                }
                            }
                        }).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                break;
            // Removed on OK so a later disabled-account result builds the dialog afresh.
            case DIALOG_CORP_ACCOUNT_DISABLED:
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(R.string.dialog_inactive_corporate_account_title)
                        .setMessage(R.string.dialog_inactive_corporate_account)
                        .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ReceiptActivity.this.removeDialog(DIALOG_CORP_ACCOUNT_DISABLED);
                            }
                        }).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    /**
     * Back never finishes the screen normally: while saving it only sets exitPressed, and
     * handleMessageCode stops the app when the save ends; otherwise Util.stopApp runs at once.
     */
    @Override
    public void onBackPressed() {
        if (backgroundSaving == true) {
            exitPressed = true;
        } else
            Util.stopApp(this);
    }

    /**
     * Writes the focused notes text before the user leaves; writeNote acts only when a notes field
     * holds focus.
     */
    @Override
    protected void onUserLeaveHint() {
        if (_enforcedSKView != null) {
            Util.hideSoftKeyboard(this, _enforcedSKView);
            _enforcedSKView = null;
        }
        mAdapter.writeNote();
        super.onUserLeaveHint();
    }

    public void launchSettings(View v) {
        startActivityForResult(new Intent(this, SettingsActivity.class), SETTINGS_CALL);
    }

    /**
     * On a device with a hardware menu key, the menu request opens settings instead, and returning
     * false means no menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (ConfigurationCheck.hasPermanentMenuKey(this)) {
            _activityLaunched = true;
            if (_enforcedSKView != null) {
                Util.hideSoftKeyboard(this, _enforcedSKView);
                _enforcedSKView = null;
            }
            mAdapter.writeNote();
            startActivityForResult(new Intent(this, SettingsActivity.class), SETTINGS_CALL);
        }
        return false;
    }

    /**
     * Reads the stored Handler code, clears it, and shows the matching result. Success also resets
     * the six purchase flags and purchasedactivity, deletes the files of every listed receipt, and
     * rebuilds the adapter and layout. Other codes, including -1 for none stored, only clear the
     * key.
     */
    public void uploadFinished() {
        int result = getHandlerMsg();
        consumeHandlerMsg();
        switch (result) {
            case MSG_UPLOAD_FINISHED:
                showDialog(DIALOG_SUBMIT_FINISHED);
                submitThread = null;
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("isExpenseReport10Purchased", "NO");
                editor.putString("isExpenseReport20Purchased", "NO");
                editor.putString("isExpenseReport30Purchased", "NO");
                editor.putString("isExpenseReport40Purchased", "NO");
                editor.putString("isExpenseReport50Purchased", "NO");
                editor.putString("isExpenseReport60Purchased", "NO");
                editor.putString("purchasedactivity", "");
                editor.commit();
                mAdapter.deletePhotos();
                mAdapter = new PhotoAdapter(this, this);
                initLayout();
                initListview();

                break;
            case MSG_UPLOAD_IO_FAILED:
                showDialog(DIALOG_IO_FAILED);
                break;
            case MSG_UPLOAD_UPLOAD_FAILED:
                showDialog(DIALOG_UPLOAD_FAILED);
                break;
            case MSG_UPLOAD_AUTH_FAILED:
                showDialog(DIALOG_AUTH_FAILED);
                break;
            case MSG_UPLOAD_INDIVIDUAL_EXPIRED:
                showDialog(DIALOG_INDIVIDUAL_EXPIRED);
                break;
            case MSG_UPLOAD_TRIAL_EXPIRED:
                showDialog(DIALOG_TRIAL_EXPIRED);
                break;
        }
    }

    /**
     * Adds a grey "saving" label filling the receipt screen and hides the banner, button bar,
     * history bar, tabs and activity buttons. Nothing happens when the receiptscreen layout is not
     * present.
     */
    private void showCoverScreen() {
        coverScreen = new TextView(this);
        coverScreen.setGravity(Gravity.CENTER);
        coverScreen.setText(R.string.saving);
        coverScreen.setTextColor(Color.WHITE);
        coverScreen.setTextSize(coverScreen.getTextSize());
        coverScreen.setBackgroundColor(Color.DKGRAY);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.receiptscreen);
        if (linearLayout != null) {
            linearLayout.addView(coverScreen, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            FrameLayout banner_frame = (FrameLayout) findViewById(R.id.banner_frame);
            if (banner_frame != null) {
                banner_frame.setVisibility(View.GONE);
            }
            LinearLayout button_bar = (LinearLayout) findViewById(R.id.button_bar);
            if (button_bar != null) {
                button_bar.setVisibility(View.GONE);
            }

            View history_line = findViewById(R.id.history_line);
            View history_bar = findViewById(R.id.history_bar);
            if (history_bar != null) {
                history_bar.setVisibility(View.GONE);
            }
            View receiptHost = ReceiptActivity.this.findViewById(R.id.tabhost);
            if (receiptHost != null) {
                receiptHost.setVisibility(View.GONE);
            }
            View activity_buttons = ReceiptActivity.this.findViewById(R.id.activity_buttons);
            if (activity_buttons != null) {
                activity_buttons.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs on every onResume whether or not an overlay was added; it sets the hidden views visible
     * again and forgets coverScreen.
     */
    private void removeCoverScreen() {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.receiptscreen);
        if (linearLayout != null) {
            linearLayout.removeView(coverScreen);
            FrameLayout banner_frame = (FrameLayout) findViewById(R.id.banner_frame);
            if (banner_frame != null) {
                banner_frame.setVisibility(View.VISIBLE);
            }
            LinearLayout button_bar = (LinearLayout) findViewById(R.id.button_bar);
            if (button_bar != null) {
                button_bar.setVisibility(View.VISIBLE);
            }

            View history_line = findViewById(R.id.history_line);
            if (history_line != null) {
                history_line.setVisibility(View.VISIBLE);
            }
            View history_bar = findViewById(R.id.history_bar);
            if (history_bar != null) {
                history_bar.setVisibility(View.VISIBLE);
            }
            View receiptHost = ReceiptActivity.this.findViewById(R.id.tabhost);
            if (receiptHost != null) {
                receiptHost.setVisibility(View.VISIBLE);
            }
            View activity_buttons = ReceiptActivity.this.findViewById(R.id.activity_buttons);
            if (activity_buttons != null) {
                activity_buttons.setVisibility(View.VISIBLE);
            }
        }
        coverScreen = null;
    }

    /**
     * Runs on the UI thread for every handler message. With submitThread set, the code is a submit
     * outcome: the phase's progress UI is closed, success either chains payment into upload or
     * records and shows completion, and failures open their dialogs. With no submit thread only
     * MSG_HANDLER_DONE_IMAGE_SAVING is acted on.
     */
    public void handleMessageCode(int what) {
        if (submitThread != null) {
            // dismissDialog works only for the managed payment dialog; the upload phase uses the
            // unmanaged progressDialog field instead.
            if (submitState == SUBMIT_PAYMENT)
                dismissDialog(DIALOG_PAYMENT_PROGRESS);
            else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
            switch (what) {
                case MSG_HANDLER_OK:
                    // Payment succeeded: a new thread runs the upload phase behind a fresh
                    // progress dialog. submitState changes before start() because run() reads it.
                    if (submitState == SUBMIT_PAYMENT) {
                        progressDialog = new ProgressDialog(this);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setMessage(getString(R.string.dialog_upload_progress));
                        progressDialog.setCancelable(false);
                        progressDialog.setProgressNumberFormat("");
                        progressDialog.setProgressDrawable(getDrawable(R.drawable.progress_drawable));
                        progressDialog.show();
                        submitState = SUBMIT_UPLOAD;
                        submitThread = new Thread(this);
                        submitThread.start();
                    } else {
                        SharedPreferences sharedPreferences = PreferenceManager
                                .getDefaultSharedPreferences(this);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // The success code is written first so uploadFinished, which reads and
                        // clears Handler, takes its success branch.
                        editor.putInt("Handler", MSG_UPLOAD_FINISHED);
                        editor.commit();
                        uploadFinished();
                    }
                    break;
                case MSG_HANDLER_AUTH_FAILED:
                    showDialog(DIALOG_AUTH_FAILED);
                    break;
                case MSG_HANDLER_UPLOAD_FAILED:
                    showDialog(DIALOG_UPLOAD_FAILED);
                    break;
                case MSG_HANDLER_IO_FAILED:
                    showDialog(DIALOG_IO_FAILED);
                    break;
                case MSG_HANDLER_INDIVIDUAL_EXPIRED:
                    showDialog(DIALOG_INDIVIDUAL_EXPIRED);
                    break;
                case MSG_HANDLER_TRIAL_EXPIRED:
                    showDialog(DIALOG_TRIAL_EXPIRED);
                    break;
                case MSG_HANDLER_CORP_ACCOUNT_DISABLED:
                    showDialog(DIALOG_CORP_ACCOUNT_DISABLED);
                    break;
            }
        } else {

            // Save finished: a pending exit wins; otherwise the list is reloaded and any deferred
            // request replayed.
            if (what == MSG_HANDLER_DONE_IMAGE_SAVING) {
                if (exitPressed == true)
                    Util.stopApp(this);
                else {
                    mAdapter.refreshPhotos();
                    if (coverScreen != null) {
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                        // A pending PopUpDropdown keeps the overlay while popups for the new
                        // receipt are still to run.
                        if (!pref.contains("PopUpDropdown"))
                            removeCoverScreen();
                    }

                    if (backgroundFunction != BACKGROUND_EMPTY) {
                        // The wait dialog is removed rather than dismissed, so the next showDialog
                        // builds it again.
                        removeDialog(DIALOG_WAIT_SAVING);
                        if (backgroundFunction == BACKGROUND_SUBMIT) {
                            backgroundFunction = BACKGROUND_EMPTY;
                            submitReport(false);
                        } else if (backgroundFunction == BACKGROUND_ADD_RECEIPT) {
                            backgroundFunction = BACKGROUND_EMPTY;
                            _activityLaunched = true;
                            mAdapter.refreshPhotos();
                            // The deferred camera launch rechecks the 60-receipt cap, background
                            // saving and permission, just as a direct tap would.
                            if (mAdapter.getCurrentActivityCount() < 60) {
                                if (checkBackgroundSaving() == true) {
                                    if (checkCameraPermission()) {
                                        SharedPreferences sharedPreferences = PreferenceManager
                                                .getDefaultSharedPreferences(this);
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.remove("cf_workorder");
                                        editor.commit();
                                        startActivityForResult(new Intent(ReceiptActivity.this, CameraActivity.class),
                                                CAMERA_CALL);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        String path = null;
        if (cursor.moveToFirst()) {
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            path = cursor.getString(column_index);
        }

        cursor.close();
        return path;
    }


    /**
     * Resolves a picked document to a file path through Util.getPathFromUrl; SavePhotoTask opens
     * PDFs with ParcelFileDescriptor.open, which needs a path.
     */
    private String getPathForFiles(Uri uri) {
        return Util.getPathFromUrl(getApplicationContext(), uri);
    }

    /**
     * Requests updates with a default LocationRequest, delivered to locationCallback on the main
     * looper.
     */
    protected void startLocationUpdates() {

        LocationRequest locationRequest = new LocationRequest();
        fusedLocationClient.requestLocationUpdates(locationRequest,
                locationCallback,
                Looper.getMainLooper());
    }


    /**
     * Must receive the same callback instance that startLocationUpdates registered.
     */
    protected void stopLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback);
    }

    /**
     * Every child screen returns here, and the request code picks the branch after the banner is
     * reloaded. Many branches pass data on through shared preferences, such as queued dropdown and
     * popup values that getView applies when it next draws the matching row, and several start
     * another child screen to chain camera shots, purchases or settings.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {

        Util.writeLog("ReceiptActivity: onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + "\n");
        super.onActivityResult(requestCode, resultCode, data);
        Util.reloadBanner(this, "title_screen");
        // Request code 50 stops the app. Code 12, the agreement browser, shows the upgrade dialog
        // again so the user can go on to buy.
        if (requestCode == 50) {
            Util.stopApp(this);
        } else if (requestCode == 12) {
            showDialog(12);
        } else {
            if (data == null) {
                Util.writeLog("ReceiptActivity: onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data==null\n");
            } else {
                Util.writeLog("ReceiptActivity: onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data!=null\n");
            }
            // Request 13 (AccountConsume) leads on OK to AccountPurchase as request 11. Request 11
            // on OK opens settings as request 7, SETTINGS_CALL; on RESULT_FIRST_USER it restarts
            // the purchase screen chosen by Util.isBB10().
            if (requestCode == 13) {
                if (resultCode == Activity.RESULT_OK) {
                    Intent setting = new Intent(ReceiptActivity.this, AccountPurchase.class);
                    startActivityForResult(setting, 11);
                }
            } else if (requestCode == 11) {
                if (resultCode == Activity.RESULT_OK) {
                    // authenticateSettings is raised only when there are receipts, so settings'
                    // return then submits them at once.
                    if(mAdapter.getCurrentActivityCount() > 0) {
                        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
                        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                        prefsEditor.putBoolean("authenticateSettings", true);
                        prefsEditor.commit();
                    }

                    Intent setting = new Intent(ReceiptActivity.this, SettingsActivity.class);
                    startActivityForResult(setting, 7);
                } else if (resultCode == Activity.RESULT_FIRST_USER) {
                    if(Util.isBB10()) {
                        Intent setting = new Intent(ReceiptActivity.this, BBAccountPurchase.class);
                        startActivityForResult(setting, 11);
                    } else {
                        Intent setting = new Intent(ReceiptActivity.this, AccountConsume.class);
                        startActivityForResult(setting, 13);
                    }
                }
            } else if (requestCode == SETTINGS_CALL) {
                // returning from the settings screen
                try {
                    // Settings may change the SKU, custom fields and MultiActivity, so all of them
                    // are read again and the adapter and layout rebuilt.
                    Util.interpretSku(this.getApplicationContext());
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
                    hasCustomFields = sharedPrefs.getBoolean("hasCustomFields", false);
                    if(hasCustomFields) {
                        Util.parseCustomFieldUIDef(this, "");
                    } else {
                        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                        Map<String,?> keys = sharedPrefs.getAll();
                        for(Map.Entry<String,?> entry : keys.entrySet()){
                            String keyString = entry.getKey();
                            if(keyString.substring(0,3).equals("cf#")) {
                                prefsEditor.remove(keyString);
                            }
                        }
                        prefsEditor.commit();
                    }

                    SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                    // Clears multipage, so the next camera result is not treated as a page of a
                    // multipage scan.
                    prefsEditor.putBoolean("multipage", false);
                    prefsEditor.commit();

                    multiActivity = sharedPrefs.getBoolean("MultiActivity", false);
                    mAdapter = new PhotoAdapter(this, this);
                    initLayout();
                    initListview();

                    if(requestCode == SETTINGS_CALL) {
                        SharedPreferences sharedPrefs2 = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
                        // authenticateSettings, set by the email entry or purchase paths, turns
                        // this return into an immediate submit without confirmation; the flag is
                        // removed after the call.
                        if(sharedPrefs2.getBoolean("authenticateSettings", false) == true) {
                            submitReport(true);
                            SharedPreferences.Editor prefsEditorB = sharedPrefs2.edit();
                            prefsEditorB.remove("authenticateSettings");
                            prefsEditorB.commit();
                        }
                    }
                } catch (Exception e) {
                }
            } else if (requestCode == CAMERA_CALL) {

                // A capture arrives as a file name plus size and CopyScan. backgroundSaving is
                // raised before the task starts, so a continuous-shooting relaunch below goes
                // through DIALOG_WAIT_SAVING and reopens the camera from handleMessageCode when
                // the save ends.
                if (resultCode == Activity.RESULT_OK) {
                    Bundle b;

                    Util.writeLog("ReceiptActivity: onActivityResult return from camera\n");
                    String filename = "";
                    // Resets the shared inputs so SavePhotoTask reads only this capture's values.
                    copyScan = "";
                    imageFileName = "";
                    imageData = null;
                    imageWidth = 0;
                    imageHeight = 0;
                    if (data != null) {
                        b = data.getExtras();
                        imageWidth = b.getInt("ImageWidth", 0);
                        imageHeight = b.getInt("ImageHeight", 0);
                        copyScan = b.getString("CopyScan");
                        filename = b.getString("FileName");
                        imageFileName = filename;
                        // No save starts for a result lacking CopyScan or a positive width and
                        // height.
                        if(copyScan != null && imageWidth > 0 && imageHeight > 0) {
                            backgroundSaving = true;
                            (new SavePhotoTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filename, Integer.toString(imageWidth), Integer.toString(imageHeight), copyScan);
                        }
                        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                        // Continuous shooting reopens the camera unless popups are pending for the
                        // new receipt; in that case fromCamera is set, and the DROPDOWN_CALL or
                        // POPUP_CALL return reopens it instead.
                        if(sharedPrefs.getBoolean("continuous_photos", false) == true) {
                            if(!sharedPrefs.contains("PopUpDropdown")) {
                                mAdapter.refreshPhotos();
                                if (mAdapter.getCurrentActivityCount() < 60) {
                                    if (checkBackgroundSaving() && checkCameraPermission()) {
                                        Intent intent = new Intent(this, CameraActivity.class);
                                        ActivityOptions options =
                                                ActivityOptions.makeSceneTransitionAnimation(this);
                                        startActivityForResult(intent, CAMERA_CALL, options.toBundle());
                                    }
                                } else {
                                    AlertDialog.Builder d = new AlertDialog.Builder(this);
                                    d.setTitle(R.string.dialog_process_expense_reports_title);
                                    d.setMessage(getResources().getString(R.string.dialog_too_many_receipts));
                                    d.setNeutralButton(R.string.alert_dialog_ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                }
                                            });
                                    AlertDialog passalert = d.show();
                                    passalert.setCanceledOnTouchOutside(false);
                                    passalert.setCancelable(false);
                                }
                            } else {
                                SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                                prefsEditor.putBoolean("fromCamera", true);
                                prefsEditor.commit();
                            }
                        } else if (sharedPrefs.getBoolean("multipage", false) == true) {
                            if (checkBackgroundSaving() && checkCameraPermission()) {
                                Intent intent = new Intent(this, CameraActivity.class);
                                startActivityForResult(intent, CAMERA_CALL);
                            }
                        } else if (!sharedPrefs.getBoolean("ShownPictureTip", false)) {
                            AlertDialog.Builder d = new AlertDialog.Builder(this);
                            d.setView(getLayoutInflater().inflate(R.layout.titlebar, null));
                            TextView t = new TextView(this);
                            t.setText(R.string.tip);
                            t.setTextSize(24);
                            t.setTextColor(Color.WHITE);
                            t.setGravity(Gravity.CENTER);
                            d.setCustomTitle(t);
                            d.setTitle(R.string.tip);
                            d.setMessage(getResources().getString(R.string.picture_tip));
                            d.setNeutralButton(R.string.alert_dialog_ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ReceiptActivity.this);
                                            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                                            prefsEditor.putBoolean("ShownPictureTip", true);
                                            prefsEditor.commit();
                                        }
                                    });
                            AlertDialog passalert = d.show();
                            passalert.setCanceledOnTouchOutside(false);
                            passalert.setCancelable(false);
                            TextView textView = (TextView) passalert.findViewById(android.R.id.message);
                            textView.setGravity(Gravity.CENTER);
                            int alertTitleId = getResources().getIdentifier("alertTitle", "id", "android");
                            TextView alertTitle = (TextView) passalert.findViewById(alertTitleId);
                            if (alertTitle != null)
                                alertTitle.setGravity(Gravity.CENTER);
                        }
                        mAdapter.refreshPhotos();
                    } else {
                        // A result with no extras simply reopens the camera.
                        if (checkBackgroundSaving() && checkCameraPermission()) {
                            Util.writeLog("ReceiptActivity: onActivityResult data==null, restart camera\n");
                            Intent intent = new Intent(this, CameraActivity.class);
                            startActivityForResult(intent, CAMERA_CALL);
                        }
                    }
                    _activityLaunched = true;
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                    if (sharedPrefs.getBoolean("multipage", false) == true) {
                        stitchImages();
                    }
                } else {
                    // something went wrong so delete any partial multipage files
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                    // Any other result deletes the first page's record, found from the first
                    // "name/exif/flag" entry of multipagefiles, and drops the scan state; for
                    // example "P1/6/Y;P2/1/N" deletes P1's .DAT file.
                    String multipagefiles = sharedPrefs.getString("multipagefiles", "");
                    if(multipagefiles.length() > 0) {
                        String pages[] = multipagefiles.split(";");
                        if(pages.length > 0) {
                            String filenames[] = pages[0].split("/");
                            if(filenames.length > 0) {
                                String localFile = Util.getLocalFilename(this, filenames[0]) + ".DAT";
                                File file = new File(localFile);
                                file.delete();
                                mAdapter = new PhotoAdapter(this, this);
                                initLayout();
                                initListview();
                            }
                        }
                    }
                    SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                    prefsEditor.remove("multipagefiles");
                    prefsEditor.remove("multipage");
                    prefsEditor.remove("multipagethumb");
                    prefsEditor.commit();
                }
            } else if (requestCode == NOTES_CALL) {
                // notes entry screen returning value
                if (resultCode == Activity.RESULT_OK) {
                    // The returned text is appended to the remembered notes field, which then
                    // takes focus; the reference is cleared afterwards.
                    String notes = data.getStringExtra("notes_string");
                    if (notesView != null) {
                        notesView.append(notes);
                        notesView.requestFocus();
                    }
                    notesView = null;
                }
            } else if (requestCode == SELECT_PICTURE) {
                // A single pick arrives through getData(), several through ClipData. Files of
                // 8,000,000 bytes or more are refused with a tip; accepted descriptors stay open
                // until SavePhotoTask reads and closes them.
                if(data != null ) {
                    if (data.getData() != null) {
                        Uri uri = data.getData();
                        try {
                            ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(uri, "r");
                            if(fd.getStatSize() < 8000000L) {
                                imageFd = fd;
                                // A null imageFileName tells SavePhotoTask to read descriptors
                                // rather than a path.
                                imageFileName = null;
                                (new SavePhotoTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                fd.close();
                                AlertDialog alertDialog =
                                        new AlertDialog.Builder(this)
                                                .setTitle(R.string.tip)
                                                .setMessage(getResources().getString(R.string.gallery_image_too_large))
                                                .setNeutralButton(R.string.alert_dialog_ok,
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog,
                                                                                int which) {
                                                            }
                                                        }).show();
                                alertDialog.setCanceledOnTouchOutside(false);
                                alertDialog.setCancelable(false);
                            }
                        } catch(Exception e) {
                        }
                    } else if(data.getClipData() != null) {
                        ClipData clip = data.getClipData();
                        boolean errorTooLarge = false;
                        // One slot per picked item; items that fail to open or are too large leave
                        // their slot null.
                        imageFds = new ParcelFileDescriptor[clip.getItemCount()];
                        for(int i=0;i<clip.getItemCount();i++) {
                            Uri uri = clip.getItemAt(i).getUri();
                            try {
                                ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(uri, "r");
                                if(fd.getStatSize() < 8000000L) {
                                    imageFds[i] = fd;
                                    imageFileName = null;
                                } else {
                                    try {
                                        fd.close();
                                    } catch(Exception e) {
                                    }
                                    errorTooLarge = true;
                                }
                            } catch(Exception e) {
                            }
                        }
                        // Any oversized item shows the tip, and no save starts for the batch.
                        if(errorTooLarge) {
                            AlertDialog alertDialog =
                                    new AlertDialog.Builder(this)
                                            .setTitle(R.string.tip)
                                            .setMessage(getResources().getString(R.string.gallery_image_too_large))
                                            .setNeutralButton(R.string.alert_dialog_ok,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog,
                                                                            int which) {
                                                        }
                                                    }).show();
                            alertDialog.setCanceledOnTouchOutside(false);
                            alertDialog.setCancelable(false);
                        } else if(imageFds.length > 0) {
                            mAdapter.refreshPhotos();
                            // The cap counts the new items too: with 55 receipts, picking 5 is
                            // refused because 55 + 5 is not below 60, while picking 4 goes ahead.
                            if(mAdapter.getCurrentActivityCount() + imageFds.length < 60) {
                                (new SavePhotoTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                AlertDialog.Builder d = new AlertDialog.Builder(this);
                                d.setTitle(R.string.dialog_too_many_receipts_title);
                                d.setMessage(getResources().getString(R.string.dialog_too_many_receipts));
                                d.setNeutralButton(R.string.alert_dialog_ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                            }
                                        });
                                AlertDialog passalert = d.show();
                                passalert.setCanceledOnTouchOutside(false);
                                passalert.setCancelable(false);
                            }
                        }
                    }
                }
            } else if (requestCode == DROPDOWN_CALL) {
                // The picker has returned, so rows may start popups again.
                isDropdownActive = false;
                if (resultCode == Activity.RESULT_OK) {
                    
                    // After a PDF import with custom fields, the chosen value is written into
                    // every imported record's XML on a worker thread instead of being queued for
                    // getView.
                    if (importPDFXMLFilesToWrite != null && !importPDFXMLFilesToWrite.isEmpty()) {
                        // A copy is taken so the worker iterates a list that onPostExecute's clear
                        // cannot change.
                        List<String> filesToWrite = new ArrayList<>(importPDFXMLFilesToWrite);
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    if (hasCustomFields) {
                                        // Blocks until SavePhotoTask has counted the latch down
                                        // after its PDF loop, so the record list is complete when
                                        // the writes start.
                                        importPDFCFWriteSemaphore.await();
                                    }

                                    for (String xmlFile : filesToWrite) {
                                        try {
                                        
                                            // Only the tag, result and filename extras are used,
                                            // and the same tag and value are written into every
                                            // listed file.
                                            if (data.hasExtra("tag") && data.hasExtra("result") && data.hasExtra("filename")) {
                                                String activityTag = data.getStringExtra("tag");
                                                String activityResult = data.getStringExtra("result");
                                                String activityFilename = data.getStringExtra("filename");
                                                if (activityTag != null && activityResult != null && activityFilename != null) {
                                                    HashMap<String, String> fields = new HashMap<>();
                                                    fields.put(activityTag, activityResult);
                                                    Util.writeXML(getApplicationContext(), xmlFile, fields);
                                                }
                                            }
                                        } catch (Exception e) {
                                            Log.e("ImportPDF", "writeXMLData failed for: " + xmlFile, e);
                                        }
                                    }
                                } catch (InterruptedException ex) {
                                    // Restores the interrupt flag so the executor thread still
                                    // sees the interruption.
                                    Thread.currentThread().interrupt();
                                } finally {
                                    if (hasCustomFields) {
                                        importPDFCFWriteSemaphore.countDown();
                                    }
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                // Runs on the UI thread after the writes and redraws rows from the
                                // updated files.
                                if (importPDFXMLFilesToWrite != null) {
                                    importPDFXMLFilesToWrite.clear();
                                }
                                if (mAdapter != null) {
                                    mAdapter.refreshPhotos();
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else if(data != null && data.hasExtra("tag") && data.hasExtra("result") &&data.hasExtra("filename")) {
                        String tag = data.getStringExtra("tag") + "_text";
                        String result = data.getStringExtra("result");
                        String filename = data.getStringExtra("filename");
                        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

                        if(tag != null && result != null && filename != null) {
                            String updateFile = sharedPrefs.getString("UpdateFile", "");
                            String updateFileTag = sharedPrefs.getString("UpdateFileTag", "");
                            String updateFileText = sharedPrefs.getString("UpdateFileText", "");
                            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                            if (updateFile.length() > 0) {
                                prefsEditor.putString("UpdateFile", filename + ";" + updateFile);
                                prefsEditor.putString("UpdateFileTag", tag + ";" + updateFileTag);
                                prefsEditor.putString("UpdateFileText", result + ";" + updateFileText);
                            } else {
                                prefsEditor.putString("UpdateFile", filename);
                                prefsEditor.putString("UpdateFileTag", tag);
                                prefsEditor.putString("UpdateFileText", result);
                            }
                            prefsEditor.commit();
                            mAdapter.refreshPhotos();
                        }
                        // In continuous shooting, a picker opened after a fresh capture
                        // (fromCamera) reopens the camera, subject to the 60 cap, and then clears
                        // fromCamera.
                        if(sharedPrefs.getBoolean("continuous_photos", false) == true) {
                            if (sharedPrefs.getBoolean("fromCamera", false) == true) {
                                mAdapter.refreshPhotos();
                                if (mAdapter.getCurrentActivityCount() < 60) {
                                    if (checkBackgroundSavingPhoto() && checkCameraPermission()) {
                                        Intent intent = new Intent(this, CameraActivity.class);
                                        startActivityForResult(intent, CAMERA_CALL);
                                    }
                                } else {
                                    AlertDialog.Builder d = new AlertDialog.Builder(this);
                                    d.setTitle(R.string.dialog_too_many_receipts_title);
                                    d.setMessage(getResources().getString(R.string.dialog_too_many_receipts));
                                    d.setNeutralButton(R.string.alert_dialog_ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                }
                                            });
                                    AlertDialog passalert = d.show();
                                    passalert.setCanceledOnTouchOutside(false);
                                    passalert.setCancelable(false);
                                }

                                SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                                prefsEditor.remove("fromCamera");
                                prefsEditor.commit();
                            }
                        }
                    }
                } else {
                    // A cancelled picker deletes every receipt whose name is contained in the
                    // returned filename, along with its .DAT, .JPG and .ABI companions.
                    if(data != null) {
                        String filename = data.getStringExtra("filename");
                        for(int k=0;k<mAdapter.imagelist.length;k++) {
                            String photoFileName = mAdapter.imagelist[k].getName();
                            // Drops the 4-character ".png" extension to get the record name, e.g.
                            // "abcdefghijklmn.png" gives "abcdefghijklmn".
                            String imageName = photoFileName.substring(0, photoFileName.length()-4);
                            if(filename.indexOf(imageName) != -1) {
                                // delete the root photo file because we cancelled this
                                String filepath = mAdapter.imagelist[k].getPath();
                                File file = new File(filepath);
                                file.delete();
                                file = new File(filepath.replace(".png", ".DAT"));
                                file.delete();
                                try {
                                    file = new File(filepath.replace(".png", ".JPG"));
                                    file.delete();
                                } catch(Exception e) {
                                }
                                try {
                                    file = new File(filepath.replace(".png", ".ABI"));
                                    file.delete();
                                } catch(Exception e) {
                                }
                            }
                        }
                    }
                    mAdapter.refreshPhotos();
                }
            } else if (requestCode == POPUP_CALL) {
                // PopUpActivity's values are queued like dropdown values, with one ';'-separated
                // preference list per field. Once a list exists, every field gets an entry, empty
                // when its extra is missing, so each position refers to the same popup in all
                // lists; the very first entry writes only the fields present.
                if(resultCode == Activity.RESULT_OK) {
                    if(data != null && data.hasExtra("filename")) {
                        String filename = data.getStringExtra("filename");
                        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

                        if(filename != null) {
                            String updateFile = sharedPrefs.getString("UpdatePopUpFile", "");
                            String updateFileTag = sharedPrefs.getString("UpdatePopUpTag", "");
                            String updateDate = sharedPrefs.getString("UpdatePopUpDate", "");
                            String updateDate2 = sharedPrefs.getString("UpdatePopUpDate2", "");
                            String updateTime = sharedPrefs.getString("UpdatePopUpTime", "");
                            String updateTime2 = sharedPrefs.getString("UpdatePopUpTime2", "");
                            String updateText = sharedPrefs.getString("UpdatePopUpText", "");
                            String updateText2 = sharedPrefs.getString("UpdatePopUpText2", "");
                            String updateAmount = sharedPrefs.getString("UpdatePopUpAmount", "");
                            String updateAmount2 = sharedPrefs.getString("UpdatePopUpAmount2", "");
                            String updateCheckbox = sharedPrefs.getString("UpdatePopUpCheckbox", "");
                            String updateCheckbox2 = sharedPrefs.getString("UpdatePopUpCheckbox2", "");
                            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                            if (updateFile.length() > 0) {
                                prefsEditor.putString("UpdatePopUpFile", filename + ";" + updateFile);
                                prefsEditor.putString("UpdatePopUpTag", "16842961;" + updateFileTag);
                                if(data.getStringExtra("date") != null)
                                    prefsEditor.putString("UpdatePopUpDate", data.getStringExtra("date") + ";" + updateDate);
                                else
                                    prefsEditor.putString("UpdatePopUpDate", ";" + updateDate);
                                if(data.getStringExtra("date2") != null)
                                    prefsEditor.putString("UpdatePopUpDate2", data.getStringExtra("date2") + ";" + updateDate2);
                                else
                                    prefsEditor.putString("UpdatePopUpDate2", ";" + updateDate2);
                                if(data.getStringExtra("time") != null)
                                    prefsEditor.putString("UpdatePopUpTime", data.getStringExtra("time") + ";" + updateTime);
                                else
                                    prefsEditor.putString("UpdatePopUpTime", ";" + updateTime);
                                if(data.getStringExtra("time2") != null)
                                    prefsEditor.putString("UpdatePopUpTime2", data.getStringExtra("time2") + ";" + updateTime2);
                                else
                                    prefsEditor.putString("UpdatePopUpTime2", ";" + updateTime2);
                                if(data.getStringExtra("text") != null)
                                    prefsEditor.putString("UpdatePopUpText", data.getStringExtra("text") + ";" + updateText);
                                else
                                    prefsEditor.putString("UpdatePopUpText", ";" + updateText);
                                if(data.getStringExtra("text2") != null)
                                    prefsEditor.putString("UpdatePopUpText2", data.getStringExtra("text2") + ";" + updateText2);
                                else
                                    prefsEditor.putString("UpdatePopUpText2", ";" + updateText2);
                                if(data.getStringExtra("amount") != null)
                                    prefsEditor.putString("UpdatePopUpAmount", data.getStringExtra("amount") + ";" + updateAmount);
                                else
                                    prefsEditor.putString("UpdatePopUpAmount", ";" + updateAmount);
                                if(data.getStringExtra("amount2") != null)
                                    prefsEditor.putString("UpdatePopUpAmount2", data.getStringExtra("amount2") + ";" + updateAmount2);
                                else
                                    prefsEditor.putString("UpdatePopUpAmount2", ";" + updateAmount2);
                                if(data.getStringExtra("checkbox") != null)
                                    prefsEditor.putString("UpdatePopUpCheckbox", data.getStringExtra("checkbox") + ";" + updateCheckbox);
                                else
                                    prefsEditor.putString("UpdatePopUpCheckbox", ";" + updateCheckbox);
                                if(data.getStringExtra("checkbox2") != null)
                                    prefsEditor.putString("UpdatePopUpCheckbox2", data.getStringExtra("checkbox2") + ";" + updateCheckbox2);
                                else
                                    prefsEditor.putString("UpdatePopUpCheckbox2", ";" + updateCheckbox2);
                            } else {
                                prefsEditor.putString("UpdatePopUpFile", filename);
                                if(data.getStringExtra("date") != null)
                                    prefsEditor.putString("UpdatePopUpDate", data.getStringExtra("date"));
                                if(data.getStringExtra("date2") != null)
                                    prefsEditor.putString("UpdatePopUpDate2", data.getStringExtra("date2"));
                                if(data.getStringExtra("time") != null)
                                    prefsEditor.putString("UpdatePopUpTime", data.getStringExtra("time"));
                                if(data.getStringExtra("time2") != null)
                                    prefsEditor.putString("UpdatePopUpTime2", data.getStringExtra("time2"));
                                if(data.getStringExtra("text") != null)
                                    prefsEditor.putString("UpdatePopUpText", data.getStringExtra("text"));
                                if(data.getStringExtra("text2") != null)
                                    prefsEditor.putString("UpdatePopUpText2", data.getStringExtra("text2"));
                                if(data.getStringExtra("amount") != null)
                                    prefsEditor.putString("UpdatePopUpAmount", data.getStringExtra("amount"));
                                if(data.getStringExtra("amount2") != null)
                                    prefsEditor.putString("UpdatePopUpAmount2", data.getStringExtra("amount2"));
                                if(data.getStringExtra("checkbox") != null)
                                    prefsEditor.putString("UpdatePopUpCheckbox", data.getStringExtra("checkbox"));
                                if(data.getStringExtra("checkbox2") != null)
                                    prefsEditor.putString("UpdatePopUpCheckbox2", data.getStringExtra("checkbox2"));
                            }
                            prefsEditor.commit();
                            mAdapter.refreshPhotos();
                        }
                        // Continuous shooting resumes as in the dropdown branch once the popup has
                        // been answered for a fresh capture.
                        if(sharedPrefs.getBoolean("continuous_photos", false) == true) {
                            if(sharedPrefs.getBoolean("fromCamera", false) == true) {
                                mAdapter.refreshPhotos();
                                if (mAdapter.getCurrentActivityCount() < 60) {
                                    if (checkBackgroundSaving() && checkCameraPermission()) {
                                        Intent intent = new Intent(this, CameraActivity.class);
                                        startActivityForResult(intent, CAMERA_CALL);
                                    }
                                } else {
                                    AlertDialog.Builder d = new AlertDialog.Builder(this);
                                    d.setTitle(R.string.dialog_too_many_receipts_title);
                                    d.setMessage(getResources().getString(R.string.dialog_too_many_receipts));
                                    d.setNeutralButton(R.string.alert_dialog_ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                }
                                            });
                                    AlertDialog passalert = d.show();
                                    passalert.setCanceledOnTouchOutside(false);
                                    passalert.setCancelable(false);
                                }
                                SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                                prefsEditor.remove("fromCamera");
                                prefsEditor.commit();
                            }
                        }
                    }
                } else {
                    // A cancelled popup deletes the matching receipt and its companion files, as
                    // the dropdown branch does.
                    if(data != null) {
                        String filename = data.getStringExtra("filename");
                        for(int k=0;k<mAdapter.imagelist.length;k++) {
                            String photoFileName = mAdapter.imagelist[k].getName();
                            String imageName = photoFileName.substring(0, photoFileName.length()-4);
                            if(filename.indexOf(imageName) != -1) {
                                // delete the root photo file because we cancelled this
                                String filepath = mAdapter.imagelist[k].getPath();
                                File file = new File(filepath);
                                file.delete();
                                file = new File(filepath.replace(".png", ".DAT"));
                                file.delete();
                                try {
                                    file = new File(filepath.replace(".png", ".JPG"));
                                    file.delete();
                                } catch(Exception e) {
                                }
                                try {
                                    file = new File(filepath.replace(".png", ".ABI"));
                                    file.delete();
                                } catch(Exception e) {
                                }
                            }
                        }
                        mAdapter.refreshPhotos();
                    }
                }
                // Runs for every POPUP_CALL result; after an OK that already reopened the camera,
                // fromCamera is gone and this block does nothing.
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                if(sharedPrefs.getBoolean("continuous_photos", false) == true) {
                    if(sharedPrefs.getBoolean("fromCamera", false) == true) {
                        mAdapter.refreshPhotos();
                        if (mAdapter.getCurrentActivityCount() < 60) {
                            if (checkBackgroundSaving() && checkCameraPermission()) {
                                Intent intent = new Intent(this, CameraActivity.class);
                                startActivityForResult(intent, CAMERA_CALL);
                            }
                        } else {
                            AlertDialog.Builder d = new AlertDialog.Builder(this);
                            d.setTitle(R.string.dialog_too_many_receipts_title);
                            d.setMessage(getResources().getString(R.string.dialog_too_many_receipts));
                            d.setNeutralButton(R.string.alert_dialog_ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                        }
                                    });
                            AlertDialog passalert = d.show();
                            passalert.setCanceledOnTouchOutside(false);
                            passalert.setCancelable(false);
                        }

                        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                        prefsEditor.remove("fromCamera");
                        prefsEditor.commit();
                    }
                }
            } else if (requestCode == IMPORT_PDF) {
                // Several documents arrive as ClipData and are resolved to paths stored in
                // imagePDFFiles; SavePhotoTask imports all of them, using args[0] only to reach
                // its PDF branch. A single document goes through imageFileName, and SavePhotoTask
                // wraps it into a one-element imagePDFFiles.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    imagePDFFiles = null;
                    if (data.getClipData() != null) {
                        int count = data.getClipData().getItemCount();
                        ArrayList<Uri> uriList = new ArrayList<Uri>();
                        for (int i = 0; i < count; i++)
                            uriList.add(data.getClipData().getItemAt(i).getUri());
                        String[] pathList = new String[uriList.size()];
                        for(int item = 0; item < uriList.size(); ++item) {
                            String path = Util.getPathFromUrl(this.getApplicationContext(), uriList.get(item));
                            if(path != null)
                                pathList[item] = path;
                        }
                        imagePDFFiles = pathList;
                        // The cap counts each picked document as one receipt, which matches
                        // SavePhotoTask stitching a multi-page PDF into a single record.
                        if(mAdapter.getCurrentActivityCount() + imagePDFFiles.length < 60) {
                            (new SavePhotoTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pathList[0], "", "", "false");
                        } else {
                            AlertDialog.Builder d = new AlertDialog.Builder(this);
                            d.setTitle(R.string.dialog_too_many_receipts_title);
                            d.setMessage(getResources().getString(R.string.dialog_too_many_receipts));
                            d.setNeutralButton(R.string.alert_dialog_ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                        }
                                    });
                            AlertDialog passalert = d.show();
                            passalert.setCanceledOnTouchOutside(false);
                            passalert.setCancelable(false);
                        }
                    } else {
                        Uri uri = data.getData();
                        if(mAdapter.getCurrentActivityCount() < 60) {
                            imageFileName = getPathForFiles(uri);
                            (new SavePhotoTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageFileName, "", "", "false");
                        } else {
                            AlertDialog.Builder d = new AlertDialog.Builder(this);
                            d.setTitle(R.string.dialog_too_many_receipts_title);
                            d.setMessage(getResources().getString(R.string.dialog_too_many_receipts));
                            d.setNeutralButton(R.string.alert_dialog_ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                        }
                                    });
                            AlertDialog passalert = d.show();
                            passalert.setCanceledOnTouchOutside(false);
                            passalert.setCancelable(false);
                        }
                    }
                }
            }
        }
    }
    
		/**
		 * Ends a multipage scan: reads multipagefiles, clears the scan state and has SavePhotoTask
		 * stitch the pages into one receipt named after the first page. With custom fields,
		 * Util.addPopupCF is called for the first page's name before the stitch starts.
		 */
		public void stitchImages() {
		SharedPreferences sharedPref =
				PreferenceManager.getDefaultSharedPreferences(this);
		boolean stitching_state = sharedPref.getBoolean( "multipage", false);
		if(stitching_state) {
			String scannedFiles = sharedPref.getString( "multipagefiles", "");
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.remove("multipagefiles"); //done - remove file state
			editor.remove("multipage"); //done - remove stitching state
			editor.commit();
			// Lets submitReport proceed again.
			multipageOngoing = false;

			//convert string to string array
			String[] imageFiles = scannedFiles.split(";");

			if(hasCustomFields) {
				// Each entry is "name/exif/flag", so the part before the first '/' is the record
				// name.
				String[] imageFile = imageFiles[0].split("/");
				Util.addPopupCF(getApplicationContext(), imageFile[0]);
				mAdapter.refreshPhotos();
			}

			imageStitchFiles = imageFiles;
			// execute() uses AsyncTask's serial executor, unlike the thread-pool launches used
			// elsewhere in this screen.
			new SavePhotoTask().execute();
		}
	}				

	/**
	 * Called from the submit thread. While the screen is active it clears any stored code and
	 * posts the message. Otherwise, for an upload-phase outcome only, it stores the MSG_UPLOAD_*
	 * equivalent under Handler for onResume; payment outcomes and calls with no submit thread are
	 * dropped, and codes without an equivalent, such as a disabled corporate account, remove the
	 * key.
	 */
	public void sendHandlerMsg(int msg) {
		if(activityIsActive) {
			SharedPreferences sharedPref =
					PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sharedPref.edit();
			//done
			editor.remove("Handler");
			editor.commit();
			handler.sendEmptyMessage(msg);
		}
		else {
			//the screen is not showing - store the handler message in shared preferences
			//so it can be picked up later
			if(submitThread == null || submitState == SUBMIT_PAYMENT)
				return;

			SharedPreferences sharedPref =
					PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sharedPref.edit();
			switch(msg) {
				case MSG_HANDLER_OK:
					editor.putInt("Handler",MSG_UPLOAD_FINISHED);
					break;
				case MSG_HANDLER_AUTH_FAILED:
					editor.putInt("Handler",MSG_UPLOAD_AUTH_FAILED);
					break;
				case MSG_HANDLER_UPLOAD_FAILED:
					editor.putInt("Handler",MSG_UPLOAD_UPLOAD_FAILED);
					break;
				case MSG_HANDLER_IO_FAILED:
					editor.putInt("Handler",MSG_UPLOAD_IO_FAILED);
					break;
				case MSG_HANDLER_TRIAL_EXPIRED:
					editor.putInt("Handler",MSG_UPLOAD_TRIAL_EXPIRED);
					break;
				case MSG_HANDLER_INDIVIDUAL_EXPIRED:
					editor.putInt("Handler",MSG_UPLOAD_INDIVIDUAL_EXPIRED);
					break;
				default:
					editor.remove("Handler");
					break;
			}
			editor.commit();
		}
	}
	/**
	 * Clears the stored outcome so uploadFinished shows it only once.
	 */
	public void consumeHandlerMsg() {
		SharedPreferences sharedPref =
				PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove("Handler");
		editor.commit();
	}
	/**
	 * -1 when nothing is stored, which matches none of the MSG_UPLOAD_* codes.
	 */
	public int getHandlerMsg() {
		SharedPreferences sharedPref =
				PreferenceManager.getDefaultSharedPreferences(this);
		return sharedPref.getInt("Handler", -1);
	}

	/**
	 * Body of submitThread. The receipt names are taken from the adapter when run begins; phase 0
	 * pays for that many receipts, while the upload phase marks Handler as in progress and sends
	 * the files, reporting progress to progressDialog. Success and each specific exception are
	 * reported through sendHandlerMsg.
	 */
	@Override
	public void run() {
		//submit run
		String[] imageFiles = mAdapter.getImageFiles();
		try {
			if (submitState == 0) //pay
				Util.sendPayment(getApplicationContext(), imageFiles.length);
			else {
				SharedPreferences sharedPref =
						PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = sharedPref.edit();
				// Committed before the upload so that onResume, if the screen returns mid-upload,
				// keeps the progress dialog open.
				editor.putInt("Handler", MSG_UPLOAD_IN_PROGRESS);
				editor.commit();
				Util.sendReceipts(getApplicationContext(), progressDialog, imageFiles);
			}
			sendHandlerMsg(MSG_HANDLER_OK);
		} catch (AuthenticationFailedException e) {
			Util.writeLog("AuthenticationFailedException:" + e.getMessage());
			sendHandlerMsg(MSG_HANDLER_AUTH_FAILED);
		} catch (CorpAccountDisabledFailedException e) {
			Util.writeLog("CorpAccountDisabledFailedException:" + e.getMessage());
			sendHandlerMsg(MSG_HANDLER_CORP_ACCOUNT_DISABLED);
		} catch (TrialExpiredException e) {
			Util.writeLog("TrialExpiredException:" + e.getMessage());
			sendHandlerMsg(MSG_HANDLER_TRIAL_EXPIRED);
		} catch (IndividualExpiredException e) {
			Util.writeLog("IndividualExpiredException:" + e.getMessage());
			sendHandlerMsg(MSG_HANDLER_INDIVIDUAL_EXPIRED);
		} catch (UploadFailedException e) {
			Util.writeLog("UploadFailedException:" + e.getMessage());
			sendHandlerMsg(MSG_HANDLER_UPLOAD_FAILED);
		} catch (IOException e) {
			Util.writeLog("IOException:" + e.getMessage());
			sendHandlerMsg(MSG_HANDLER_IO_FAILED);
		}
	}

	/**
	 * Non-cancelable alert with caller-supplied title, message and button text; the button only
	 * closes it.
	 */
	public void showAlert(String title, String msg,
			String btn) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(msg)
				.setNeutralButton(btn,
								  new DialogInterface.OnClickListener() {
									  public void onClick(DialogInterface dialog, int which) {
									  }
								  })
				.show();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
	}
	/**
	 * Same non-cancelable alert with a fixed "Alert" title and "Ok" button.
	 */
	public void showAlert(String msg) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("Alert")
				.setMessage(msg)
				.setNeutralButton("Ok",
								  new DialogInterface.OnClickListener() {
									  public void onClick(DialogInterface dialog, int which) {
									  }
								  })
				.show();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
	}

	/**
	 * HISTORY_CALL has no branch of its own in onActivityResult, so its return only reloads the
	 * banner.
	 */
	public void launchHistoryActivity(View view) {
		Intent intent = new Intent(this, HistoryActivity.class);
		startActivityForResult(intent, HISTORY_CALL);
	}

	/**
	 * Builds the add-receipt popup each time it is opened, wiring the fixed entries and up to
	 * three custom entries from uidef.xml. cf_workorder is removed before the menu shows.
	 */
	public void launchManualReceiptMenu(View view) {

		SharedPreferences sharedPref =
				PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove("cf_workorder");
		editor.commit();

		popup = new Dialog(this);
		popup.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.setContentView(R.layout.receiptaddpopup);
		final Button scanReceiptButton = (Button) popup.findViewById(R.id.scan_receipt_button);
		scanReceiptButton.setOnClickListener(
				new Button.OnClickListener() {
					public void onClick(View v) {
						manualReceiptScanReceipt(v);
					}
				});
		final Button scanMultiReceiptButton = (Button) popup.findViewById(R.id.scan_multipage_receipt_button);
		scanMultiReceiptButton.setOnClickListener(
				new Button.OnClickListener() {
					public void onClick(View v) {
						manualReceiptScanMultipageReceipt(v);
					}
				});

		final Button importPdfButton = (Button) popup.findViewById(R.id.import_pdf_button);
		importPdfButton.setOnClickListener(
				new Button.OnClickListener() {
					public void onClick(View v) {
						manualReceiptImportPdf(v);
					}
				});

		final Button addNoReceiptButton = (Button) popup.findViewById(R.id.add_no_receipt_button);
		addNoReceiptButton.setOnClickListener(
				new Button.OnClickListener() {
					public void onClick(View v) {
						manualReceiptNoReceipt(v);
					}
				});

		final Button addGalleryButton = (Button) popup.findViewById(R.id.add_gallery_button);
		addGalleryButton.setOnClickListener(
				new Button.OnClickListener() {
					public void onClick(View v) {
						manualReceiptAddGallery(v);
					}
				});

		final Button addEmailReceipt = (Button) popup.findViewById(R.id.add_email_receipt);
		addEmailReceipt.setOnClickListener(
				new Button.OnClickListener() {
					public void onClick(View v) {
						manualEmailReceipt(v);
					}
				});

		final Button cancelButton = (Button) popup.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(
				new Button.OnClickListener() {
					public void onClick(View v) {
						manualReceiptCancel(v);
					}
				});

		//custom menu
		if(hasCustomFields) {
			try {
				//always in uidef.xml - custom menu array
				Map<String, CFUIDef> customMenu = Util.listUIDefXML(this, "uidef.xml");
				//list contents
				int i=1;
				// Only the first three entries, in the map's iteration order, get buttons; the
				// rest are ignored. Each button passes its key as uiname and its definition's
				// photo_capture flag.
				for (Map.Entry<String,CFUIDef> element : customMenu.entrySet()) {
					final String key = element.getKey();
					final CFUIDef values = element.getValue();
					if(i==1) {
						final Button custom1 = (Button) popup.findViewById(R.id.custom1_button);
						if(custom1 != null) {
							custom1.setText(values.menuname);
							custom1.setVisibility(View.VISIBLE);
							final boolean takePhoto = values.photo_capture;
							custom1.setOnClickListener(
									new Button.OnClickListener() {
										public void onClick(View v) {
											manualReceiptCustom(v, key, takePhoto);
										}
									});
						}
					}
					else if(i==2) {
						final Button custom2 = (Button) popup.findViewById(R.id.custom2_button);
						if(custom2 != null) {
							custom2.setText(values.menuname);
							custom2.setVisibility(View.VISIBLE);
							final boolean takePhoto = values.photo_capture;
							custom2.setOnClickListener(
									new Button.OnClickListener() {
										public void onClick(View v) {
											manualReceiptCustom(v, key, takePhoto);
										}
									});
						}
					}
					else if(i==3) {
						final Button custom3 = (Button) popup.findViewById(R.id.custom3_button);
						if(custom3 != null) {
							custom3.setText(values.menuname);
							custom3.setVisibility(View.VISIBLE);
							final boolean takePhoto = values.photo_capture;
							custom3.setOnClickListener(
									new Button.OnClickListener() {
										public void onClick(View v) {
											manualReceiptCustom(v, key, takePhoto);
										}
									});
						}
					}
					i++;
				}
			}
			catch(Exception e) {
				//ignore
			}
		}
		popup.show();
	}



	/**
	 * Same as the main camera button: clears uiname, then runs takePicturePressed.
	 */
	public void manualReceiptScanReceipt(View view) {
		popup.dismiss();
		SharedPreferences sharedPref =
				PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove("uiname");
		editor.commit();
		takePicturePressed();
	}
	/**
	 * Starts a multipage scan: continuous_photos is suspended and remembered as
	 * continuous_photos_restore, multipage is set, and the camera opens. SavePhotoTask restores
	 * continuous shooting after stitching.
	 */
	public void manualReceiptScanMultipageReceipt(View view) {
		popup.dismiss();
		SharedPreferences sharedPref =
				PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove("uiname");

		boolean continuousPhotosState = sharedPref.getBoolean( "continuous_photos", false);
		if(continuousPhotosState)
			editor.putBoolean("continuous_photos_restore",true);

		editor.remove("continuous_photos");
		editor.putBoolean("multipage",true);
		editor.commit();

		multipageOngoing = true;
		takePicturePressed();

	}
	/**
	 * Opens the system document picker for PDFs, allowing several, with result code IMPORT_PDF.
	 */
	public void manualReceiptImportPdf(View view) {
		popup.dismiss();
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("application/pdf");
		startActivityForResult(intent, IMPORT_PDF);
	}

	/**
	 * Clears uiname, then adds a placeholder receipt through manualReceiptNoReceipt1.
	 */
	public void manualReceiptNoReceipt(View view) {
		SharedPreferences sharedPref =
				PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove("uiname");
		editor.commit();
		manualReceiptNoReceipt1(view);
	}
	/**
	 * Adds a receipt with no photo: an empty imageFileName sends SavePhotoTask to its placeholder
	 * branch. Custom entries without photos come here with uiname still stored, and with custom
	 * fields the saving overlay covers the screen until the save ends.
	 */
	public void manualReceiptNoReceipt1(View view) {
		popup.dismiss();
		if(hasCustomFields)
			showCoverScreen();
		mAdapter.refreshPhotos();
		if(mAdapter.getCurrentActivityCount() < 60) {
			if (checkBackgroundSaving()) {
				imageFileName = "";
				new SavePhotoTask().execute();
			}
		}
		else {
			//too many receipts
			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_too_many_receipts_title);
			builder.setMessage(getResources().getString(R.string.dialog_too_many_receipts));
			builder.setNeutralButton(R.string.alert_dialog_ok,
									 new DialogInterface.OnClickListener() {
										 public void onClick(DialogInterface dialog, int which) {
										 }
									 });
			AlertDialog dialog = builder.show();
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);

		}
	}

	/**
	 * Stores the custom entry's uiname for the new receipt, then either captures a photo or adds a
	 * placeholder, as the definition's photo_capture flag says.
	 */
	public void manualReceiptCustom(View view, String uiname, boolean takePhoto) {
		SharedPreferences sharedPref =
				PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("uiname",uiname);
		editor.commit();
		popup.dismiss();

		if(takePhoto) {
			takePicturePressed();
		}
		else
			manualReceiptNoReceipt1(view);
	}
	public void manualReceiptCancel(View view) {
		popup.dismiss();
	}

	/**
	 * Turns each pair of hex digits into one char, e.g. "4142" gives "AB"; an input of odd length
	 * throws at its last pair.
	 */
	static String hexToString(String txtInHex)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < txtInHex.length(); i+=2) {
			String str = txtInHex.substring(i, i + 2);
			sb.append((char)Integer.parseInt(str, 16));
		}
		return sb.toString();
	}
	// String to hexadecimal conversion
	static String StringtoHex(String data) {
		// Each char becomes two lowercase hex digits, e.g. "AB" gives "4142"; a char above 255
		// would give more than two digits.
		char[] charArray = data.toCharArray();
		StringBuilder hexBuilder = new StringBuilder(200);
		for (char c : charArray) {
			hexBuilder.append(String.format("%02x", (int) c));
		}
		return hexBuilder.toString();
	}
	/**
	 * The output has a's length; byte i is a[i] XOR k1[i] XOR k2[i mod k2.length], so with a
	 * 3-byte k2 index 5 uses k2[2]. k1 must be at least as long as a.
	 */
	static byte[] xorWithKey(byte[] a,byte[] k1,byte[] k2) {
		byte[] out = new byte[a.length];
		for (int i = 0; i < a.length; i++) {
			out[i] = (byte) (a[i] ^ k1[i] ^ k2[i % k2.length]);
		}
		return out;
	}

	static String encryptEmailServerOld(String email) {
		//takes email, xors the user part against the domain part and a filler key,
		//returning a base32 string for the receipt email address
		String[] email_field = email.split("@");
		String user_hex = StringtoHex(email_field[0]);
		String domain_hex = StringtoHex(email_field[1]);
		String filler="";
		if(user_hex.length() < domain_hex.length()) {
			int delta_length = domain_hex.length() - user_hex.length();
			for(int count=0;count<delta_length;count++)
				user_hex = user_hex + "f";

			while(filler.length() < domain_hex.length()) {
				filler = filler + "3491236964";
			}

		}
		else {
			int delta_length = user_hex.length() - domain_hex.length();
			for(int count=0;count<delta_length;count++)
				domain_hex = domain_hex + "f";

			while(filler.length() < user_hex.length()) {
				filler = filler + "3491236964";
			}

		}
		String filler_hex = StringtoHex(filler);
		byte[] return_bytes = xorWithKey(hexToString(user_hex).getBytes(ISO_CHARSET),
				hexToString(domain_hex).getBytes(ISO_CHARSET),
				hexToString(filler_hex).getBytes(ISO_CHARSET));
		//hex-encode the result again, then convert it to base 32 with digits 0-9a-v
		String conversion = StringtoHex( new String( return_bytes,ISO_CHARSET) );
		conversion = convert32(conversion);
		return "receipts-" + email_field[0] + "#" + conversion + "@mail-intake.example";
	}

	/**
	 * Builds the receipt-intake address for the user's email. The local part and domain are
	 * hex-encoded, the shorter padded with 'f' digits to equal length, and XORed byte by byte with
	 * each other and with a repeated filler string. The result is hex-encoded, converted to base
	 * 32 and joined with the plain local part into a fixed address.
	 */
	static String encryptEmailServer(String email) {
		//takes email, xors the user part against the domain part and a filler key,
		//returning a base32 string for the receipt email address
		String[] email_field = email.split("@");
		// manualEmailReceipt only calls this for values containing '@'; anything after a second
		// '@' is ignored.
		String user_hex = StringtoHex(email_field[0]);
		String domain_hex = StringtoHex(email_field[1]);
		String filler="";
		// Padding uses single 'f' digits: user "ab" is "6162" and domain "x.io" is "782e696f", so
		// four 'f's give "6162ffff", which decodes to the bytes 0x61 0x62 0xff 0xff.
		if(user_hex.length() < domain_hex.length()) {
			int delta_length = domain_hex.length() - user_hex.length();
			for(int count=0;count<delta_length;count++)
				user_hex = user_hex + "f";

			// The filler grows by whole repetitions until it is at least as long as the hex
			// string, so it may be longer than needed; xorWithKey cycles it anyway.
			while(filler.length() < domain_hex.length()) {
				filler = filler + "3491236964";
			}

		}
		else {
			int delta_length = user_hex.length() - domain_hex.length();
			for(int count=0;count<delta_length;count++)
				domain_hex = domain_hex + "f";

			while(filler.length() < user_hex.length()) {
				filler = filler + "3491236964";
			}

		}
		String filler_hex = StringtoHex(filler);
		// StringtoHex followed by hexToString gives back the original filler, so filler_name
		// equals filler.
		String url_name = hexToString(user_hex);
		String domain_name = hexToString(domain_hex);
		String filler_name = hexToString(filler_hex);

		byte[] return_bytes = xorWithKey(url_name.getBytes(ISO_CHARSET),
				domain_name.getBytes(ISO_CHARSET),
				filler_name.getBytes(ISO_CHARSET));
		//hex-encode the result again, then convert it to base 32 with digits 0-9a-v
		String conversion = StringtoHex( new String( return_bytes,ISO_CHARSET) );
		conversion = convert32(conversion);

		return "receipts-" + email_field[0] + "#" + conversion + "@mail-intake.example";
	}

	static String convert32Old(String in)
	{
		String result="";
		int length = in.length()/14+1;
		for (int digit = 0; digit < length; digit++) {
			//broken into chunks to deal with 16^14=72057594037927936
			String hexstring;
			if ((14*(digit+1))>(in.length())) {
				hexstring = in.substring(14*digit);
			}
			else
			{
				hexstring = in.substring(14*digit,14*(digit+1));
			}
			long number=Long.parseLong(hexstring,16);
			result += Long.toString(number,32);
		}
		return result;
	}

	/**
	 * Converts a lowercase hex string of any length to base 32 by repeated long division on a
	 * digit array, so no numeric type can overflow. Each pass divides the whole number by 32,
	 * packs the quotient digits at the front of the array, and prepends the remainder as a digit 0
	 * to 9 or a to v. An empty input gives "0".
	 */
	static String convert32(String in)
	{
		String datum = "0123456789abcdefghijklmnopqrstuvwxyz";
		int len = in.length();
		int div = 16; // Base of the numbers in the string
		int base = 32; // Base we want to convert to

		// The value of the character at index i. Find the index of the char in
		// the list of characters that make up this base's numbering system.
		int[] digits = new int[len];
		for (int i = 0; i < len; i++) {
			digits[i] = datum.indexOf(in.substring(i,i+1));
		}
		// Store the outgoing representation
		String rtnStr = "";
		//External loop. Runs until the remaining quotient is zero
		while (true) {
			int count = 0;
			int flag = 0;
			//Internal loop runs through the digits array,
			//     and processes each value accordingly
			for (int i = 0; i < len; ) {
				// flag carries the running remainder, e.g. "ff" gives 15, then 15*16+15 = 255,
				// which yields quotient 7 and remainder 31.
				flag = flag * div + digits[i];
				//Once you get a value from the digits array
				//    that divides into base, you can divide flag
				//    by base and store the result into the next
				//    position of the digits array.
				//The remainder is carried on and the process repeats.
				if (flag >= base) {
					int divNum = flag / base;
					//This is an iteration counter for the digits array.
					//  The internal loop counter is not used
					//  because any further iterations are utter waste.
					digits[count++] = divNum;
					flag = flag % base;
					i++;
				}
				//If the base wouldn't go into the value evenly,
				//   then you set the 0 flag and go for the next i,
				//   making sure you skip unneeded digit array values.
				else if (count > 0) {
					digits[count++] = 0;
					i++;
				}
				//If the base just won't go into the values anymore,
				//     you still have to iterate through the rest of
				//     the digit array in order to skip unneeded values
				else {
					i++;
				}
			}
			// Continuing "ff": the first pass prepends 'v' for 31, the second pass over the single
			// digit 7 prepends '7', giving "7v", since 7*32 + 31 = 255.
			rtnStr = datum.charAt(flag) + rtnStr;
			if (count == 0) {
				break;
			}
			else {
				//Once you have arrived here, you know that you
				//     have a new value to work on, so len has to change.
				len = count;
			}
		}
		return rtnStr;
	}
	/**
	 * Without a stored email containing '@', asks for one, stores it lowercased and opens settings
	 * without the submit flag. With one, it derives the intake address, copies it to the clipboard
	 * and opens a mail composer addressed to it with a preset body.
	 */
	public void manualEmailReceipt(View view) {
		popup.dismiss();
		mContext = getApplicationContext();
		SharedPreferences sharedPref =
				PreferenceManager.getDefaultSharedPreferences(mContext);
		String emailValue = sharedPref.getString("email","");

		// an address without '@' (as the dialog below may store) is asked for again
		if (!emailValue.contains("@")) {
			LayoutInflater emailInflater = LayoutInflater.from(this);
			final View textEntryView = emailInflater.inflate(R.layout.email_entry, null);
			EditText userText = (EditText) textEntryView.findViewById(R.id.email_edit);
			userText.setText("");

			// Get dialog
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

			//title
			TextView title = new TextView(this);
			title.setText(R.string.dialog_missing_email_title);
			title.setTextSize(24);
			title.setTextColor(Color.WHITE);
			title.setGravity(Gravity.CENTER);
			alertDialog.setCustomTitle(title);
			alertDialog.setTitle(R.string.dialog_missing_email_title);

			//message
			alertDialog.setMessage(R.string.dialog_missing_email_for_email_features);
			// Set pop up dialog text layout
			alertDialog.setView(textEntryView);
			// Setup a listener for the cancel button press
			alertDialog.setPositiveButton(R.string.alert_dialog_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
			// Setup a listener for the Ok button press
			alertDialog.setNegativeButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							SharedPreferences sharedPref =
									PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
							SharedPreferences.Editor editor = sharedPref.edit();
							EditText email_edit = (EditText) textEntryView.findViewById(R.id.email_edit);
							String email_text = email_edit.getText().toString();
							// reset, just in case user comes back
							email_edit.setText("");
							editor.putString("email", email_text.toLowerCase());
							// authenticateSettings is false here, unlike the submit path, so
							// settings' return does not start a submit.
							editor.putBoolean("authenticateSettings", false);
							editor.commit();

							//launch settings
							_activityLaunched = true;
							Intent intent = new Intent(ReceiptActivity.this, SettingsActivity.class);
							startActivityForResult(intent, SETTINGS_CALL);
						}
					});
			final Dialog emailDialog = alertDialog.create();

			EditText dialogEditText = (EditText) textEntryView.findViewById(R.id.email_edit);
			//show soft keyboard when the field gets focus and no hardware keyboard is present
			dialogEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					EditText userText = (EditText) v;
					if (hasFocus) {
						// gaining focus clears the field; losing it keeps what was typed
						userText.setText("");
						if (!Util.isHardwareKeyboardAvailable(getApplicationContext())) {
							emailDialog.getWindow().setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}
					}
				}
			});
			emailDialog.setCanceledOnTouchOutside(false);
			emailDialog.setCancelable(false);
			emailDialog.show();
			TextView tv2 = (TextView)emailDialog.findViewById(android.R.id.message);
			tv2.setGravity(Gravity.CENTER);
			TextView tv3 = (TextView) emailDialog.findViewById(getResources().getIdentifier("alertTitle", "id", "android"));
			if (tv3 != null) {
				tv3.setGravity(Gravity.CENTER);
			}
		} else {
			//send email
			String encodedEmailString = encryptEmailServer(emailValue);
			//copy the receipt email address to the clipboard
			ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("Sample Receipt Email",encodedEmailString);
			clipboard.setPrimaryClip(clip);
			//launch email app
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO,
					Uri.parse("mailto:" + Uri.encode(encodedEmailString) +
							"?subject=&body=" + getResources().getString(R.string.emailin_body)));
			// The address was escaped with Uri.encode, turning '#' into %23 and '@' into %40, so
			// its '#' is not read as the start of a URI fragment.
			startActivity(emailIntent);
		}
	}

	/**
	 * Opens an image chooser allowing several picks, subject to the 60 cap and to no save running;
	 * results arrive under SELECT_PICTURE.
	 */
	public void manualReceiptAddGallery(View view) {
		popup.dismiss();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove("uiname");
		editor.commit();
		mAdapter.refreshPhotos();
		if (mAdapter.getCurrentActivityCount() < 60) {
			if (checkBackgroundSaving()) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(
						Intent.createChooser(intent, "Select Picture"),
						SELECT_PICTURE);
			}
		} else {
			AlertDialog.Builder bld = new AlertDialog.Builder(this);
			bld.setTitle(R.string.dialog_too_many_receipts_title);
			bld.setMessage(getResources().getString(R.string.dialog_too_many_receipts));
			bld.setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			
			AlertDialog dlg = bld.show();
			dlg.setCanceledOnTouchOutside(false);
			dlg.setCancelable(false);
		}
	}
	
	/**
	 * Inflates the add-receipt menu for a long-pressed view and shows a toast hint.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.manual_receipt_menu, menu);

		Util.showToast(this, R.string.add_expense);
	}

	public void onConnectionFailed(ConnectionResult result) {
	}

    public void onConnectionSuspended(int i) {
    	return;
    }
	
	/**
	 * Backs the receipt list with one row per saved receipt image in reverse name order, padded
	 * with empty rows up to EXTRA_SPACE. It also holds the activity names and numbers in
	 * multi-activity mode, the current activity index kept in sync with costcenter_label and
	 * costcenter, and a per-uiname cache of parsed field definitions. Row listeners address
	 * receipts by position into imagelist, so rows must be redrawn after each reload.
	 */
	class PhotoAdapter extends BaseAdapter {
		private Context mContext;
		private ReceiptActivity mActivity; //for receipt notes
		private LayoutInflater mInflater;
		/**
		 * Parallel vectors: index i of activityNames and activityNumbers describe the same
		 * activity.
		 */
		private Vector activityNames;
		private Vector activityNumbers;

		/**
		 * One bitmap per imagelist entry in the same order, followed by nulls for padding; getView
		 * treats a null as an empty row.
		 */
		private ArrayList<Bitmap> mPhotos = new ArrayList<Bitmap>();
		private EditText editText = null;
		/**
		 * Receipt .png files of the current list in display order; loadPhotos replaces it on every
		 * reload.
		 */
		private File[] imagelist = null;
		/**
		 * Row whose notes field last gained focus; writeNote and the keyboard scroll use it.
		 */
		private int currentPosition;
		/**
		 * -1 until an activity is chosen; loadPhotos shows nothing in multi-activity mode while it
		 * is negative.
		 */
		private int currentActivityIdx = -1;
	    /**
	     * Parsed field lists keyed by uiname; processDefXML returns a cached list without reading
	     * uidef.xml again, so a changed file needs a new adapter.
	     */
	    HashMap<String, List<CFObject>> allCfObjects = null;
		/**
		 * Last row built by getView, shared across calls and by the listeners created in them.
		 */
		View rowView = null;
		ArrayList<View> listViews = new ArrayList<View>();

		/**
		 * Loads activities before photos, because loadPhotos needs currentActivityIdx in
		 * multi-activity mode.
		 */
		public PhotoAdapter(ReceiptActivity activity, Context c) {
			allCfObjects =  new HashMap<String, List<CFObject>>();
			mContext = c;
			mActivity = activity;
			mInflater = LayoutInflater.from(mContext);
			if (mActivity.multiActivity)
				loadActivities();
			loadPhotos();
		}

		public Vector getNumbers() {
			return activityNumbers;
		}

		public Vector getNames() {
			return activityNames;
		}

		/**
		 * Returns false for a name already present; otherwise creates the activity through Util
		 * and reloads both the activities and the photos before returning true.
		 */
		public boolean addLabel(String name, String number) {
			int i = activityNames.indexOf(name);
			if (i >= 0)
				return false;

			// The progress dialog stays up while the activity is created and both lists are reloaded.
			showDialog(DIALOG_PAYMENT_PROGRESS);
			Util.createActivity(mContext, name, number);
			loadActivities();
			loadPhotos();
			dismissDialog(DIALOG_PAYMENT_PROGRESS);
			return true;
		}

		/**
		 * An unknown name leaves the index unchanged but still reloads photos. A known name first
		 * saves the outgoing activity as last_notespath in the form label_number, then stores the
		 * new number and label; leaving "General" with an empty number writes "General_".
		 */
		public void setCurrentActivity(String name) {
			int i = activityNames.indexOf(name);
			if (i >= 0) {
				currentActivityIdx = i;
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(mContext);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("last_notespath", sp.getString("costcenter_label", "") + "_" + sp.getString("costcenter", ""));
				editor.putString("costcenter", (String) activityNumbers.elementAt(i));
				editor.putString("costcenter_label", name);
				editor.commit();
			}
			loadPhotos();
		}

		public int getActivityIndex(String name) {
			return activityNames.indexOf(name);
		}

		/**
		 * Returns the stored name equal to the argument, or null when none matches.
		 */
		public String getActivityName(String name) {
			int i = activityNames.indexOf(name);
			if (i < 0)
				return null;
			return (String) activityNames.elementAt(i);
		}

		/**
		 * Expects a known name: for an unknown one indexOf gives -1 and elementAt throws.
		 */
		public String getActivityNumber(String name) {
			int i = activityNames.indexOf(name);
			return (String) activityNumbers.elementAt(i);
		}

		/**
		 * Empty string while no activity is selected.
		 */
		public String getCurrentActivityName() {
			if (currentActivityIdx >= 0) {
				return (String) activityNames.elementAt(currentActivityIdx);
			} else {
				return "";
			}
		}

		public String getCurrentActivityNumber() {
			if (currentActivityIdx >= 0) {
				return (String) activityNumbers.elementAt(currentActivityIdx);
			} else {
				return "";
			}
		}

		public int getNumActivities() {
			return activityNumbers.size();
		}

		/**
		 * Deletes through Util, reloads both vectors from storage and selects the first remaining
		 * activity; an unknown name does nothing.
		 */
		public void removeActivity(String name) {
			int i = activityNames.indexOf(name);
			if (i >= 0) {
				Util.deleteActivity(mContext, name, (String) activityNumbers.elementAt(i));
				activityNames = new Vector();
				activityNumbers = new Vector();
				Util.loadActivities(mContext, activityNames, activityNumbers);
				if (activityNames.size() > 0) {
					setCurrentActivity((String) activityNames.elementAt(0));
					loadPhotos();
				}
			}
		}

		public int getCurrentPosition() {
			return currentPosition;
		}

		/**
		 * Bare file names of the current receipts in list order; run() sends these.
		 */
		public String[] getImageFiles() {
			String[] fileList = new String[imagelist.length];
			for (int i = 0; i < imagelist.length; i++) {
				fileList[i] = imagelist[i].getName();
			}
			return fileList;
		}

		/**
		 * Deletes the files of every listed receipt; imagelist itself is not reloaded here.
		 */
		public void deletePhotos() {
			for (int i = 0; i < imagelist.length; i++) {
				deleteReceipt(i);
			}
		}

		/**
		 * Selects the saved costcenter_label, or the first activity when none is saved. With no
		 * activities stored it creates "General" with an empty number and selects it.
		 */
		private void loadActivities() {
			activityNames = new Vector();
			activityNumbers = new Vector();

			Util.loadActivities(mContext, activityNames, activityNumbers);
			if (activityNames.size() > 0) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
				String name = sp.getString("costcenter_label", "");
				if (name.length() == 0) {
					setCurrentActivity((String) activityNames.elementAt(0));
					currentActivityIdx = 0;
				} else {
					setCurrentActivity(name);
				}
			} else {
				addLabel("General", "");
				setCurrentActivity("General");
			}
		}

		/**
		 * Rebuilds imagelist and mPhotos from disk, reading the current activity's directory in
		 * multi-activity mode and the app's files directory otherwise.
		 */
		private void loadPhotos() {
			File directory;
			String[] files;
			mPhotos = new ArrayList<Bitmap>();

			// get receipt images from the current activity's directory
			// or from the app's files directory
			if (mActivity.multiActivity) {
				if (currentActivityIdx < 0) {
					imagelist = new File[] {};
					return;
				}
				String filename = Util.getLocalFilename(mContext, "");
				// Drops the last character of the path returned for an empty name to get the
				// directory itself.
				directory = new File(filename.substring(0, filename.length() - 1));
			} else {
				directory = mContext.getFilesDir();
			}
			// accept only 18-character .png names that have a matching .DAT file;
			// other .png files are deleted
			files = directory.list(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					int length = name.length();
					if (name.endsWith(".png")) {
						// 18 characters is a 14-character record name plus ".png".
						if (length == 18) {
							String filename = dir.getPath()+ File.separator+ name.substring(0, name.length()- 4) + ".DAT";
							File file = new File(filename);
							if (!file.exists()) {
								new File(dir.getPath() + File.separator + name).delete();
								file.delete();
								return false;
							}
							return true;
						} else {
							new File(dir.getPath()+File.separator+name).delete();
							return false;
						}
					}
					// Files of other types, including the .DAT, .JPG and .ABI companions, are left
					// alone and not listed.
					return false;
				}
			});
			// list returns null for a missing or unreadable directory, which is treated as no
			// receipts.
			if (files == null) {
				files = new String[] {};
			}
			// Sorting ascending and then filling from the end gives reverse name order, e.g. B, A,
			// C become C, B, A.
			Arrays.sort(files);

			// list image files in reverse sorted order
			imagelist = new File[files.length];
			for (int i = 0; i < files.length; i++) {
				imagelist[i] = new File(directory, files[files.length - i - 1]);
			}
			if (imagelist != null) {
				for (int i = 0; i < imagelist.length; i++) {
					// Every thumbnail is decoded on the calling thread, one decode per receipt on
					// each refresh.
					Bitmap bm = BitmapFactory.decodeFile(imagelist[i].getPath());
					mPhotos.add(bm);
				}

			} else {
				imagelist = new File[] {};
			}

			// pad the list with empty slots up to EXTRA_SPACE entries
			int numElts = mPhotos.size();
			// With 3 receipts and EXTRA_SPACE 6, three nulls are added; with 10 receipts none are.
			for (int i = 0; i < EXTRA_SPACE - numElts; i++) {
				mPhotos.add(null);
			}
		}

		/**
		 * Includes the padding rows, so after loadPhotos it is at least EXTRA_SPACE;
		 * getCurrentActivityCount gives the real receipt count.
		 */
		public int getCount() {
			return mPhotos.size();
		}

		/**
		 * Counts only files on disk as of the last reload, without padding.
		 */
		public int getCurrentActivityCount() {
			return imagelist.length;
		}

		/**
		 * Returns the position itself, boxed as an Integer, not a photo.
		 */
		public Object getItem(int position) {
			return position;
		}


		/**
		 * Positions past the end are ignored. Only the files are removed; callers refresh to drop
		 * the row.
		 */
		public void deleteReceipt(int position) {
			if (imagelist == null || position >= imagelist.length)
				return;

			String filename = imagelist[position].getPath();

			// delete the image file and its .DAT, .JPG and .ABI companions
			new File(filename).delete();
			new File(filename.replace(".png", ".DAT")).delete();

			try{
				new File(filename.replace(".png", ".JPG")).delete();
			}catch(Exception e){}

			try{
				new File(filename.replace(".png", ".ABI")).delete();
			}catch(Exception e){}
		}

		/**
		 * Parses the named XML file with a pull parser into CFObject definitions, sorts them and
		 * caches the list under lookfor. A fields block is collected only while the current
		 * userinterface has not yet shown a uiname, or its uiname equalled lookfor; each collected
		 * block replaces the list, so the last qualifying block wins. The root start tag is
		 * consumed by nextTag() before the loop and never seen by it.
		 */
		private List<CFObject> processDefXML(final String fileName,
				String lookfor) throws IOException, XmlPullParserException {
			// The cache key is lookfor alone, so a later call with another fileName but the same
			// lookfor returns the cached list.
			if (allCfObjects.containsKey(lookfor)) {
				return allCfObjects.get(lookfor);
			}
			
			String inTagBody = "";
			boolean inUiDefinition = false;
			boolean inUserInterface = false;
			boolean inFields = false;
			boolean inField = false;
			boolean inUiname = false;
			
			List<CFObject>	cfObjects = new ArrayList<CFObject>();
			CFObject	cfObject = null;
		
			boolean populateCfObject = false;
			boolean foundUiname = false;
			
            FileInputStream localFIS = ReceiptActivity.this.openFileInput(fileName);

            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(localFIS, null);
            parser.nextTag();

            while (parser.next() != XmlPullParser.END_DOCUMENT) {
            	int eventType = parser.getEventType();
                if (eventType == XmlPullParser.START_TAG) {
                	inTagBody = parser.getName();
                    if (!inUiDefinition) {
                    	if (inTagBody.equals("uidefinition")) {
	                    	inUiDefinition = true;
	                    }
                    }
                    else if (!inUserInterface) {
                		if (inTagBody.equals("userinterface"))
                			inUserInterface = true;
                	}
                	else {
                		if (inTagBody.equals("uiname"))
                			inUiname = true;
                	}
                	
                    if (!inFields) {
                    	if (inTagBody.equals("fields")) {
	                    	if (!foundUiname || populateCfObject) {		                    	
	                    		cfObjects = new ArrayList<CFObject>();
	                    		inFields = true;
	                    	}
	                    }
                    }
	                else if (!inField) {
	                	if (inFields && inTagBody.equals("field")) {
	                		inField = true;
	                		cfObject = new CFObject();
	                	}
	                }
                	
                } else if (eventType == XmlPullParser.TEXT) {
                	if (inField) {
                		// Whitespace-only text is skipped. Values go to the CFObject field named
                		// by the most recent tag, e.g. <width>50%</width> sets width 50 and
                		// <popup>1</popup> sets popup true; title, field_name and type keep the
                		// untrimmed text, the others the trimmed one.
                		String value = parser.getText().trim();
	                	if (value.length() > 0) {
	                		if (inTagBody.equals("title"))
	                			cfObject.title = parser.getText();
	                		else if (inTagBody.equals("field_name"))
		                		cfObject.field_name = parser.getText();
		                	else if (inTagBody.equals("type"))
		                		cfObject.type = parser.getText();
		                	else if (inTagBody.equals("rowpos") && !(value==null))
		                		cfObject.rowpos = Integer.parseInt(value);
		                	else if (inTagBody.equals("pos") && !(value==null))
		                		cfObject.pos = Integer.parseInt(value);
		                	else if (inTagBody.equals("width") && !(value==null))
		                		cfObject.width = Integer.parseInt(value.replace("%", ""));
		                	else if (inTagBody.equals("popup") && !(value==null))
		                		if ((value.equals("true")||value.equals("1")))
		                			cfObject.popup = true;
		                		else
		                			cfObject.popup = false;
		                	else if (inTagBody.equals("force_enter") && !(value==null))
		                		if ((value.equals("true")||value.equals("1")))
		                			cfObject.forceenter = true;
		                		else
		                			cfObject.forceenter = false;
		                	else if(inTagBody.equals("instructions"))
		                		cfObject.instructions = value;
		                	else if(inTagBody.equals("tooltip"))
		                		cfObject.tooltip = value;
		                	else if(inTagBody.equals("searchbox_title"))
		                		cfObject.searchboxtitle = value;
		                	else if(inTagBody.equals("searchbox")) 
							    if (value.equals("true"))
							    	cfObject.searchbox = true;
							    else
							    	cfObject.searchbox = false;
            		}
            	}
                else if (inUiname && inTagBody.equals("uiname")) {
                	// The uiname text must equal lookfor exactly, with no trimming. A non-matching
                	// uiname still sets foundUiname, which blocks the later fields of that
                	// userinterface.
                	if (parser.getText().equals(lookfor)) {
                		foundUiname = true;
                		populateCfObject = true;
                	}
                	else {
                		foundUiname = true;
                	}
                }
                } else if (eventType == XmlPullParser.END_TAG) {
                	inTagBody = parser.getName();
                	if (inField && inTagBody.equals("field")) {
                		inField = false;
                		if (cfObject!=null) {
                			cfObjects.add(cfObject);
                			cfObject = null;
                		}
                	}
            		if (inTagBody.equals("uiname"))
            			inUiname = false;
                	if (inTagBody.equals("fields")) {
                		inFields = false;
                	}
                	if (inTagBody.equals("userinterface")) {
                		inUserInterface = false;
                		inFields = false;
                		foundUiname = false;
                		populateCfObject = false;
                	}
                }
            }
	        // Sorted with CFObject's natural ordering before caching; getRowView walks the list in
	        // this order.
	        Collections.sort(cfObjects);
	        allCfObjects.put(lookfor, cfObjects);
	        return cfObjects;
		}	

		// Saves the edited field value into the receipt's XML file
		class DropDownWatcher implements TextWatcher
		{
			Context c;
			int position;
			String tag;

			public DropDownWatcher( Context c, String tag, int position )
			{
				this.c = c;
				this.position = position;
				this.tag = tag;
			}

			/**
			 * Writes on every change to the record named by the row's image file minus its
			 * 4-character extension. It also fires when getView applies a queued value with
			 * setText, which is how picker results reach the XML file. Write errors are ignored.
			 */
			@Override
			public void onTextChanged( CharSequence text, int start, int before, int count )
			{
				String name = imagelist[position].getName();
				String xmlfile = name.substring( 0, name.length() - 4 );
				HashMap<String, String> values = new HashMap<>();
				values.put( tag, text.toString() );
				try
				{
					Util.writeXML( c, xmlfile, values );
				}
				catch ( IOException e )
				{
				}
			}

			@Override
			public void afterTextChanged( Editable editable )
			{
			}

			@Override
			public void beforeTextChanged( CharSequence text, int start, int count, int after )
			{
			}
		}

		/**
		 * Holds everything launchDropDownScreen needs for one field; both the text view and its
		 * button open the same picker with it.
		 */
		class DropDownClickListener implements View.OnClickListener
		{
			Context c;
			int position;
			String tag;
			String inst;
			String tip;
			boolean search;
			String searchtitle;
			String uiname;
			String filename;

			public DropDownClickListener( Context c, String uiname, String tag, String inst, String tip, boolean search, String searchtitle, int position, String filename )
			{
				this.c = c;
				this.position = position;
				this.tag = tag;
				this.inst = inst;
				this.tip = tip;
				this.search = search;
				this.searchtitle = searchtitle;
				this.uiname = uiname;
				this.filename = filename;
			}

			@Override
			public void onClick( View view )
			{
				ReceiptActivity.this.launchDropDownScreen( view, uiname, tag, inst, tip, search, searchtitle, filename );
			}
		}

		// Saves the checkbox state ("On"/"Off") into the receipt's XML file
		class CheckboxWatcher implements CompoundButton.OnCheckedChangeListener
		{
			Context c;
			int position;
			String tag;

			public CheckboxWatcher( Context c, String tag, int position )
			{
				this.c = c;
				this.position = position;
				this.tag = tag;
			}

			/**
			 * Writes "On" or "Off"; getRowView reads the same strings back and treats anything
			 * other than "On" as unchecked.
			 */
			@Override
			public void onCheckedChanged( CompoundButton button, boolean checked )
			{
				String name = imagelist[position].getName();
				String xmlfile = name.substring( 0, name.length() - 4 );
				HashMap<String, String> values = new HashMap<>();
				if ( checked )
					values.put( tag, "On" );
				else
					values.put( tag, "Off" );
				try
				{
					Util.writeXML( c, xmlfile, values );
				}
				catch ( IOException e )
				{
				}
			}
		}

		/**
		 * Builds a custom-field row by walking the sorted definitions and inflating one block per
		 * field type into LayoutCF. Each type has numbered layout variants, three for drop-downs
		 * and two for the others, and the first variant whose container id is not yet present is
		 * used. Fields with rowpos above 1 collect in a pending container that the next field with
		 * rowpos 1 or less adds to the row. Exceptions are logged and the partial row returned.
		 */
		public View getRowView( int position, FileData fd, HashMap<String, String> data, List<CFObject> cfobj, String xmlfile )
		{
			RelativeLayout rowView = (RelativeLayout) mInflater.inflate( R.layout.receipt_row_init, null );
			LinearLayout lcf = rowView.findViewById( R.id.LayoutCF );

			try
			{
				Iterator iter = cfobj.iterator();
				int last_pos = 0;
				LinearLayout last_row = null;

				while ( iter.hasNext() )
				{
					CFObject object = (CFObject) iter.next();
					// objects sharing a position are stacked in one row
					if ( object.pos != last_pos )
					{
						last_row = null;
					}
					last_pos = object.pos;

					// The notes title gets Util.cfReplaceTags applied with the receipt's data;
					// other types show their title as given.
					if ( object.type.equals( "std_notes" ) )
					{
						RelativeLayout sfNotes = (RelativeLayout)mInflater.inflate( R.layout.sf_notes, null );
						lcf.addView( sfNotes );
						TextView textView = lcf.findViewById( R.id.cf_receipt_label );
						if ( textView != null )
						{
							if ( object.title != null && fd != null )
								textView.setText( Util.cfReplaceTags( object.title, fd ) );
						}
						RelativeLayout lnotes = lcf.findViewById( R.id.LinearLayout17 );
						// Zero width with weight width/100 shares the row by percentage, e.g.
						// widths 60 and 40 split it 3:2.
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.WRAP_CONTENT, object.width / 100.0F );
						lnotes.setLayoutParams( lp );
					}

					if ( object.type.equals( "std_outofpocket" ) )
					{
						LinearLayout sfOutOfPocket = (LinearLayout) mInflater.inflate( R.layout.sf_outofpocket, null );
						lcf.addView( sfOutOfPocket );

						LinearLayout lop = (LinearLayout) sfOutOfPocket.findViewById( R.id.LinearLayout03 );
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.WRAP_CONTENT, object.width / 100.0F );
						lop.setLayoutParams( lp );
					}

					if ( object.type.equals( "drop-down" ) )
					{
						TextView textView = null;
						LinearLayout sfDropDown = null;

						// Picks the first free numbered variant in the row, or in the pending
						// container when one is open.
						if ( last_row == null )
						{
							if ( lcf.findViewById( R.id.LinearLayoutDropDown1 ) == null )
							{
								sfDropDown = (LinearLayout)mInflater.inflate( R.layout.cf_dropdown, null );
								textView = sfDropDown.findViewById( R.id.dropdown_title );
							}
							else if ( lcf.findViewById( R.id.LinearLayoutDropDown2 ) == null )
							{
								sfDropDown = (LinearLayout)mInflater.inflate( R.layout.cf_dropdown2, null );
								textView = sfDropDown.findViewById( R.id.dropdown_title2 );
							}
							else if ( lcf.findViewById( R.id.LinearLayoutDropDown3 ) == null )
							{
								sfDropDown = (LinearLayout)mInflater.inflate( R.layout.cf_dropdown3, null );
								textView = sfDropDown.findViewById( R.id.dropdown_title3 );
							}
						}
						else
						{
							if ( last_row.findViewById( R.id.LinearLayoutDropDown1 ) == null )
							{
								sfDropDown = (LinearLayout)mInflater.inflate( R.layout.cf_dropdown, null );
								textView = sfDropDown.findViewById( R.id.dropdown_title );
							}
							else if ( last_row.findViewById( R.id.LinearLayoutDropDown2 ) == null )
							{
								sfDropDown = (LinearLayout)mInflater.inflate( R.layout.cf_dropdown2, null );
								textView = sfDropDown.findViewById( R.id.dropdown_title2 );
							}
							else if ( last_row.findViewById( R.id.LinearLayoutDropDown3 ) == null )
							{
								sfDropDown = (LinearLayout)mInflater.inflate( R.layout.cf_dropdown3, null );
								textView = sfDropDown.findViewById( R.id.dropdown_title3 );
							}
						}

						if ( textView != null )
						{
							if ( object.title != null )
							{
								textView.setText( object.title );
							}
						}

						String uiname = "";
						TextView tview = null;

						// The receipt's stored uiname, if any, is passed on to the picker.
						if ( data.containsKey( "uiname" ) )
						{
							uiname = data.get( "uiname" );
						}

						tview = (TextView) sfDropDown.findViewWithTag( "dropdown_text" );
						if ( tview != null )
						{
							// Retagging with field_name + "_text" lets getView find this view when
							// it applies a queued picker value.
							tview.setTag( object.field_name + "_text" );
							tview.setText( data.get( object.field_name ) );
							tview.addTextChangedListener( new DropDownWatcher( mContext, object.field_name, position ) );
							tview.setOnClickListener( new DropDownClickListener( mContext, uiname, object.field_name, object.instructions, object.tooltip, object.searchbox, object.searchboxtitle, position, xmlfile ) );
						}

						ImageButton ibtn = (ImageButton) sfDropDown.findViewWithTag( "dropdown_button" );
						if ( ibtn != null )
						{
							ibtn.setOnClickListener( new DropDownClickListener( mContext, uiname, object.field_name, object.instructions, object.tooltip, object.searchbox, object.searchboxtitle, position, xmlfile ) );
						}

						LinearLayout sf = null;

						// Fields with rowpos above 1 go into the pending container with their
						// titles hidden; the container itself is added by the next field with
						// rowpos 1 or less, which stacks it vertically.
						if ( object.rowpos > 1 )
						{
							if ( textView != null )
								textView.setVisibility( TextView.GONE );

							if ( last_row == null )
								last_row = new LinearLayout( mContext );
							last_row.addView( sfDropDown );
						}
						else
						{
							if ( last_row != null )
							{
								if ( textView != null )
									textView.setVisibility( TextView.GONE );
								last_row.addView( sfDropDown );
								lcf.addView( last_row );
								LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
								last_row.setOrientation( LinearLayout.VERTICAL );
								last_row.setLayoutParams( layoutParams );
								sf = last_row;
							}
							else
							{
								lcf.addView( sfDropDown );
								// Sizes the container just inflated by finding the
								// highest-numbered variant id it holds.
								if ( sfDropDown.findViewById( R.id.LinearLayoutDropDown3 ) != null )
									sf = (LinearLayout) lcf.findViewById( R.id.LinearLayoutDropDown3 );
								else if ( sfDropDown.findViewById( R.id.LinearLayoutDropDown2 ) != null )
										sf = (LinearLayout) lcf.findViewById( R.id.LinearLayoutDropDown2 );
								else
									sf = (LinearLayout) lcf.findViewById( R.id.LinearLayoutDropDown1 );
							}
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.WRAP_CONTENT, object.width / 100.0F );
							lp.gravity = Gravity.TOP | Gravity.LEFT;
							sf.setLayoutParams( lp );
						}
					}

					if ( object.type.equals( "date" ) )
					{
						LinearLayout linearLayout = null;

						if ( last_row == null )
						{
							if ( lcf.findViewById( R.id.LinearLayoutDate1 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_date, null );
							}
							else if ( lcf.findViewById( R.id.LinearLayoutDate2 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_date2, null );
							}
						}
						else
						{
							if ( last_row.findViewById( R.id.LinearLayoutDate1 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_date, null );
							}
							else if ( last_row.findViewById( R.id.LinearLayoutDate2 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_date2, null );
							}
						}

						TextView textView = (TextView) linearLayout.findViewWithTag( "date_text" );
						if ( textView != null )
						{
							String text = data.get( object.field_name );
							// An empty date shows today as day-month-two-digit-year with the
							// locale's short month name and an unpadded day. The watcher is
							// attached after setText, so this default is not written until the
							// value changes.
							if ( text == null )
							{
								Calendar now = Calendar.getInstance();
								int nyear = now.get( Calendar.YEAR );
								int nmonth = now.get( Calendar.MONTH );
								String nmonthtext = new DateFormatSymbols().getShortMonths()[nmonth];
								int nday = now.get( Calendar.DAY_OF_MONTH );
								textView.setText( nday + "-" + nmonthtext + "-" + nyear % 100 );
							}
							else
								textView.setText( text );
							textView.addTextChangedListener( new DropDownWatcher( mContext, object.field_name, position ) );
							textView.setTag( object.field_name + "_text" );
						}

						LinearLayout sf = null;

						if ( object.rowpos > 1 )
						{
							if ( last_row == null )
								last_row = new LinearLayout( mContext );
							last_row.addView( linearLayout );
						}
						else
						{
							if ( last_row != null )
							{
								last_row.addView( linearLayout );
								lcf.addView( last_row );
								LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
								last_row.setOrientation( LinearLayout.VERTICAL );
								last_row.setLayoutParams( layoutParams );
								sf = last_row;
							}
							else
							{
								lcf.addView( linearLayout );
								if ( linearLayout.findViewById( R.id.LinearLayoutDate2 ) != null )
									sf = (LinearLayout) lcf.findViewById( R.id.LinearLayoutDate2 );
								else
									sf = (LinearLayout) lcf.findViewById( R.id.LinearLayoutDate1 );
							}
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.WRAP_CONTENT, object.width / 100.0F );
							lp.gravity = Gravity.TOP | Gravity.LEFT;
							sf.setLayoutParams( lp );
						}
					}

					if ( object.type.equals( "time" ) )
					{
						LinearLayout linearLayout = null;

						if ( last_row == null )
						{
							if ( lcf.findViewById( R.id.LinearLayoutTime1 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_time, null );
							}
							else if ( lcf.findViewById( R.id.LinearLayoutTime2 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_time2, null );
							}
						}
						else
						{
							if ( last_row.findViewById( R.id.LinearLayoutTime1 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_time, null );
							}
							else if ( last_row.findViewById( R.id.LinearLayoutTime2 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_time2, null );
							}
						}

						TextView textView = (TextView) linearLayout.findViewWithTag( "time_text" );
						if ( textView != null )
						{
							String text = data.get( object.field_name );
							if ( text == null )
							{
								// An empty time shows the current hour and minute without zero
								// padding, e.g. 9:05 appears as "9:5"; as with dates, nothing is
								// written until it changes.
								Calendar now = Calendar.getInstance();
								int nhour = now.get( Calendar.HOUR_OF_DAY );
								int nminute = now.get( Calendar.MINUTE );
								textView.setText( nhour + ":" + nminute );
							}
							else
								textView.setText( text );
							textView.addTextChangedListener( new DropDownWatcher( mContext, object.field_name, position ) );
							textView.setTag( object.field_name + "_text" );
						}

						LinearLayout sf = null;

						if ( object.rowpos > 1 )
						{
							if ( last_row == null )
								last_row = new LinearLayout( mContext );
							last_row.addView( linearLayout );
						}
						else
						{
							if ( last_row != null )
							{
								last_row.addView( linearLayout );
								lcf.addView( last_row );
								LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
								last_row.setOrientation( LinearLayout.VERTICAL );
								last_row.setLayoutParams( layoutParams );
								sf = last_row;
							}
							else
							{
								lcf.addView( linearLayout );
								if ( linearLayout.findViewById( R.id.LinearLayoutTime2 ) != null )
									sf = (LinearLayout) lcf.findViewById( R.id.LinearLayoutTime2 );
								else
									sf = (LinearLayout) lcf.findViewById( R.id.LinearLayoutTime1 );
							}
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.WRAP_CONTENT, object.width / 100.0F );
							lp.gravity = Gravity.TOP | Gravity.LEFT;
							sf.setLayoutParams( lp );
						}
					}

					if ( object.type.equals( "text" ) )
					{
						TextView textView = null;
						LinearLayout linearLayout = null;

						if ( last_row == null )
						{
							if ( lcf.findViewById( R.id.LinearLayoutText1 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_text, null );
								textView = (TextView) linearLayout.findViewById( R.id.text_title );
							}
							else if ( lcf.findViewById( R.id.LinearLayoutText2 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_text2, null );
								textView = (TextView) linearLayout.findViewById( R.id.text_title2 );
							}
						}
						else
						{
							if ( last_row.findViewById( R.id.LinearLayoutText1 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_text, null );
								textView = (TextView) linearLayout.findViewById( R.id.text_title );
							}
							else if ( last_row.findViewById( R.id.LinearLayoutText2 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_text2, null );
								textView = (TextView) linearLayout.findViewById( R.id.text_title2 );
							}
						}

						if ( textView != null )
						{
							if ( object.title != null )
							{
								textView.setText( object.title );
							}
						}

						TextView tview = (TextView) linearLayout.findViewWithTag( "text_text" );
						if ( tview != null )
						{
							tview.setText( data.get( object.field_name ) );
							tview.addTextChangedListener( new DropDownWatcher( mContext, object.field_name, position ) );
							tview.setTag( object.field_name + "_text" );
						}

						LinearLayout sf = null;

						if ( object.rowpos > 1 )
						{
							if ( textView != null )
								textView.setVisibility( TextView.GONE );

							if ( last_row == null )
								last_row = new LinearLayout( mContext );
							last_row.addView( linearLayout );
						}
						else
						{
							if ( last_row != null )
							{
								if ( textView != null )
									textView.setVisibility( TextView.GONE );
								last_row.addView( linearLayout );
								lcf.addView( last_row );
								LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
								last_row.setOrientation( LinearLayout.VERTICAL );
								last_row.setLayoutParams( layoutParams );
								sf = last_row;
							}
							else
							{
								lcf.addView( linearLayout );
								if ( linearLayout.findViewById( R.id.LinearLayoutText2 ) != null )
									sf = (LinearLayout) lcf.findViewById( R.id.LinearLayoutText2 );
								else
									sf = (LinearLayout) lcf.findViewById( R.id.LinearLayoutText1 );
							}
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.WRAP_CONTENT, object.width / 100.0F );
							lp.gravity = Gravity.TOP | Gravity.LEFT;
							sf.setLayoutParams( lp );
						}
					}

					if ( object.type.equals( "amount" ) )
					{
						TextView textView = null;
						LinearLayout linearLayout = null;

						if ( last_row == null )
						{
							if ( lcf.findViewById( R.id.LinearLayoutAmount1 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_amount, null );
								textView = (TextView) linearLayout.findViewById( R.id.amount_title );
							}
							else if ( lcf.findViewById( R.id.LinearLayoutAmount2 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_amount2, null );
								textView = (TextView) linearLayout.findViewById( R.id.amount_title2 );
							}
						}
						else
						{
							if ( last_row.findViewById( R.id.LinearLayoutAmount1 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_amount, null );
								textView = (TextView) linearLayout.findViewById( R.id.amount_title );
							}
							else if ( last_row.findViewById( R.id.LinearLayoutAmount2 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_amount2, null );
								textView = (TextView) linearLayout.findViewById( R.id.amount_title2 );
							}
						}

						if ( textView != null )
						{
							if ( object.title != null )
							{
								textView.setText( object.title );
							}
						}

						TextView tview = (TextView) linearLayout.findViewWithTag( "amount_text" );
						if ( tview != null )
						{
							tview.setText( data.get( object.field_name ) );
							tview.addTextChangedListener( new DropDownWatcher( mContext, object.field_name, position ) );
							tview.setTag( object.field_name + "_text" );
						}

						LinearLayout sf = null;

						if ( object.rowpos > 1 )
						{
							if ( textView != null )
								textView.setVisibility( TextView.GONE );

							if ( last_row == null )
								last_row = new LinearLayout( mContext );
							last_row.addView( linearLayout );
						}
						else
						{
							if ( last_row != null )
							{
								if ( textView != null )
									textView.setVisibility( TextView.GONE );
								last_row.addView( linearLayout );
								lcf.addView( last_row );
								LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
								last_row.setOrientation( LinearLayout.VERTICAL );
								last_row.setLayoutParams( layoutParams );
								sf = last_row;
							}
							else
							{
								lcf.addView( linearLayout );
								if ( linearLayout.findViewById( R.id.LinearLayoutAmount2 ) != null )
									sf = (LinearLayout) lcf.findViewById( R.id.LinearLayoutAmount2 );
								else
									sf = (LinearLayout) lcf.findViewById( R.id.LinearLayoutAmount1 );
							}
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.WRAP_CONTENT, object.width / 100.0F );
							lp.gravity = Gravity.TOP | Gravity.LEFT;
							sf.setLayoutParams( lp );
						}
					}

					if ( object.type.equals( "checkbox" ) )
					{
						TextView textView = null;
						LinearLayout linearLayout = null;

						if ( last_row == null )
						{
							if ( lcf.findViewById( R.id.LinearLayoutCheckbox1 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_checkbox, null );
								textView = (TextView) linearLayout.findViewById( R.id.checkbox_title );
							}
							else if ( lcf.findViewById( R.id.LinearLayoutCheckbox2 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_checkbox2, null );
								textView = (TextView) linearLayout.findViewById( R.id.checkbox_title2 );
							}
						}
						else
						{
							if ( last_row.findViewById( R.id.LinearLayoutCheckbox1 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_checkbox, null );
								textView = (TextView) linearLayout.findViewById( R.id.checkbox_title );
							}
							else if ( last_row.findViewById( R.id.LinearLayoutCheckbox2 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_checkbox2, null );
								textView = (TextView) linearLayout.findViewById( R.id.checkbox_title2 );
							}
						}

						if ( textView != null )
						{
							if ( object.title != null )
							{
								textView.setText( object.title );
							}
						}

						CheckBox cbox = (CheckBox) linearLayout.findViewWithTag( "checkbox_box" );
						if ( cbox != null )
						{
							String val = data.get( object.field_name );
							// A missing value leaves the box unchecked.
							if ( val != null )
							{
								if ( val.equals( "On" ) )
									cbox.setChecked( true );
								else
									cbox.setChecked( false );
							}
							else
								cbox.setChecked( false );

							cbox.setOnCheckedChangeListener( new CheckboxWatcher( mContext, object.field_name, position ) );
							cbox.setTag( object.field_name + "_text" );
						}

						LinearLayout sf = null;

						if ( object.rowpos > 1 )
						{
							if ( textView != null )
								textView.setVisibility( TextView.GONE );

							if ( last_row == null )
								last_row = new LinearLayout( mContext );
							last_row.addView( linearLayout );
						}
						else
						{
							if ( last_row != null )
							{
								if ( textView != null )
									textView.setVisibility( TextView.GONE );
								last_row.addView( linearLayout );
								lcf.addView( last_row );
								LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
								last_row.setOrientation( LinearLayout.VERTICAL );
								last_row.setLayoutParams( layoutParams );
								sf = last_row;
							}
							else
							{
								lcf.addView( linearLayout );
								if ( linearLayout.findViewById( R.id.LinearLayoutCheckbox2 ) != null )
									sf = (LinearLayout) lcf.findViewById( R.id.LinearLayoutCheckbox2 );
								else
									sf = (LinearLayout) lcf.findViewById( R.id.LinearLayoutCheckbox1 );
							}
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.WRAP_CONTENT, object.width / 100.0F );
							lp.gravity = Gravity.TOP | Gravity.LEFT;
							sf.setLayoutParams( lp );
						}
					}
				}
			}
			catch ( Exception e )
			{
				Log.d( "X:", e.getMessage() );
			}

			// keep the row left-to-right even under an RTL locale
			if ( ReceiptActivity.this.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL )
				rowView.setLayoutDirection( View.LAYOUT_DIRECTION_LTR );
			return rowView;
		}

        /**
         * Builds every row from scratch, without reusing convertView: a custom-field row from
         * getRowView when the receipt has XML values, otherwise the plain or RTL row layout.
         * Padding rows hide their controls and are not focusable. With custom fields, getView then
         * applies at most one queued dropdown value and one queued popup set for the row, and may
         * start popup screens, so drawing a row can launch another screen.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Clearing focus first makes a focused notes field save through its focus-loss
            // listener before rows are rebuilt.
            Activity a = (Activity) mContext;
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

                if(imagelist != null && position < imagelist.length) {
                     filename = imagelist[position].getName();
                    filename = filename.substring(0, filename.length() - 4);
                    data = Util.readDataFromFile(mContext, filename);

                    try {
                        Util.readXMLData(mContext, filename, xml);
                    } catch (Exception e) {
                    }
                }

                // An empty XML map, for example a receipt saved before custom fields were turned
                // on, falls back to the plain row.
                if(xml.size() > 0) {

                    try {
                        // Receipts without a stored uiname use the "standard" definition.
                        String uiname = "standard";
                        if (xml.containsKey("uiname")) {
                            uiname = xml.get("uiname");
                        }
                        elems = processDefXML("uidef.xml", uiname);
                    } catch (Exception ex) {
                    }

                    rowView = getRowView(position, data, xml, elems, filename);
                }
                else {
                    // An RTL layout direction selects the mirrored row layout.
                    if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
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

                if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                   rowView = mInflater.inflate(R.layout.receipt_row_rtl, null);
                }
                else {
                   rowView = mInflater.inflate(R.layout.receipt_row, null);
                }
            }

            rowView.setFocusable(true);
            rowView.setFocusableInTouchMode(true);
            rowView.setBackgroundColor(0x00FFFFFF);
            rowView.setEnabled(true);

            // mPhotos holds null for padding rows and also where BitmapFactory could not decode a
            // file; both are drawn as empty rows.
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
                return rowView;
            } else {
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
                    thumbnail.setTag(position);

                    // Thumbnail size is scaled relative to a reference density of 2.625.
                    float density = getResources().getDisplayMetrics().density;
                    ViewGroup.LayoutParams params = thumbnail.getLayoutParams();
                    // Scales a 133x177 px thumbnail by density/2.625, e.g. density 2.0 gives
                    // 101x134 px and density 2.625 keeps 133x177 px.
                    float scale = 2.625f / density;
                    params.width = (int) (133.0f / scale);
                    thumbnail.getLayoutParams().height = (int) (177.0f / scale);
                    thumbnail.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Opens the review screen on touch-down only when the record's .JPG
                            // exists; returning true consumes the touch.
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                _activityLaunched = true;
                                Intent intent = new Intent(ReceiptActivity.this, ReviewActivity.class);
                                String filename = (imagelist[position]).getName();
                                filename = filename.substring(0,filename.length()-4);

                                File imgfile = new File(Util.getLocalFilename(ReceiptActivity.this, filename + ".JPG"));

                                if(imgfile.exists()) {
                                    intent.putExtra("com.dordator.expenses.jpegBitmap", filename + ".JPG");
                                    // REVIEW_CALL keeps this result apart from DROPDOWN_CALL and
                                    // POPUP_CALL, used for the popups.
                                    startActivityForResult(intent, REVIEW_CALL);
                                }
                            }
                            return true;
                        }
                    });

                    thumbnail.setImageBitmap(mPhotos.get(position));
                }

                ImageButton delbutton = (ImageButton)rowView.findViewById(R.id.delete_button);
                // Delete asks for confirmation in ReceiptClickListener, keyed by this row's
                // position.
                delbutton.setOnClickListener(new ReceiptClickListener(mContext, this, position));
                delbutton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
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

                if(imagelist != null && position < imagelist.length) {
                    EditText et_notes = (EditText) rowView.findViewById(R.id.receipt_notes);

                    if (et_notes != null) {
                        // Filled only when empty; a freshly inflated row always is.
                        if (et_notes.getText().length() == 0) {
                            et_notes.setText(data.notestring);
                        }

                        // Saves the notes when the field loses focus and records currentPosition
                        // when it gains focus.
                        et_notes.setOnFocusChangeListener(new NotesFocusChangedListener(mContext, position));

                        et_notes.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                    _listViewTouched = true;
                                    if(_enforcedSKView != null) {
                                        Util.hideSoftKeyboard(mContext, _enforcedSKView);
                                        _enforcedSKView = null;
                                    }

                                    // Without a hardware keyboard the soft keyboard is forced open
                                    // and remembered in _enforcedSKView, which the focus listeners
                                    // across the screen close again.
                                    if (!Util.isHardwareKeyboardAvailable(mContext)) {
                                        Util.enforceSoftKeyboard(mContext, view);
                                        _enforcedSKView = view;
                                    }
                                }
                                // Returning false lets the EditText handle the touch as usual.
                                return false;
                            }
                        });

                        et_notes.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView view, int i, KeyEvent keyEvent) {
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
                        // The out-of-pocket box shows only with the OutOfPocket setting on, and is
                        // checked only when the record says so.
                        if (mSharedPreferences.getBoolean("OutOfPocket", false)) {
                            cb.setVisibility(View.VISIBLE);

                            tv = (TextView) rowView.findViewById(R.id.xxreceipt_label);

                            if (tv != null) {
                                tv.setVisibility(View.VISIBLE);
                            }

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
                            cb.setVisibility(View.GONE);

                            tv = (TextView) rowView.findViewById(R.id.xxreceipt_label);

                            if (tv != null) {
                                tv.setVisibility(View.INVISIBLE);
                            }

                            View oopView = rowView.findViewById(R.id.receipt_oop);
                            if (oopView != null) {
                                oopView.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        // Rows without the checkbox point right-focus at the notes field itself.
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

                    // The label is built from the record name's characters 2-3 (year), 4-5
                    // (month), 6-7 (day), 8-9 (hour) and 10-11 (minute); month "03" picks the
                    // third of the locale's short month names.
                    if (filename.length() > 10) {
                        year = filename.substring(2, 4);
                        month = filename.substring(4, 6);
                        day = filename.substring(6, 8);
                        hour = filename.substring(8, 10);
                        minute = filename.substring(10, 12);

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

                // Applies the head of the dropdown queue: when this record's name appears anywhere
                // in UpdateFile, the first file, tag and text entries are popped and the text is
                // set on the view carrying that tag. The DropDownWatcher on that view then writes
                // the value to the XML.
                if (mSharedPreferences.contains("UpdateFile")) {
                    String filename = imagelist[position].getName();
                    filename = filename.substring(0, filename.length() - 4);
                    String fileQueue = mSharedPreferences.getString("UpdateFile", "");
                    String tagQueue = "";
                    String textQueue = "";
                    SharedPreferences.Editor mEditor = mSharedPreferences.edit();

                    if (fileQueue.indexOf(filename) != -1) {
                        // With one entry left the key is removed; otherwise the head and its ';'
                        // are cut off, e.g. "B;A" leaves "A".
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
                            TextView tv = (TextView) rowView.findViewWithTag(tagQueue);
                            if (tv != null) {
                                tv.setText(textQueue);
                            }
                        }

                        mEditor.commit();
                    }
                }

                // Popup values are popped the same way, one list per field, and shown in the row's
                // date, time, text, amount and checkbox views.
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
                            // A checkbox entry counts as checked when it contains "On" anywhere.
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

                // A stored work order is shown in the row whose name equals PopUpDropdown exactly;
                // PopUpDropdown is then removed, so no popups start for that row.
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

                    if(isDropdownActive == false) {
                        String dropdownname = mSharedPreferences.getString("PopUpDropdown", "");
                        if (dropdownname.indexOf(filename) != -1 ||
                                (imagePDFFiles != null && imagePDFFiles.length > 0)) {
                            lastv = rowView;
                            SharedPreferences.Editor mEditor = mSharedPreferences.edit();

                            // Rows without a loaded definition use "standard" to decide which
                            // popups to show.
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
                                // DropdownActivity with DROPDOWN_CALL. All other popup fields
                                // are merged into one PopUpActivity with POPUP_CALL. Their
                                // tooltips are concatenated with no separator, and forceenter is
                                // set if any of them forces entry.
                                for (CFObject obj : elems) {
                                    if (obj.popup) {
                                        if(obj.type.equals("drop-down")) {
                                            Intent popupIntent = new Intent(ReceiptActivity.this, DropdownActivity.class);
                                            popupIntent.putExtra("tag", obj.field_name);
                                            popupIntent.putExtra("type", obj.type);
                                            popupIntent.putExtra("filename", filename);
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
                                            startActivityForResult(popupIntent, DROPDOWN_CALL);
                                        }
                                        else {
                                            showPopUp = true;
                                            if (obj.tooltip != null) {
                                                tooltip += obj.tooltip;
                                            }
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
                                startActivityForResult(popupIntent, POPUP_CALL);
                            }

                            // Removes this row's name from PopUpDropdown so its popups start once;
                            // a remainder shorter than one record name, such as an empty one,
                            // removes the key.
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

        public PhotoAdapter(Context c) {
            mContext = c;
            mInflater = (LayoutInflater)mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setFileList(File[] filelist) {
            imagelist = filelist;
        }

        public long getItemId(int position) {
            return position;
        }

        public void addBitmap(Bitmap bmp) {
            mPhotos.add(bmp);
        }

        /**
         * Writes the new out-of-pocket state for this row's record through Util.writeData; write
         * errors are ignored.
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
         * On focus loss writes the notes text for this row's record; on gain records the row as
         * currentPosition for writeNote and the keyboard scroll.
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
                        try {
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
		
		/**
		 * Saves the focused notes field for currentPosition. The name is cut by the length of
		 * ".jpg", which equals that of the ".png" the list holds.
		 */
		public void writeNote()
		{
			if (mActivity!=null)
			{
				View et1=mActivity.getCurrentFocus();
				
				if (et1!=null && et1.getId()==R.id.receipt_notes)
				{
					String imageFileName=imagelist[currentPosition].getName();
					String imagePrefix=imageFileName.substring(0,imageFileName.length()-".jpg".length());					
			
					String notes=((EditText)et1).getText().toString();					
					
					try
					{
						Util.writeData(mContext,imagePrefix,notes, false, true);
					}
					catch (Exception e)
					{
					}					
				}
			}
		}

		public void clearPhotos()
        {
            mPhotos.clear();
            notifyDataSetChanged();
        }


		/**
		 * Reloads imagelist and mPhotos from disk and notifies the list, which rebuilds its
		 * visible rows through getView.
		 */
		public void refreshPhotos()
        {
            mPhotos.clear();
            loadPhotos();
            notifyDataSetChanged();
            }
		
		/**
		 * Delete handler for one row: refuses when the current activity is purchased, otherwise
		 * asks and deletes by the position captured when the row was built.
		 */
		class ReceiptClickListener implements View.OnClickListener
		{
			private int position;
			private PhotoAdapter mAdapter;
			private Context mContext;

			ReceiptClickListener(Context c, PhotoAdapter adapter, int pos)
			{
				position=pos;
				mContext=c;
				mAdapter=adapter;
			}

			@Override
			public void onClick(final View vv)
			{
				PreferenceManager.getDefaultSharedPreferences(mContext);				

				boolean activityPurchased=Util.currentActivityIsPurchased(mContext);
				
				if (activityPurchased)
				{
					AlertDialog b=new AlertDialog.Builder(mContext)
					.setTitle(R.string.dialog_already_purchased_activity_title)
					.setMessage(R.string.dialog_already_purchased_activity_remove)
					.setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface di, int w)
						{
							//do nothing
						}
					}).show();
					
					b.setCanceledOnTouchOutside(false);
					b.setCancelable(false);						
				}
				else
				{		
					
				
					AlertDialog b=new AlertDialog.Builder(mContext)
			        .setTitle(getResources().getString(R.string.delete_receipt_title))
			        .setMessage(getResources().getString(R.string.delete_receipt))
			        .setNegativeButton(getResources().getString(R.string.alert_dialog_yes), new DialogInterface.OnClickListener()
					{					
						public void onClick(DialogInterface arg0, int arg1)
						{
						    vv.getRootView().requestFocus(); 					
						    
						    // The position indexes imagelist as loaded when the row was built; the
						    // refresh afterwards reloads the list and renumbers rows.
						    PhotoAdapter.this.deleteReceipt(position);
						    PhotoAdapter.this.refreshPhotos();
						}
					})
			        .setPositiveButton(getResources().getString(R.string.alert_dialog_no), new DialogInterface.OnClickListener()
					{					
						public void onClick(DialogInterface arg0, int arg1)
						{
						}
					}).show();
					
					b.setCanceledOnTouchOutside(false);
					b.setCancelable(false);					
				}				
			
			}
		}
	}
	
	/**
	 * Steers focus when the list's selection changes: the first automatic selection of row 0 in
	 * tab mode hands focus to the tab strip, an automatic move to row 1 after focus left the list
	 * is turned back to row 0, and any other selection moves focus into the row's notes field.
	 */
	class ItemSelector implements AdapterView.OnItemSelectedListener
	{
		private int _lastSelected=-1;

		public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) 
		{
			// Applies only before any selection has been seen (_lastSelected is -1) and when the
			// selection did not come from a touch.
			if (multiActivity && pos==0 && _lastSelected==-1 && !_listViewTouched)
			{
				_lastSelected=0;
								
				tabHost.getTabWidget().requestFocus();
				
				_listViewTouched=false;
				
				return;				
			}
			else if (pos==1 && _focusListView && !_listViewTouched)
			{
				_focusListView=false;
				
				parent.setSelection(0);
				_lastSelected=0;				
				
				_listViewTouched=false;				
				return;
			}
			
			// Lets the row's children take focus so the notes field can receive it.
			parent.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);		
		
			EditText e=(EditText) v.findViewById(R.id.receipt_notes);
			if (e!=null)
			{
				if (!e.hasFocus())
					e.requestFocus();
			}
			
			_lastSelected=pos;
			_listViewTouched=false;
		}

		public void onNothingSelected(AdapterView<?> arg0) 
		{		
			// With nothing selected, the list itself takes focus before its children.
			arg0.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		}		
	}

    /**
     * Writes one new receipt, or one per picked or imported item, on a background thread and then
     * posts MSG_HANDLER_DONE_IMAGE_SAVING, including after caught errors. The branch order is:
     * pending stitch files; then, with no bitmap, a null file name (gallery descriptors), a .pdf
     * name, a path containing '/', a bare camera name, and an empty name (placeholder); a bitmap
     * source comes last.
     */
    class SavePhotoTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... args) {
            // Priority 9 is lower than the default of 0, so saving yields to the UI thread.
            android.os.Process.setThreadPriority(9);
            // Snapshots the shared inputs; later branches still write some fields back, such as
            // imageFds, imageFd, imageStitchFiles and imagePDFFiles.
            String imgFileName = imageFileName;
            String copy = copyScan;
            ParcelFileDescriptor imgFd = imageFd;
            ParcelFileDescriptor [] imgFds = imageFds;
            Bitmap imgBmp = imageBmp;
            int i;
            int j;
            String [] stitchFiles = imageStitchFiles;
            String msg = "";

            // Calls with four args pass path, width, height and copy flag; only args[0] and
            // args[3] are used, while width and height still come from the fields.
            if (args.length > 3)
            {
                if (args[0] != null)
                {
                    imgFileName = args[0];
                    copy = args[3];
                }
            }

            try
            {
                backgroundSaving = true;
                backgroundSavingCount += 1;

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // New receipts are out of pocket unless the OutOfPocket setting is on with its
                // default off; e.g. OutOfPocket on and OutOfPocketDefaultOn off gives false.
                boolean out_of_pocket = true;

                if (prefs.getBoolean("OutOfPocket", false) == true)
                {
                    if (prefs.getBoolean("OutOfPocketDefaultOn", false) == false)
                        out_of_pocket = false;
                    else
                        out_of_pocket = true;
                }

                if (stitchFiles != null)
                {
                    if (stitchFiles.length > 0)
                    {
                        String [] fileName = stitchFiles[0].split("/");
                        SharedPreferences.Editor editor;

                        // The first page names the stitched receipt and is recorded as
                        // multipagethumb; the other pages' .JP0 temp files are deleted.
                        Bitmap bmp = Util.stitchImage(getApplicationContext(), stitchFiles);

                        for (j = 0; j < stitchFiles.length; j++)
                        {
                            String [] s = stitchFiles[j].split("/");
                            if (j > 0)
                            {
                                File tmpImage = new File(Util.getLocalFilename(getApplicationContext(), s[0]) + ".JP0");
                                tmpImage.delete();
                            }
                            else
                            {
                                editor = prefs.edit();
                                editor.putString("multipagethumb", s[0]);
                                editor.commit();
                            }

                        }

                        if (fileName.length > 0)
                            Util.writeCameraJPEGFromBmp(getApplicationContext(), fileName[0], bmp);

                        imageStitchFiles = null;

                        // Restores the continuous shooting that manualReceiptScanMultipageReceipt
                        // suspended.
                        if (prefs.getBoolean("continuous_photos_restore", false) == true)
                        {
                           editor = prefs.edit();
                           editor.remove("continuous_photos_restore");
                           editor.putBoolean("continuous_photos", true);
                           editor.commit();
                        }
                    }
                }
                else if (imgBmp == null)
                {
                    if (imgFileName == null)
                    {
                        if (imgFds != null)
                        {
                            // Each picked image gets its own record name from
                            // Util.getCurrentDateOffset(i), and popup fields are set up for it
                            // unless a multipage scan is in progress.
                            for (i = 0; i < imgFds.length; i++)
                            {
                                String fileName = String.format("%s", Util.getCurrentDateOffset(i));
                                if (hasCustomFields == true)
                                    Util.writeXML(getApplicationContext(), fileName, null);
                                Util.writeData(getApplicationContext(), fileName, "", out_of_pocket, false);

                                Util.writeCameraJPEGFromFD(getApplicationContext(), fileName, imageWidth, imageHeight, imgFds[i].getFileDescriptor(), imgFds[i].getStatSize());
                                // Each descriptor is closed once copied; the array field is
                                // cleared after the loop.
                                imgFds[i].close();
                                if (prefs.getBoolean("multipage", false) == false)
                                    Util.addPopupCF(getApplicationContext(), fileName);
                            }

                            imageFds = null;
                        }
                        else
                        {
                            final String fileName = String.format("%s", Util.getCurrentDate());

                            if (hasCustomFields == true)
                                Util.writeXML(getApplicationContext(), fileName, null);
                            Util.writeData(getApplicationContext(), fileName, "", out_of_pocket, false);
                            Util.writeCameraJPEGFromFD(getApplicationContext(), fileName, imageWidth, imageHeight, imgFd.getFileDescriptor(), imgFd.getStatSize());
                            imgFd.close();
                            imageFd = null;
                            Util.addPopupCF(getApplicationContext(), fileName);
                        }
                    }
                    else
                    {
                        boolean isPDF = false;

                        // The extension test is case-insensitive, so ".PDF" counts too.
                        if (imgFileName.toLowerCase().endsWith(".pdf") == true) {
                            isPDF = true;
                        }

                        if (isPDF)
                        {
                            if (imagePDFFiles == null) {
                                imagePDFFiles = new String[1];
                                imagePDFFiles[0] = imgFileName;
                            }
                            // A fresh list replaces the old one; the DROPDOWN_CALL writer copies
                            // the list before its worker starts.
                            if (hasCustomFields == true)
                                importPDFXMLFilesToWrite = new ArrayList<>();
                            try {
                                for (i = 0; i < imagePDFFiles.length; i++) {
                                    imgFileName = imagePDFFiles[i];
                                    final String fileName = String.format("%s", Util.getCurrentDateOffset(i));
                                    // Only the first document gets popup setup, on the UI thread,
                                    // followed by a redraw that can start the popups.
                                    if (hasCustomFields == true && i == 0)
                                        runOnUiThread(() -> {
                                            Util.addPopupCF(ReceiptActivity.this, fileName);
                                            mAdapter.notifyDataSetChanged();
                                        });
                                    ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(imgFileName), ParcelFileDescriptor.MODE_READ_ONLY);
                                    PdfRenderer renderer = null;
                                    try {
                                        renderer = new PdfRenderer(fd);
                                    } catch (IOException | IllegalStateException e){
                                        if (e.getMessage() != null) {
                                            String message = e.getMessage().toLowerCase();
                                            if (message.contains("encrypted") || message.contains("password") || message.contains("cannot parse")) {
                                                final String imgFileNameForLambda = imgFileName;
                                                // An encrypted, password-protected or unparsable PDF
                                                // shows its own dialog and returns at once. That
                                                // return skips MSG_HANDLER_DONE_IMAGE_SAVING; the
                                                // finally blocks still count the latch down, clear
                                                // imagePDFFiles and reset the saving state.
                                                runOnUiThread(() ->
                                                        new AlertDialog.Builder(ReceiptActivity.this)
                                                                .setTitle(R.string.importpdf_encrypted_pdf_title)
                                                                .setMessage(R.string.importpdf_import_error_message)
                                                                .setNeutralButton(android.R.string.ok, null)
                                                                .show()
                                                );
                                                Log.e("PDF", "Encrypted PDF detected: " + imgFileNameForLambda, e);
                                                fd.close();
                                                return null;
                                            }
                                        }
                                        throw e;
                                    }

                                    boolean multiImportPDF = false;
                                    String[] tempFileNames = null;
                                    // At most 10 pages per document are rendered; a 14-page PDF
                                    // contributes pages 0 to 9.
                                    int pageCount = Math.min(renderer.getPageCount(),10);
                                    if (pageCount > 1) {
                                        multiImportPDF = true;
                                    }
                                    tempFileNames = new String[pageCount];
                                    for (int j2 =  0; j2 < pageCount; j2++) {
                                        String key = "";
                                        PdfRenderer.Page page = renderer.openPage(j2);
                                        float aspectRatio = (float)page.getHeight() / (float)page.getWidth();
                                        Bitmap bmp = Bitmap.createBitmap(((int) THUMBNAIL_WIDTH_PDF),Math.round(THUMBNAIL_WIDTH_PDF*aspectRatio),Bitmap.Config.ARGB_8888);
                                        // Pages are drawn onto a white background.
                                        new Canvas(bmp).drawColor(Color.WHITE);
                                        page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                                        // A single-page document is written straight under the
                                        // record name. A multi-page one writes each page as name_k
                                        // for stitching, e.g. name_0 to name_2, and then stitches
                                        // them into one image under the record name.
                                        if (multiImportPDF)
                                            key = "_" + j2;
                                        tempFileNames[j2] = fileName + key;
                                        if (pageCount == 1) {
                                            Util.writeData(getApplicationContext(), tempFileNames[j2], "", out_of_pocket, false);
                                            Util.writeCameraJPEGFromBmp(getApplicationContext(), tempFileNames[j2], bmp);
                                        }
                                        else
                                        {
                                            Util.writeCameraJPEGFromBmpForStiching(getApplicationContext(), tempFileNames[j2], bmp);
                                        }
                                        page.close();
                                    }
                                    renderer.close();
                                    fd.close();
                                    if (multiImportPDF) {
                                        Bitmap bmp = Util.stitchImage(getApplicationContext(), tempFileNames);
                                        Util.writeCameraJPEGFromBmp(getApplicationContext(), fileName, bmp);
                                        Util.writeData(getApplicationContext(), fileName, "", out_of_pocket, false);
                                    }
                                    if (hasCustomFields == true)
                                        importPDFXMLFilesToWrite.add(fileName);
                                }
                            } catch (Exception pdfException) {
                                runOnUiThread(() ->
                                        new AlertDialog.Builder(ReceiptActivity.this)
                                                .setTitle(R.string.importpdf_import_error_title)
                                                .setMessage(R.string.importpdf_import_error_message)
                                                .setNeutralButton(android.R.string.ok, null)
                                                .show()
                                );
                                Util.writeLog("PDF import failed: " + pdfException.getMessage());
                            } finally {
                                // The latch is counted down once, after every PDF has been
                                // processed or one has failed, so importPDFXMLFilesToWrite holds
                                // the imported ones when a waiter is released.
                                if (hasCustomFields == true)
                                    importPDFCFWriteSemaphore.countDown();

                                imagePDFFiles = null;
                            }
                        }

                        else
                        {
                            // A path means an image file picked elsewhere; a bare name is a camera
                            // capture whose data sits in its .JP0 file.
                            if (imgFileName.contains("/"))
                            {
                                final String fileName = String.format("%s", Util.getCurrentDate());

                                if (hasCustomFields == true)
                                    Util.writeXML(getApplicationContext(), fileName, null);
                                Util.writeData(getApplicationContext(), fileName, "", out_of_pocket, false);
                                Util.writeCameraJPEGFromFile(getApplicationContext(), fileName, imageWidth, imageHeight, imgFileName);
                            }
                            else
                            {
                                if (imgFileName.length() > 0)
                                {
                                    // During a multipage scan the page is not saved as a receipt:
                                    // its "name/exif/Y" or "name/exif/N" entry is appended to
                                    // multipagefiles and, for a CopyScan, a rendered PNG is
                                    // produced; the .JP0 stays for stitching.
                                    if (prefs.getBoolean("multipage", false) == true)
                                    {
                                        String tmpFile = Util.getLocalFilename(ReceiptActivity.this, imgFileName);
                                        int exifTag = 0;
                                        try
                                        {
                                            ExifInterface oldexif = new ExifInterface(tmpFile + ".JP0");
                                            exifTag = oldexif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                                        }
                                        catch (Exception e)
                                        {
                                        }

                                        String pages = prefs.getString("multipagefiles", "");
                                        SharedPreferences.Editor editor = prefs.edit();
                                        if (pages.length() > 0)
                                        {
                                            pages += ";";
                                        }
                                        if (copy.compareTo("YES") == 0)
                                            pages += imgFileName + "/" + exifTag + "/Y";
                                        else
                                            pages += imgFileName + "/" + exifTag + "/N";
                                        editor.putString("multipagefiles", pages);
                                        editor.commit();
                                        if (copy.compareTo("YES") == 0)
                                        {
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 1;
                                            options.inPurgeable = true;
                                            options.inInputShareable = true;
                                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                                            Bitmap origBmp = BitmapFactory.decodeFile(tmpFile + ".JP0");
                                            int iw = origBmp.getWidth();
                                            int ih = origBmp.getHeight();

                                            // The copy rendering goes through offscreen GL
                                            // buffers; the native buffer is freed and the pixel
                                            // buffer cleaned up after the PNG is written.
                                            GLPixelBuffer pixbuf = new GLPixelBuffer(iw, ih);
                                            GLRenderer renderer = new GLRenderer(getApplicationContext());
                                            renderer.setInputBitmap(origBmp);
                                            pixbuf.setRenderer(renderer);
                                            WeakReference<ByteBuffer> nativeLongBuffer = new WeakReference<ByteBuffer>(pixbuf.getBitmap());

                                            String photoFileName = Util.getLocalFilename(getApplicationContext(), imgFileName) + ".PNG";
                                            ByteBuffer nativeBuffer = nativeLongBuffer.get();
                                            renderer.writePNG(nativeBuffer, iw, ih, photoFileName);
                                            Util.freeNativeBuffer(nativeBuffer);
                                            pixbuf.cleanup();
                                        }
                                    }
                                    else
                                    {
                                        String tmpFile = Util.getLocalFilename(ReceiptActivity.this, imgFileName);
                                        Util.writeLog("CameraActivity: image activity: write jpeg " + tmpFile +"\n");

                                        // Otherwise the .JP0 is read whole into imageData, its
                                        // EXIF orientation noted, and the temp file deleted before
                                        // the JPEG is written.
                                        RandomAccessFile raf = new RandomAccessFile(tmpFile + ".JP0", "r");
                                        int numbytes = (int) raf.length();
                                        imageData = new byte[numbytes];
                                        raf.readFully(imageData);
                                        raf.close();

                                        int exifTag = 0;
                                        try
                                        {
                                            exifTag = new ExifInterface(tmpFile + ".JP0").getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                                        }
                                        catch (Exception e)
                                        {
                                        }

                                        // On one device model the orientation is turned by 180
                                        // degrees: normal or undefined becomes 180, 90 becomes
                                        // 270, 180 becomes normal and 270 becomes 90.
                                        if (Build.MODEL.indexOf("Nexus 5X") != -1)
                                        {
                                            if (exifTag == ExifInterface.ORIENTATION_NORMAL || exifTag == ExifInterface.ORIENTATION_UNDEFINED)
                                              exifTag = ExifInterface.ORIENTATION_ROTATE_180;
                                            else
                                            if (exifTag == ExifInterface.ORIENTATION_ROTATE_90)
                                                exifTag = ExifInterface.ORIENTATION_ROTATE_270;
                                            else
                                            if (exifTag == ExifInterface.ORIENTATION_ROTATE_180)
                                                exifTag = ExifInterface.ORIENTATION_NORMAL;
                                            else
                                            if (exifTag == ExifInterface.ORIENTATION_ROTATE_270)
                                                exifTag = ExifInterface.ORIENTATION_ROTATE_90;
                                        }

                                        File mFile = new File(tmpFile + ".JP0");
                                        mFile.delete();

                                        Util.writeLog("SavePhotoTask: image activity: write jpeg: " + imgFileName + " " + imageWidth+" "+imageHeight + "\n");
                                        if (copy.compareTo("YES") == 0)
                                            Util.writeCameraJPEGRender(getApplicationContext(), imgFileName, imageWidth, imageHeight, imageData, exifTag);
                                        else
                                            Util.writeCameraJPEG(getApplicationContext(), imgFileName, imageWidth, imageHeight, imageData, exifTag);

                                    }
                                }
                                else
                                {
                                    // An empty name creates a placeholder receipt: the bundled
                                    // noreceipt image is copied byte by byte as the .JPG, and a
                                    // thumbnail sized for the screen as the .png.
                                    InputStream ins = getResources().openRawResource(R.drawable.noreceipt);
                                    ByteArrayOutputStream out = new ByteArrayOutputStream();

                                    int size = ins.read();

                                    while (size > -1)
                                    {
                                        out.write(size);
                                        size = ins.read();
                                    }
                                    out.flush();
                                    byte[] myByteArray = out.toByteArray();

                                    final String fileName = String.format("%s", Util.getCurrentDate());
                                    String tmpFile = Util.getLocalFilename(ReceiptActivity.this, fileName);

                                    Util.writeData(getApplicationContext(), fileName, "", out_of_pocket, false);
                                    if (hasCustomFields == true)
                                         Util.writeXML(getApplicationContext(), fileName, null);

                                    // pick the placeholder thumbnail that fits the screen density
                                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                                    // Picks the thumbnail from 133 px scaled by density/2.625,
                                    // with bounds at 60, 75 and 100: density 1 gives 50 px and the
                                    // small image, 1.5 gives 76 px and the large one, 3 gives 152
                                    // px and the extra-large one.
                                    float densityRatio = 2.625f / metrics.density;
                                    float pxHeight = (133f / densityRatio);
                                    int pixels = (int) pxHeight;
                                    InputStream input;

                                    if (pixels <= 60)
                                    {
                                        input = getResources().openRawResource(R.drawable.noreceiptthumb_s);
                                    }
                                    else
                                    if (pixels <= 75)
                                    {
                                        input = getResources().openRawResource(R.drawable.noreceiptthumb_m);
                                    }
                                    else
                                    if (pixels <= 100)
                                    {
                                        input = getResources().openRawResource(R.drawable.noreceiptthumb_l);
                                    }
                                    else
                                    {
                                        input = getResources().openRawResource(R.drawable.noreceiptthumb_xl);
                                    }

                                    // The .DAT written above is what makes loadPhotos accept this
                                    // .png.
                                    OutputStream output = new FileOutputStream(tmpFile + ".png");

                                    byte[] buffer = new byte[1024];
                                    int len1 = 0;

                                    while ((len1 = input.read(buffer)) != -1) {
                                        output.write(buffer, 0, len1);
                                    }

                                    // Close the streams.
                                    output.close();
                                    input.close();

                                    Util.writeLog("CameraActivity: image activity: write jpeg " + tmpFile +"\n");

                                    FileOutputStream fos = new FileOutputStream(tmpFile + ".JPG");
                                    fos.write(myByteArray);
                                    fos.close();

                                    Util.addPopupCF(getApplicationContext(), fileName);
                                }
                            }
                        }
                    }
                }
                else
                {
                    final String fileName = String.format("%s", Util.getCurrentDate());

                    Util.writeData(getApplicationContext(), fileName, "", out_of_pocket, false);
                    if (hasCustomFields == true)
                        Util.writeXML(getApplicationContext(), fileName, null);
                    Util.writeCameraJPEGFromBmp(getApplicationContext(), fileName, imgBmp);
                    imageBmp = null;
                    Util.addPopupCF(getApplicationContext(), fileName);
                }
            }
            catch (final IOException ex)
            {
                // On failure the .DAT, .JPG and .png named after imgFileName are deleted. A
                // missing file gets a re-authentication hint, a full disk a free-space hint and
                // anything else the exception text; the message is only logged.
                String tmpFile = Util.getLocalFilename(ReceiptActivity.this, imgFileName);
                File dat = new File(tmpFile + ".DAT");
                dat.delete();
                File jpg = new File(tmpFile + ".JPG");
                jpg.delete();
                File png = new File(tmpFile + ".png");
                png.delete();
                if (ex instanceof FileNotFoundException)
                {
                    msg = "Please go to settings, authenticate again and re-try.";
                }
                else
                if (ex.getMessage() != null && ex.getMessage().compareTo("No space left on device") == 0)
                        msg = "Error writing image data. Please free up some space and try again.";
                else
                {
                    msg = "Error: " + ex.getMessage();
                }
            }
            catch (final Exception ex)
            {
                String tmpFile = Util.getLocalFilename(ReceiptActivity.this, imgFileName);
                File dat = new File(tmpFile + ".DAT");
                dat.delete();
                File jpg = new File(tmpFile + ".JPG");
                jpg.delete();
                File png = new File(tmpFile + ".png");
                png.delete();

                msg = ex.toString();
            }
            finally
            {
                // Runs before the done message is posted, so handleMessageCode sees saving as over
                // when it replays deferred work.
                backgroundSaving = false;
                backgroundSavingCount -= 1;
            }

            if (msg.length() > 0)
                Util.writeLog(msg);

            // Posted from the worker thread and handled on the UI thread, where it refreshes the
            // list, ends the overlay and replays any deferred request.
            handler.sendEmptyMessage(MSG_HANDLER_DONE_IMAGE_SAVING);
            return null;
        }
    }

}
