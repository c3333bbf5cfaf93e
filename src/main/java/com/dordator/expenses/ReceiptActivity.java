package com.dordator.expenses;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class ReceiptActivity extends FragmentActivity implements Runnable {
	
	private static final int MAX_ACTIVITIES = 5;
	
	/**
	 * ISO-8859-1 maps each byte to exactly one char (0-255), so bytes and strings convert both
	 * ways without loss.
	 */
	final static Charset ISO_CHARSET = Charset.forName("ISO-8859-1");
	/**
	 * Request codes must stay distinct from each other, including SELECT_PICTURE, CAMERA_CALL,
	 * POPUP_CALL and IMPORT_PDF, so each result is routed to one caller.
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
	
	private final static int SELECT_PICTURE = 1;
	private final static int CAMERA_CALL = 5;
	private final static int IMPORT_PDF = 1235;
	
	/**
	 * Handler codes (0-7, 15) and upload codes (8-14) all arrive as msg.what in handleMessageCode,
	 * so every value must stay unique.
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
	
	private final static int MSG_UPLOAD_AUTH_FAILED = 9;
	private final static int MSG_UPLOAD_FINISHED = 8;
	private final static int MSG_UPLOAD_IO_FAILED = 11;
	private final static int MSG_UPLOAD_UPLOAD_FAILED = 10;
	private final static int MSG_UPLOAD_TRIAL_EXPIRED = 12;
	private final static int MSG_UPLOAD_INDIVIDUAL_EXPIRED = 13;
	private final static int MSG_UPLOAD_IN_PROGRESS = 14;
	
	/**
	 * Dialog ids are passed to showDialog and must not collide.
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
	
	
	private final static int SUBMIT_PAYMENT = 0;
	private final static int SUBMIT_UPLOAD = 1;
	
	private static final int RESULT_CLOSE_ALL = 50;
	
	private final int MAX_PDF_PAGES = 10;
	
	private static final int POPUP_CALL = 15;

	private static final int BACKGROUND_EMPTY = 0;
	private static final int BACKGROUND_SUBMIT = 1;
	private static final int BACKGROUND_ADD_RECEIPT = 2;
	
	int backgroundFunction = BACKGROUND_EMPTY;
	
	PhotoAdapter mAdapter;
	
	Thread submitThread = null;
	
	String dialogMessage;
	int submitState;
	
	ProgressDialog progressDialog;
	
	private static int EXTRA_SPACE = 7;
	
	// This is needed for the case when the keyboard is enforced
	View _enforcedSKView = null;
	
	TextView coverScreen;

	private Context mContext;
	
	boolean multiActivity = false;
	boolean multipageOngoing;
	
	boolean exitPressed;
	
	boolean _activityLaunched = false;
	
	boolean hasCustomFields = false;
	
	ParcelFileDescriptor[] imageFds;
	String[] imageStitchFiles;
	String[] imagePDFFiles;
	byte[] imageData;
	int imageWidth;
	int imageHeight;
	
	String imageFileName = "";
	ParcelFileDescriptor imageFd = null;
	Bitmap imageBmp = null;
	String copyScan;
	
	/**
	 * A CountDownLatch cannot be reset; once counted down, a new latch is needed for another wait.
	 */
	CountDownLatch importPDFCFWriteSemaphore = new CountDownLatch(1);
	
	int imageSize = 0;
	
	ListView2 lv = null;
	View lastv = null;
	
	TabHost tabHost = null;
	
	boolean backgroundSaving;
	boolean initLayout = false;
	boolean _focusListView = true;
	boolean _listViewTouched = false;
	
	EditTextIME notesView = null;
	
	View textEntryView;
	Dialog popup;
	
	List<String> importPDFXMLFilesToWrite = new ArrayList<String>();
	
	int backgroundSavingCount;
	
	boolean activityIsActive = false;
	boolean activityHasFocus = false;
	
	/**
	 * Static, so the flag is shared by every instance of this activity.
	 */
	private static boolean isDropdownActive = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Disable orientation changes, except on tablets
		if(Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		super.onCreate(savedInstanceState);
		// Tablets may rotate freely; phones not already in portrait are forced to portrait.
		if(getResources().getBoolean(R.bool.isTablet))
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		else {
			
			Configuration conf = this.getResources().getConfiguration();
			
			if(conf.orientation != Configuration.ORIENTATION_PORTRAIT) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		// requestWindowFeature must run before any content view is set, so it has to stay ahead of
		// initLayout().
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		checkLocationPermission();
		fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
		this.getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int compar = Math.max(display.getHeight(), display.getWidth());
		// This runs on every onCreate, and EXTRA_SPACE is static, so all instances share whichever
		// value was set last. Example: an 800x480 normal-size screen gets 6, while a 1280x800
		// screen or any large/xlarge layout gets 14.
		if(compar <= 960 && (this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_LARGE && (this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE)
			EXTRA_SPACE = 6;
		else
			EXTRA_SPACE = 14;

		Util.interpretSku(getApplicationContext());			
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// When the key is absent, hasCustomFields keeps its false default.
		if(settings.contains("hasCustomFields"))
			hasCustomFields = settings.getBoolean("hasCustomFields", false);
		
		if(hasCustomFields)
			Util.parseCustomFieldUIDef(this, "");
		else {
			// Clean up all the custom fields
			SharedPreferences.Editor editor = settings.edit();
			Map<String,?> allKeys = settings.getAll(); 
			Set<String> cfKeys = allKeys.keySet();
			// Every preference whose key starts with "cf#" is removed when custom fields are off.
			for(String key : cfKeys)
				if(key.substring(0, 3).equals("cf#"))
					editor.remove(key);
			// commit() writes synchronously, so the removals are on disk before the layout is
			// built.
			editor.commit();
		}
		
		// This is read once here; submitReport re-reads MultiActivity itself.
		multiActivity = settings.getBoolean("MultiActivity", false);
		// Generate a data structure to hold our photo data
		mAdapter = new PhotoAdapter(this, this);
		// initLayout() must come first because initListview() looks up R.id.receipt_list in the
		// layout it sets.
		initLayout();
		initListview();
		
		
		// Show a tip for the first time
		boolean shownIntroTip = settings.getBoolean("ShownIntroTip", false);
		// ShownIntroTip is written only by the OK button. Dismissing the tip any other way shows
		// it again on the next onCreate.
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
		
			// The message and title views exist only once the dialog is shown, so they are centred
			// after show().
			Dialog tmpDialog = builder.show();
			((TextView)tmpDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
			// The "alertTitle" id is looked up by name and may not exist on a given platform
			// build, hence the null check.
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
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Util.reloadBanner(this, "title_screen");
	}
	
	// Initialize the listview
	public void initListview() {
		lv = (ListView2) findViewById(R.id.receipt_list);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setItemsCanFocus(true);
		// ARGB colour: alpha 200 of 255 over mid grey.
		lv.setDivider(new ColorDrawable(0xC8C8C8C8));
		lv.setDividerHeight(1);
		// A transparent cache hint keeps the list from drawing a solid colour behind rows while
		// scrolling.
		lv.setCacheColorHint(Color.TRANSPARENT);
		lv.setOnSoftkeyboard(new OnSoftkeyboardListener() {
			@Override
			public void onSoftkeyboard(ListView2 lv) {
				// When the soft keyboard appears, the adapter's current row is reselected so it
				// stays in view.
				lv.setSelection(mAdapter.getCurrentPosition());
			}
		});
		lv.setEmptyView(findViewById(R.id.empty));
		lv.setAdapter(mAdapter);
		lv.setOnItemSelectedListener(new ItemSelector());
 	}

	private Location mLastLocation;
    private GoogleApiClient mGoogleApiClient = null;
	
	private boolean isEmailValid(CharSequence email) {
	    return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
	
    public void submitReport(boolean firstTime) {

    	// Submitting is silently ignored while a multi-page capture is in progress.
    	if(this.multipageOngoing == true)
    		return;

    	// While images are still being saved, the submit is not run. It is recorded in
    	// backgroundFunction and the wait dialog is shown instead.
    	if(backgroundSaving) {
    		showDialog(DIALOG_WAIT_SAVING);
    		backgroundFunction = BACKGROUND_SUBMIT;
    		return;
    	}
    	
    	if(_enforcedSKView != null) {
    		Util.hideSoftKeyboard(this, _enforcedSKView);
    		_enforcedSKView = null;
    	}
    	
		SharedPreferences settings;
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		
		Util.writeLog("+++++ submitReport()" + "\n");
		
		// Photos are refreshed before counting so the empty check below sees current data.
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
	    	// With MultiActivity on and a purchase already made, submitting is blocked unless the
	    	// current activity is the purchased one.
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
			builder.setPositiveButton(R.string.alert_dialog_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
			// Button roles are reversed: the positive slot is labelled Cancel and does nothing,
			// while the negative slot is labelled OK and saves the email.
			builder.setNegativeButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							SharedPreferences.Editor editor;
							SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				   			editor = settings.edit();
				   			
								EditText emailEditText = (EditText) textEntryView.findViewById(R.id.email_edit);
								String email = emailEditText.getText().toString().trim();
								emailEditText.setText("");
								// The email is stored trimmed and lower-cased, and
								// authenticateSettings is set before SettingsActivity opens.
								editor.putString("email", email.toLowerCase());
								editor.putBoolean("authenticateSettings", true);
								editor.commit();
				   			
							_activityLaunched = true;
							Intent intent = new Intent(ReceiptActivity.this, SettingsActivity.class);
							startActivityForResult(intent, SETTINGS_CALL);
						}
					});
			
			Dialog _dialog = builder.create();
			EditText emailEditText = (EditText) textEntryView.findViewById(R.id.email_edit);
			
			final Dialog xdialog = _dialog;
            emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    // Display keyboard
                	EditText editText = ((EditText)v);
                	// Every focus change clears the field, whether it gains or loses focus.
                	editText.setText("");
                    if (hasFocus) {
                    	if(Util.isHardwareKeyboardAvailable(getApplicationContext()) == false)
                    		xdialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });
			
			xdialog.setCanceledOnTouchOutside(false);
			xdialog.setCancelable(false);
			xdialog.show();
			
			((TextView)xdialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
			TextView tv = (TextView) xdialog.findViewById(this.getResources().getIdentifier("alertTitle", "id", "android"));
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
		
			// Rotation is locked ahead of every path below that can start submitThread.
			Util.mLockScreenRotation(this);
			
			if(Util.alreadyPurchased(this.getApplicationContext())) {
				// submitState is set before the thread starts so the thread reads the chosen mode;
				// the same order holds in both payment paths.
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
	        
			// Text is chosen by account type. For corporate accounts MonthlyReporting wins over
			// the "30-Day Trial" name check. Unknown types keep the default text.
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
			
			// On the first call the confirmation dialog is skipped and payment starts at once.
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
	 * A Handler built with no Looper binds to the thread that creates the activity, the UI thread,
	 * so handleMessageCode always runs there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			handleMessageCode(msg.what);
		}
	};
	
	private LocationCallback locationCallback;
	private FusedLocationProviderClient fusedLocationClient;

}
