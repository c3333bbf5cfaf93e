/*
 * Runs the app's settings screen: a preference list for the account email, a forwarding email, the
 * home currency and the export format, plus the sign-in flow behind the email field. Entering an
 * email shows a progress dialog and starts push registration; onComplete or onReceiveResult then
 * passes a registration token to launchAuthentication. That method runs run() on a worker thread,
 * which calls Util.startAuthentication and posts the integer result to handler. The handler runs
 * on the main thread, writes the outcome into the default SharedPreferences, refreshes the titles
 * through updateScreen and picks a dialog id, and onCreateDialog builds that dialog from the same
 * preferences. Browser, purchase and movie activities are started for results, and
 * onActivityResult chains each result onward.
 */
package com.dordator.expenses;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Locale;

/**
 * Implements Runnable so the same instance is the body of every authentication thread. The two
 * callback interfaces let a token from either source end in launchAuthentication.
 */
public class SettingsActivity extends PreferenceActivity 
		implements Runnable, GCMResultReceiver.Receiver, OnCompleteListener<String> {
	/**
	 * Email being authenticated. The email change listener writes it trimmed; run() reads it on
	 * the worker thread, and the handler reads it when it stores the address. The email2 listener
	 * also assigns it, untrimmed, so a later attempt uses whichever listener ran last.
	 */
	String newEMail;
	/**
	 * Static handle to the most recently created instance. It is assigned in onCreate and not
	 * cleared anywhere in this class.
	 */
	public static SettingsActivity _ref;
	/**
	 * Customization wizard dialog. launchCustomizationWizard replaces it on each call, and
	 * customizationWizardSelected dismisses it before the choice is processed.
	 */
	Dialog popup;
	final int AGREEMENT_CALL = 99;
	/**
	 * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog. The
	 * dialog for each id is built once and reused until removeDialog discards it.
	 */
	final int DIALOG_AUTH_CODE = 1;
	final int DIALOG_CORP_ACCOUNT = 2;
	final int DIALOG_AUTH_DONE = 3;
	final int DIALOG_AUTH_CODE_MASK = 4;
	final int DIALOG_NETWORK_ERROR = 5;
	final int DIALOG_AUTH_PROGRESS = 6;
	final int DIALOG_AUTH_ERROR = 7;
	final int DIALOG_TRIAL = 8;
	final int DIALOG_RECOMMEND = 9;
	final int DIALOG_UPGRADE = 10;
	final int DIALOG_CUSTWIZARDNOEMAIL = 11;
	final int DIALOG_AUTH_INVALID = 12;
	/**
	 * Selects which switch the handler uses. START follows launchAuthentication; REPEAT follows
	 * the user submitting a key from DIALOG_AUTH_CODE_MASK.
	 */
	final int AUTH_STATE_START = 0;
	final int AUTH_STATE_REPEAT = 1;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. AUTHENTICATE_API_CALL
	 * has the value 1, as do DIALOG_AUTH_CODE and AUTH_STATE_REPEAT. These do not clash, because
	 * each set is compared only within its own callback.
	 */
	final int AUTHENTICATE_API_CALL = 1;
	final int PURCHASE_CALL = 10;
	final int CONSUME_CALL = 11;
	final int MOVIE_CALL = 9999;
	final int RESULT_CLOSE_ALL = 50;
	boolean _backKeyPressed = false;
	/**
	 * Latest worker thread. A new Thread is made for each attempt, because a Thread object can be
	 * started only once.
	 */
	Thread authThread = null;
	/**
	 * Dialog last passed through onPrepareDialog, normally the progress dialog, so the handler can
	 * dismiss it when the result arrives.
	 */
	DialogInterface authDialog = null;
	int authState = AUTH_STATE_START;
	String _corporateaccountname = "";
	/**
	 * Sku written back whenever an account link is cleared. updateScreen tests its first three
	 * characters, PRO, when choosing the header and the format preference.
	 */
	final static String DEFAULT_SKU = "PRO0000";
	String newRegId;
	
	/**
	 * Default SharedPreferences, reassigned by several methods. launchCustomizationWizard reads it
	 * without reloading, so it relies on onCreate or updateScreen having set it first.
	 */
	SharedPreferences sp;
	/**
	 * True once the explanatory authentication-code dialog has been shown; after that,
	 * DIALOG_AUTH_CODE builds show the error text instead. The email change listener resets it to
	 * false.
	 */
	boolean _enteredAuthCodeOnce = false;
	/**
	 * Static flag raised when a non-empty email is entered and lowered at the start of
	 * launchAuthentication.
	 */
	public static boolean continueAuthentication = false;
	/**
	 * Allows one automatic retry per attempt. While it is false, the handler's default branch
	 * restarts the thread and then sets it.
	 */
	boolean authTriedAgain = false;
	
	// Handles the result code returned by the authentication thread
	private Handler handler = new Handler() {
        // The Handler is bound to the looper of the thread that built the activity, so this runs
        // on the main thread and may show dialogs and call updateScreen. msg.what is the integer
        // that run() received from Util.startAuthentication.
        public void handleMessage(Message msg) {
			// Closes the progress dialog first so the result dialog is not stacked over it.
			// Clearing authDialog makes a second message skip this step.
			if ( (authThread != null) && (authDialog != null) ) {
				authDialog.dismiss();
				authDialog = null;
			}
    		// Preferences are reloaded for each message, and one Editor collects all writes in the
    		// chosen branch before a single commit.
    		sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    		SharedPreferences.Editor editor = sp.edit();
			// START handles codes 0, 1, 2, 3, 5 and 7; REPEAT handles 0, 2 and 3. Codes 1, 5 and 7
			// after a submitted key therefore fall into REPEAT's retry branch.
			if (authState == AUTH_STATE_START) {
	           	switch (msg.what) {
	           	// The address is stored only here, after success, because the change listener
	           	// returned false and so the framework did not save it.
	           	case 0:
	           		editor.putString("email", newEMail.trim());
	           		editor.commit();
	           		updateScreen();
	           		showDialog(DIALOG_AUTH_DONE);
	           		break;
	           					
	           	// Resets the sku, blanks the corporate name and drops the email, then offers
	           	// DIALOG_CORP_ACCOUNT.
	           	case 1:
	           		editor.putString("sku",DEFAULT_SKU);
					editor.putString("corporateaccountname", "");
					if (sp.contains("email")) {
						editor.putString("email", "");
	    				editor.remove("email");
					}
	           		editor.commit();
	           		updateScreen();
	           		showDialog(DIALOG_CORP_ACCOUNT);
	           		break;
	           		
	           	// Asks for an authentication key. The key entry dialog ends by restarting the
	           	// thread in REPEAT state.
	           	case 2:
	           		showDialog(DIALOG_AUTH_CODE);
	            	break;
	            	
	           	// A stored email is unlinked, with sku and corporate name reset, before the
	           	// network error is shown. The titles are not refreshed here; onResume or the next
	           	// updateScreen call does that.
	           	case 3:
	    			if ( sp.contains("email")) {
			    		editor.putString("sku",DEFAULT_SKU);
						editor.putString("corporateaccountname", "");
		            	editor.remove("email");
			    		editor.commit();
	    			}
	           		showDialog(DIALOG_NETWORK_ERROR);
	           		break;
	           		
	           	// Stores the address with sku TRIAL and shows DIALOG_TRIAL, whose text depends on
	           	// the stored trials count.
	           	case 5:
	           		editor.putString("sku","TRIAL");
	           		editor.putString("email", newEMail.trim());
	           		editor.commit();
	           		updateScreen();
	           		showDialog(DIALOG_TRIAL);
	           		break;
	           		
          
	           	case 7:
	           		showDialog(DIALOG_AUTH_INVALID);
	           		break;
	           	
	    		// For any other code, the first time, the same instance runs again on a new thread
	    		// with the same newEMail and newRegId. The second time, the email is unlinked and
	    		// DIALOG_AUTH_ERROR shows. Example: an unlisted code 4 arriving twice gives one
	    		// retry, then the error dialog.
	    		default:
	    			if (!authTriedAgain) {
	    		    	authThread = new Thread(SettingsActivity.this);
	    				authThread.start();
	    				authTriedAgain = true;
	    			}
	    			else {
	        			if (sp.contains("email")) {
	        				editor.putString("sku",DEFAULT_SKU);
	    					editor.putString("corporateaccountname", "");
	    	            	editor.remove("email");
	    	        		editor.commit();
	        			}
	           		    showDialog(DIALOG_AUTH_ERROR);
	    			}
	           		break;
		       	}
			}
			else {
				// In REPEAT state, authDialog is dismissed here even when authThread is null.
				if (authDialog != null) {
					authDialog.dismiss();
					authDialog = null;
				}
	           	switch (msg.what) {
	    		case 0:
	           		editor.putString("email", newEMail.trim());
	           		editor.commit();
	           		updateScreen();
	           		showDialog(DIALOG_AUTH_DONE);
	    			break;
	    			
	    		case 2:
	           		showDialog(DIALOG_AUTH_CODE);
	    			break;
	    			
	    		case 3:
	    			// Unlike the START branch, the REPEAT failures also blank accountid.
	    			if ( sp.contains("email")) {
			    		editor.putString("sku",DEFAULT_SKU);
						editor.putString("corporateaccountname", "");
						editor.putString("accountid", "");
						editor.remove("email");
			    		editor.commit();
	    			}
	           		showDialog(DIALOG_NETWORK_ERROR);
	           		break;
	    		
	    		default:
	    			if (!authTriedAgain) {
		    			authThread = new Thread(SettingsActivity.this);
		    			authThread.start();
		    			authTriedAgain = true;
	    			}
	    			else {
	        			if (sp.contains("email")) {
	        				editor.putString("sku",DEFAULT_SKU);
	    					editor.putString("corporateaccountname", "");
	    					editor.putString("accountid", "");
	    	            	editor.remove("email");
	    	        		editor.commit();
	        			}
	           		    showDialog(DIALOG_AUTH_ERROR);
	    			}
	           		break;
	    		}
			}
        }
	};
	
	/**
	 * Activity calls this on every showDialog, so authDialog tracks the dialog most recently
	 * shown, whatever its id. The handler dismisses that dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		authDialog = dialog;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Reloads the banner for the settings placement after configuration changes that the
		// activity handles itself.
		super.onConfigurationChanged(newConfig);
		Util.reloadBanner(this,"settings");
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Inflates the customization wizard menu and shows a toast with the wizard's title string.
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.customization_wizard, menu);
		Util.showToast(this,R.string.customization_wizard);
	}
	
	/**
	 * Writes url, browsermode and three mode flags to preferences, then starts Browser for
	 * AUTHENTICATE_API_CALL. An empty tag does nothing. The url carries the stored email, encoded
	 * with Uri.encode, followed by the tag as setspecial.
	 */
	public void customizationWizardTag(String sTag, String sTitle) {
		if (sTag.length() > 0) {
    		SharedPreferences sp = PreferenceManager
    				.getDefaultSharedPreferences(getApplicationContext());
    		SharedPreferences.Editor editor = sp.edit();
    		String sEMail = sp.getString("email", "");
			String sURL = Util.getServer()+"/user/authenticate_mobile.php?specialkey=YOUR_SPECIAL_KEY&email="+Uri.encode(sEMail);
			sURL = sURL + "&setspecial=" + sTag;
			editor.putString("url", sURL);
			editor.putString("browsermode","customization");
			editor.putBoolean("isAgreement", false);
			editor.putBoolean("isSetup", false);
			editor.putBoolean("isCustomization", true);
			// A tag starting with api, or equal to xero or insperity, stores accountid as API@
			// plus the title; for example, title T gives API@T. substring(0, 3) needs a tag of at
			// least three characters, and a shorter one throws StringIndexOutOfBoundsException.
			// Any other tag removes accountid.
			if (sTag.substring(0, 3).equals("api")) {
				editor.putString("accountid", "API@" + sTitle);
			}
			else if (sTag.equals("xero")) {
				editor.putString("accountid", "API@" + sTitle);
			}
			else if (sTag.equals("insperity")) {
				editor.putString("accountid", "API@" + sTitle);
			}
			else {
				editor.remove("accountid");
			}
			// commit writes synchronously, so the values are stored before Browser starts.
			editor.commit();
			Intent i = new Intent(this, Browser.class);
			startActivityForResult(i, AUTHENTICATE_API_CALL);
		}
   		
   	}
   	
	/**
	 * Shared click handler for every wizard button, the cancel button included. The button's tag
	 * selects the integration. For two buttons, the long display title is swapped for a short
	 * form, looked up by resource name, before it goes into accountid.
	 */
	public void customizationWizardSelected(View v)  {
		String sTag = (String)v.getTag();
		Button button = (Button)v;
		// The popup is dismissed before the tag is processed, so it closes even when the tag is
		// empty.
		popup.dismiss();	
		String sTitle = button.getText().toString();
		if (sTitle.equals(getString(getResources().getIdentifier("xero", "string", getPackageName())))) {
			sTitle = getString(getResources().getIdentifier("xeroshort", "string", getPackageName()));
		}
		else if (sTitle.equals(getString(getResources().getIdentifier("intuitonline", "string", getPackageName())))) {
			sTitle = getString(getResources().getIdentifier("intuitshort", "string", getPackageName()));
		}
		customizationWizardTag(sTag,sTitle);
	}

	 /**
	  * Shows the wizard popup only when an email is stored; otherwise DIALOG_CUSTWIZARDNOEMAIL
	  * explains why. The View argument is not used, so callers may pass any view.
	  */
	 public void launchCustomizationWizard(View v) {
		String sEMail = sp.getString("email", "");
		boolean isEMail = (sEMail.length()>0);
    	if (isEMail) {
		    popup = new Dialog(this);
		    
		    // A transparent window background leaves only the custwizard layout's own drawing
		    // visible.
		    popup.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		    popup.setContentView(R.layout.custwizard);
		    Button excelButton = (Button) popup.findViewById(R.id.excel_button);
		    // Each of the seven buttons, cancel included, routes to customizationWizardSelected,
		    // which reads the clicked button's tag and text.
		    excelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	customizationWizardSelected(v);	
                }
            });
		    
		    Button intuitButton = (Button) popup.findViewById(R.id.intuit_button);
		    intuitButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	customizationWizardSelected(v);
                }
            });
		    Button intuitOnlineButton = (Button) popup.findViewById(R.id.intuitonline_button);
		    intuitOnlineButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    customizationWizardSelected(v);	
                }
            });
		    Button oracleButton = (Button) popup.findViewById(R.id.oracle_button);
		    oracleButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	customizationWizardSelected(v);
                }	
            });
		    Button xeroButton = (Button) popup.findViewById(R.id.xero_button);
		    xeroButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	customizationWizardSelected(v);
                }	
            });
		    Button otherButton = (Button) popup.findViewById(R.id.other_button);
		    otherButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	customizationWizardSelected(v);
                }	
            });
		    
		    Button cancelButton = (Button) popup.findViewById(R.id.cancel_button);
		    cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	customizationWizardSelected(v);
                }	
            });
		    
		    popup.show();
	        
    	}
		else {
			showDialog(DIALOG_CUSTWIZARDNOEMAIL);
		}
	 } 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After the movie, rotation is released on tablets and pinned to portrait on phones.
		if (requestCode == MOVIE_CALL) {
			Resources res = getResources();
		    boolean is_tablet = res.getBoolean(R.bool.isTablet);
		    if (is_tablet) {
		    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		    }
		    else {
		    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		    }
		}
		// The banner reload runs for every request code.
		Util.reloadBanner(this,"settings");
        // Purchase chain: a consume returning RESULT_OK opens AccountPurchase. A purchase
        // returning RESULT_FIRST_USER opens consume again, or on BB10 the purchase screen again.
        // The loop continues while those results repeat and stops on any other result.
        if (requestCode == CONSUME_CALL) {
	        if (resultCode == Activity.RESULT_OK) {
	        	startActivityForResult(new Intent(this,AccountPurchase.class), PURCHASE_CALL);
	        }
		}
        else if (requestCode == PURCHASE_CALL) {
	        if (resultCode != Activity.RESULT_OK) {
	        	if (resultCode == Activity.RESULT_FIRST_USER) {
	        		Util.writeLog("SettingsActivity: onResult: RESULT_FIRST_USER\n");
	        		if (!Util.isBB10()) {
	        			startActivityForResult(new Intent(this,AccountConsume.class), CONSUME_CALL);
	        		}
	        		else {
	        			Util.writeLog("SettingsActivity: onResult: PURCHASE_CALL\n");
	        			startActivityForResult(new Intent(this,BBAccountPurchase.class), PURCHASE_CALL);
	        		}
	        	}
	        }
		}
        else if (requestCode == AGREEMENT_CALL) {
        	// Returning from the agreement page reopens the upgrade choice.
        	showDialog(DIALOG_UPGRADE);
        }
        else if (requestCode == AUTHENTICATE_API_CALL) {
        	// RESULT_FIRST_USER from the browser shows a one-time notice that can only be closed
        	// with OK.
        	if (resultCode == Activity.RESULT_FIRST_USER) {
        		AlertDialog dialog = new AlertDialog.Builder(this)
                	.setMessage(R.string.dialog_api_authentication)
                	.setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                		public void onClick(DialogInterface dialog, int whichButton) {
        					;		
                		}
                	}).show();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
        	}
        } 
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog is built the first time its id is shown. Activity caches it, so content
        // computed here from preferences stays fixed until removeDialog(id). That is why the
        // AUTH_DONE, TRIAL and AUTH_CODE buttons call removeDialog before moving on. Every dialog
        // returned here disables back and outside-touch cancelling.
        switch (id) {

        case DIALOG_AUTH_CODE:
        	// The first build explains the code and sets _enteredAuthCodeOnce; later builds show
        	// the error text. Both remove this dialog before opening the entry mask, so the next
        	// showDialog rebuilds it with the current flag.
        	if (_enteredAuthCodeOnce) {
            	AlertDialog dialog = new AlertDialog.Builder(this)
            		.setIcon(R.drawable.alert_dialog_icon)
            		.setTitle(R.string.dialog_authentication_title)
            		.setMessage(R.string.dialog_authentication_error)
            		.setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int whichButton) {
                    		removeDialog(DIALOG_AUTH_CODE);
            				showDialog(DIALOG_AUTH_CODE_MASK);
            			}
            		}).create();
            	dialog.setCanceledOnTouchOutside(false);
            	dialog.setCancelable(false);
            	return dialog;
        	}
        	else {
            	AlertDialog dialog = new AlertDialog.Builder(this)
            		.setIcon(R.drawable.alert_dialog_icon)
            		.setTitle(R.string.dialog_authentication_title)
            		.setMessage(R.string.dialog_authentication)
            		.setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int whichButton) {
                    		removeDialog(DIALOG_AUTH_CODE);
                    		_enteredAuthCodeOnce = true;
            				showDialog(DIALOG_AUTH_CODE_MASK);
            			}
            		}).create();
            	dialog.setCanceledOnTouchOutside(false);
            	dialog.setCancelable(false);
            	return dialog;
        	}

        // Yes starts Browser through launchCorporateAccountEMail; No only closes the dialog.
        case DIALOG_CORP_ACCOUNT:
        	AlertDialog dialog2 = new AlertDialog.Builder(this)
        		.setIcon(null)
                .setTitle(R.string.dialog_corp_account_title)
                .setMessage(R.string.dialog_corp_account)
                .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	launchCorporateAccountEMail();
                        return;
                     }
                })
                .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	return;
                     }
                })
            	.create();
		dialog2.setCanceledOnTouchOutside(false);
		dialog2.setCancelable(false);
        return dialog2;
        
        // The message comes from accounttype, accountid, trials and corporateaccountname in
        // preferences. Corporate accounts are described by integration prefix or account name.
        // Individual and free accounts with trials equal to 0 get a yes/no expired dialog instead
        // of the summary. Any other account type gets a fixed error text.
        case DIALOG_AUTH_DONE: {
    		sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			String sTitle = "";
			String sSku = "";
			String sCorporateAccountName = sp.getString("corporateaccountname","");
    		if (sp.getString("accounttype","").compareTo("corporate") == 0) {
    			sTitle = getResources().getString(R.string.dialog_authenticated);
    			String accountid = sp.getString("accountid","");
    			// The prefix tests use indexOf, so WEB@, API@ or ABK@ anywhere in accountid
    			// counts, whereas setPreferenceHeader requires them at the start.
    			if (accountid.indexOf("WEB@")>=0) {
    				String sEMail = sp.getString("systemname","");
    				sSku = String.format(getResources().getString(R.string.dialog_corp_web_integration),sEMail);
    			}
     			else if (accountid.indexOf("API@")>=0)  {
     				String sEMail = sp.getString("systemname","");
     				sSku = String.format(getResources().getString(R.string.dialog_corp_api_integration),sEMail);
    			}
     			else if (accountid.indexOf("ABK@")>=0)  {
     				String sEMail = sp.getString("systemname","");
     				sSku = String.format(getResources().getString(R.string.dialog_corp_api_integration),sEMail);
    			}
     			else if (sCorporateAccountName.compareTo("30-Day Trial") == 0) {
    				sSku = getResources().getString(R.string.dialog_corp_30daytrial);
    			}
     			else {
	    			sSku = String.format(getResources().getString(R.string.dialog_account_linked),sCorporateAccountName);
     			}
    		}
    		else if (sp.getString("accounttype","").compareTo("individual") == 0) {
    			sTitle = getResources().getString(R.string.dialog_authenticated);
				String sTrials = sp.getString("trials","0");
				// Trials are stored as text, and only the exact string 0 counts as expired.
				if (sTrials.compareTo("0") == 0) {
		        	AlertDialog dialog3 = new AlertDialog.Builder(this)
		        		.setIcon(R.drawable.alert_dialog_icon)
		        	    .setTitle(R.string.dialog_individual_expired_title)
		        	    .setMessage(R.string.dialog_individual_expired)
		        	    .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
		        	         // Yes removes this dialog and starts consume, or purchase on BB10;
		        	         // the result continues in onActivityResult.
		        	         public void onClick(DialogInterface dialog, int whichButton) {
		                    	removeDialog(DIALOG_AUTH_DONE); 
			        			if (!Util.isBB10()) {
				        			Intent intent = new Intent(SettingsActivity.this,AccountConsume.class);
				        			startActivityForResult(intent,CONSUME_CALL);
			        			}
			        			else {
			        				Intent intent = new Intent(SettingsActivity.this,BBAccountPurchase.class);
				        			startActivityForResult(intent,PURCHASE_CALL);
			        			}
			        			return;
		        			} 
		        		})
			        	.setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
			        	         public void onClick(DialogInterface dialog, int whichButton) {
			                    	removeDialog(DIALOG_AUTH_DONE);
			        	        	return;
			        			}
			        		})
			        	.create();
			        	
			        	dialog3.setCanceledOnTouchOutside(false);
			        	dialog3.setCancelable(false);
			        	return dialog3;
				}
				else {
		    		String sAccountID = sp.getString("accountid","");
		    		Util.writeLog("Settings: accountid="+sAccountID+"\n");
		    		if (sAccountID.length()>0) {
		    			if (sAccountID.indexOf("WEB@")>=0) {
		    				String sEMail = sAccountID.substring(4);
		    				sSku = "An unknown error occurred";
		    			}
		    			else if (sAccountID.indexOf("API@")>=0) {
		    				// substring(4) drops the four-character prefix: API@Example gives
		    				// Example.
		    				String sEMail = sAccountID.substring(4);
		    				// One trial selects the singular string; any other count is formatted
		    				// in, so trials 3 fills the count slot with 3.
		    				if (Integer.parseInt(sTrials)==1) {
		    					sSku = String.format(getResources().getString(R.string.dialog_api_integration1),sEMail);
		    				}
		    				else {
		    					sSku = String.format(getResources().getString(R.string.dialog_api_integration),sEMail,sTrials);
		    				}
		    			}
		    			else if (sAccountID.indexOf("ABK@")>=0) {
		    				String sEMail = sAccountID.substring(4);
		    				sSku = String.format(getResources().getString(R.string.dialog_standard_integration));
		    			}
		    			else {
		    				sSku = String.format(getResources().getString(R.string.dialog_default_individual_integration),sAccountID);
		    			}
		    		}
		    		else {
	    				sSku = getResources().getString(R.string.dialog_individual);
	    			}
				}
    		}
    		else if (sp.getString("accounttype","").compareTo("free") == 0) {
    			sTitle = getResources().getString(R.string.dialog_free_account);
    			String sTrials = sp.getString("trials","0");
    			if (sTrials.compareTo("0") == 0) {
		        	// For an expired free account, Yes discards this dialog and opens
		        	// DIALOG_UPGRADE.
		        	AlertDialog dialog35 = new AlertDialog.Builder(this)
		        	    .setTitle(R.string.dialog_free_expired_title)
		        	    	.setMessage(R.string.dialog_free_expired)
		        	    	.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
		        	                public void onClick(DialogInterface dialog, int whichButton) {
		                    	removeDialog(DIALOG_AUTH_DONE); 
		        				showDialog(DIALOG_UPGRADE);
		        				return;
		        			} 
		        		})
		        	    .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
		        	         public void onClick(DialogInterface dialog, int whichButton) {
		                    	removeDialog(DIALOG_AUTH_DONE);
		        	        	return;
		        			}
		        		})
		        	    .create();
		        	    dialog35.setCanceledOnTouchOutside(false);
		        	    dialog35.setCancelable(false);
		           	return dialog35;
    			}
				else {
		    		String sAccountID = sp.getString("accountid","");
		    		if (sAccountID.length()>0) {
		    			if (sAccountID.indexOf("WEB@")>=0) {
		    				String sEMail = sAccountID.substring(4);
		    				if (Integer.parseInt(sTrials)==1) {
		    					sSku = String.format(getResources().getString(R.string.dialog_web_integration1),sEMail);
		    				}
		    				else {
		    					sSku = String.format(getResources().getString(R.string.dialog_web_integration),sEMail,sTrials);
		    				}
		    			}
		    			else if (sAccountID.indexOf("API@")>=0) {
		    				String sEMail = sAccountID.substring(4);
		    				if (Integer.parseInt(sTrials)==1) {
		    					sSku = String.format(getResources().getString(R.string.dialog_api_integration1),sEMail,sTrials);
		    				}
		    				else {
		    					sSku = String.format(getResources().getString(R.string.dialog_api_integration),sEMail,sTrials);
		    				}
		    			}
		    			else if (sAccountID.indexOf("ABK@")>=0) {
		    				String sEMail = sAccountID.substring(4);
		    				if (Integer.parseInt(sTrials)==1) {
		    					sSku = String.format(getResources().getString(R.string.dialog_standard_integration));
		    				}
		    				else {
		    					sSku = String.format(getResources().getString(R.string.dialog_standard_integration));
		    				}
		    			}
		    			else {
		    				if (Integer.parseInt(sTrials)==1) {
		    					sSku = String.format(getResources().getString(R.string.dialog_default_integration1),sAccountID,sTrials);
		    				}
		    				else {
		    					sSku = String.format(getResources().getString(R.string.dialog_default_integration),sAccountID,sTrials);
		    				}
		    			}
		    		}
		    		else {
		        		// With no accountid, the email is searched by substring for a fixed list
		        		// of domain fragments. The first hit sets the standard-email text; with no
		        		// hit, the message is only the trial sentence appended below.
		        		String sEMail = sp.getString("email","");
		    			String [] sDomains = {"gmail.com","btinternet.com","me.com","yahoo.","ymail.com","comcast.net","hotmail.","live.com"
		    					,"bluewin.ch","blackberry.com","blackberry.net","msn.com","aol.com","googlemail.","web.de"
		    					,"cox.net","verizon.net","mac.com","shaw.ca","windowslive.com","rr.com"
		    					,"bol.com.br","uol.com.br","prodigy.net","ibest.com.br","globo.com","terra.com.br","itelefonica.com.br","click21.com.br","ig.com.br"};
		    			for (int i=0; i<sDomains.length; i++) {
		    				if (sEMail.indexOf(sDomains[i])>=0) {
		    					sSku = String.format(getResources().getString(R.string.dialog_standard_email));
		    					break;
		    				}
		   				}
		    			// The trial text is appended to whatever the domain search produced. For
		    			// example, trials 1 with no domain hit yields only the single-trial
		    			// sentence.
		    			if (Integer.parseInt(sTrials)==1) {
		    				sSku = sSku + String.format(getResources().getString(R.string.dialog_auth_trial1));
		    			}
		    			else {
		    				sSku = sSku + String.format(getResources().getString(R.string.dialog_auth_trial),sTrials);
		    			}
		    		}
				}
    		}
    		else {
    			sSku = "An unknown error occurred";
    		}
        	AlertDialog dialog3 = new AlertDialog.Builder(this)
        	    .setTitle(sTitle)
        	    .setMessage(sSku)
        	    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                 // OK re-reads accountid at click time. For a WEB@ or API@ account it opens
                 // Browser in setup mode, saving the current id as oldaccountid and putting the
                 // email into the url.
                 public void onClick(DialogInterface dialog, int whichButton) {
                	removeDialog(DIALOG_AUTH_DONE); 
                	// User clicked OK so do these things
                	 String accountid = sp.getString("accountid", "");
 					if ( (accountid.indexOf("WEB@")>=0) || (accountid.indexOf("API@") >=0) ) {
 			    		SharedPreferences sp = PreferenceManager
 			    				.getDefaultSharedPreferences(getApplicationContext());
 			    		SharedPreferences.Editor editor = sp.edit();
 						String sEMail = sp.getString("email", "");
 						String sURL = Util.getServer()+"/user/authenticate_mobile.php?specialkey=YOUR_SPECIAL_KEY&email="+Uri.encode(sEMail);  
 						editor.putString("browsermode","setup");
 						editor.putString("url", sURL);
 						editor.putBoolean("isSetup", true);
 						editor.putString("oldaccountid", accountid);
 						editor.commit();
 						Intent i = new Intent(SettingsActivity.this, Browser.class);
 						startActivityForResult(i, AUTHENTICATE_API_CALL);
 					}
                	
                	
                	return;
                 }
             })
            	.create();
		dialog3.setCanceledOnTouchOutside(false);
		dialog3.setCancelable(false);
        return dialog3;
        }
 
        
        // Entry dialog for the authentication key. Activate sits in the negative button slot and
        // Cancel in the positive slot, so keep that in mind when reordering buttons.
        case DIALOG_AUTH_CODE_MASK:
        	LayoutInflater factory = LayoutInflater.from(this);
            final View textEntryView = factory.inflate(R.layout.auth_code_entry, null);
            final EditText et = (EditText)textEntryView.findViewById(R.id.authcode_edit);
        	et.setText("");
           	et.invalidate();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.dialog_auth);
        	builder.setView(textEntryView);
        	builder.setNegativeButton(R.string.alert_dialog_activate, new DialogInterface.OnClickListener() {
		        	// Activate saves the key as authenticationkey and clears the field for the
		        	// cached dialog's next showing. It then shows progress, resets the retry
		        	// allowance and starts the thread in REPEAT state, so the handler uses its
		        	// second switch.
		        	public void onClick(DialogInterface dialog, int whichButton) {
		            	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		        		SharedPreferences.Editor editor = sp.edit();
		                final EditText et = (EditText)textEntryView.findViewById(R.id.authcode_edit);
		               	String s = et.getText().toString();
		                et.setText("");
		               	et.invalidate();
		            	editor.putString("authenticationkey", s);
		            	editor.commit();
		                showDialog(DIALOG_AUTH_PROGRESS);
		                authTriedAgain = false;
		        		authState = AUTH_STATE_REPEAT;
		            	authThread = new Thread(SettingsActivity.this);
		        		authThread.start();
		        	} 
        		});
            
        	builder.setPositiveButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
        		// Cancel removes the stored email and restarts this activity through
        		// refreshPreferences, so every preference is reloaded.
        		public void onClick(DialogInterface dialog, int whichButton) {
                	SharedPreferences sp = PreferenceManager
                			.getDefaultSharedPreferences(SettingsActivity.this);
                	SharedPreferences.Editor editor = sp.edit();
					editor.remove("email");
					editor.commit();
            		refreshPreferences(SettingsActivity.this);
        		}
        	});
        	
            Dialog dialog5 = builder.create();
            dialog5.setCanceledOnTouchOutside(false);
            dialog5.setCancelable(false);
            // The field is cleared when it gains focus. The soft keyboard is forced only when no
            // hardware keyboard is found.
            et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus){
                    EditText mEdit = (EditText)v;
                    if (hasFocus) {
                    	mEdit.setText("");
                  	  boolean isKeyboard = Util.isHardwareKeyboardAvailable(getApplicationContext());
                	  if (!isKeyboard) {
                		  dialog5.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                	  }
                    }	
                }
            });
        	return dialog5;
            
        case DIALOG_NETWORK_ERROR:
        	AlertDialog dialog6 = new AlertDialog.Builder(this)
        		.setIcon(R.drawable.alert_dialog_icon)
                .setTitle(R.string.dialog_io_failed_title)
                .setMessage(R.string.dialog_io_failed)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	return;
                     }
                })
            	.create();
        	dialog6.setCanceledOnTouchOutside(false);
        	dialog6.setCancelable(false);
        	return dialog6;
        	
        // Progress dialog with no buttons; it closes only when the handler dismisses it through
        // authDialog.
        case DIALOG_AUTH_PROGRESS:
        	AlertDialog dialog7 = new AlertDialog.Builder(this)
            	.setMessage(R.string.dialog_auth_progress)
            	.create();
        	dialog7.setCanceledOnTouchOutside(false);
        	dialog7.setCancelable(false);
        	return dialog7;
        	
        case DIALOG_AUTH_ERROR:
           	AlertDialog dialog8 = new AlertDialog.Builder(this)
        		.setIcon(R.drawable.alert_dialog_icon)
        		.setMessage(R.string.unknown_auth)
        		.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int whichButton) {
                    	return;
                	}
            	}).create();
        	dialog8.setCanceledOnTouchOutside(false);
        	dialog8.setCancelable(false);
        	return dialog8;
        	
        // Built after handler code 5. Trials 0 offers a purchase page in the browser. Otherwise
        // the message is chosen as in AUTH_DONE, except that a domain search with no hit falls
        // back to the standard integration text.
        case DIALOG_TRIAL:
        	sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    		String sTrials = sp.getString("trials","0");
    		if (sTrials.compareTo("0") == 0) {
    			String m = String.format(getResources().getString(R.string.dialog_auth_trial_expired));
            	AlertDialog dialog9 = new AlertDialog.Builder(this)
        			.setIcon(R.drawable.alert_dialog_icon)
            	    .setMessage(m)
            	    .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
                  	// Yes opens the buy page through ACTION_VIEW, in whichever app handles web
                  	// links.
                  	public void onClick(DialogInterface dialog, int whichButton) {
    					removeDialog(DIALOG_TRIAL);
    					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/buy"));
    					startActivity(i);
    					return;
                 	}
                 })
        		 .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
                 	public void onClick(DialogInterface dialog, int whichButton) {
     					removeDialog(DIALOG_TRIAL);
                  	   return;
                  	}
                  }).create();
            	dialog9.setCanceledOnTouchOutside(false);
            	dialog9.setCancelable(false);
            	return dialog9;
    		}
			else {
		    	String sAccountID = sp.getString("accountid","");
		    	String sSku = "";
		    	if (sAccountID.length()>0) {
		    		if (sAccountID.indexOf("WEB@")>=0) {
		    			String sEMail = sAccountID.substring(4);
		    			if (Integer.parseInt(sTrials)==1) {
		    				sSku = String.format(getResources().getString(R.string.dialog_web_integration1),sEMail);
		    			}
		    			else {
		    				sSku = String.format(getResources().getString(R.string.dialog_web_integration),sEMail,sTrials);
		    			}
		    		}
		    		else if (sAccountID.indexOf("API@")>=0) {
		    			String sEMail = sAccountID.substring(4);
		    			if (Integer.parseInt(sTrials)==1) {
		    				sSku = String.format(getResources().getString(R.string.dialog_api_integration1),sEMail);
		    			}
		    			else {
		    				sSku = String.format(getResources().getString(R.string.dialog_api_integration),sEMail,sTrials);
		    			}
		    		}
		    		else if (sAccountID.indexOf("ABK@")>=0) {
		    			String sEMail = sAccountID.substring(4);
		    			if (Integer.parseInt(sTrials)==1) {
		    				sSku = String.format(getResources().getString(R.string.dialog_standard_integration));
		    			}
		    			else {
		    				sSku = String.format(getResources().getString(R.string.dialog_standard_integration));
		    			}
		    		}
		    		else {
		    			if (Integer.parseInt(sTrials)==1) {
		    				sSku = String.format(getResources().getString(R.string.dialog_default_integration1),sAccountID);
		    			}
		    			else {
		    				sSku = String.format(getResources().getString(R.string.dialog_default_integration),sAccountID,sTrials);
		    			}
		    		}
		    	}
		    	else {
		        	String sEMail = sp.getString("email","");
	    			String [] sDomains = {"gmail.com","btinternet.com","me.com","yahoo.","ymail.com","comcast.net","hotmail.","live.com"
	    					,"bluewin.ch","blackberry.com","blackberry.net","msn.com","aol.com","googlemail.","web.de"
	    					,"cox.net","verizon.net","mac.com","shaw.ca","windowslive.com","rr.com"
	    					,"bol.com.br","uol.com.br","prodigy.net","ibest.com.br","globo.com","terra.com.br","itelefonica.com.br","click21.com.br","ig.com.br"};
	    			for (int i=0; i<sDomains.length; i++) {
	    				if (sEMail.indexOf(sDomains[i])>=0) {
	    					sSku = String.format(getResources().getString(R.string.dialog_standard_email));
	    					break;
	    				}
	   				}
	    			if (sSku.length()==0) {
		    			sSku = String.format(getResources().getString(R.string.dialog_standard_integration));
	    			}
		    	}
		    	
            	AlertDialog dialog9 = new AlertDialog.Builder(this)
            		.setIcon(R.drawable.alert_dialog_icon)
                	.setMessage(sSku)
                	.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                 	// OK also opens Browser setup when the corporate account name contains web or
                 	// api, case-sensitive. It writes url and browsermode but, unlike AUTH_DONE,
                 	// not isSetup or oldaccountid.
                 	public void onClick(DialogInterface dialog, int whichButton) {
    					removeDialog(DIALOG_TRIAL);
                 	   	// User clicked OK so do these things
    	            	 String accountid = sp.getString("accountid", "");
    	            	 String sCorpAccountName = sp.getString("corporateaccountname", "");
    					if ( (accountid.indexOf("WEB@")>=0) || (accountid.indexOf("API@") >=0) || (sCorpAccountName.indexOf("web")>=0) || (sCorpAccountName.indexOf("api")>=0) ) {
    			    		SharedPreferences sp = PreferenceManager
    			    				.getDefaultSharedPreferences(getApplicationContext());
    			    		SharedPreferences.Editor editor = sp.edit();
    						String sEMail = sp.getString("email", "");
    						String sURL = Util.getServer()+"/user/authenticate_mobile.php?specialkey=YOUR_SPECIAL_KEY&email="+Uri.encode(sEMail);  
    						editor.putString("url", sURL);
    						editor.putString("browsermode","setup");
    						editor.commit();
    						Intent i = new Intent(SettingsActivity.this, Browser.class);
    						startActivityForResult(i, AUTHENTICATE_API_CALL);
    					}
    					return;
                 	}
                 }).create();
            	dialog9.setCanceledOnTouchOutside(false);
            	dialog9.setCancelable(false);
            	return dialog9;
			}
            
        case DIALOG_RECOMMEND:
            AlertDialog dialog10 = new AlertDialog.Builder(this)
                	.setIcon(R.drawable.ic_menu_share)
                    .setTitle("Recommend ExpenseApp")
                    .setMessage("If you are already a ExpenseApp customer, you may be eligible for a referral bonus for every new customer that you refer to ExpenseApp.\nPlease make sure that your contact enters your email associated with your ExpenseApp account in the referral field when signing up for ExpenseApp.")
                	.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                 	public void onClick(DialogInterface dialog, int whichButton) {
                 	   	// User clicked OK so do these things
                 		launchRecommendEMail2();
                 		return;
                 	}
                 }).create();
            dialog10.setCanceledOnTouchOutside(false);
            dialog10.setCancelable(false);
            return dialog10;
            
        case DIALOG_UPGRADE:
            // Agreement opens the contract page in Browser with isAgreement set, and its return
            // reshows this dialog from onActivityResult. Buy takes the same consume or purchase
            // route as the expired dialogs.
            AlertDialog dialog11 = new AlertDialog.Builder(this)
            	.setMessage(R.string.upgrade_text)
            	.setPositiveButton(R.string.agreement, new DialogInterface.OnClickListener() {
             	public void onClick(DialogInterface dialog, int whichButton) {
     	    		SharedPreferences sp = PreferenceManager
    	    				.getDefaultSharedPreferences(getApplicationContext());
 	    			SharedPreferences.Editor editor = sp.edit();
  					String sURL = "https://secure.vendor.example/secure/ind_contract.php";  
     	   			editor.putString("url", sURL);
     	   			editor.putBoolean("isAgreement", true);
     	   			editor.commit();
     				Intent i = new Intent(SettingsActivity.this, Browser.class);
     				startActivityForResult(i, AGREEMENT_CALL);
             		return;
            	}
            }).setNegativeButton(R.string.buy, new DialogInterface.OnClickListener() {
             	public void onClick(DialogInterface dialog, int whichButton) {
        			if (!Util.isBB10()) {
        				Intent intent = new Intent(SettingsActivity.this,AccountConsume.class);
            			startActivityForResult(intent,CONSUME_CALL);
        			}
        			else {
        				Intent intent = new Intent(SettingsActivity.this,BBAccountPurchase.class);
            			startActivityForResult(intent,PURCHASE_CALL);
        			}
             		return;
            	}
                 }).create();

            dialog11.setCanceledOnTouchOutside(false);
            dialog11.setCancelable(false);
            return dialog11;
            
        case DIALOG_CUSTWIZARDNOEMAIL:

   	        // Informational dialog; OK only closes it.
   	        AlertDialog dialog12 = new AlertDialog.Builder(this)
   	            .setIcon(R.drawable.alert_dialog_icon)
   	            .setTitle(R.string.custwizard_noemail_title)
   	            .setMessage(R.string.custwizard_noemail_msg)
   	            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
   	                public void onClick(DialogInterface dialog, int whichButton) {
   	                }
   	            })
   	            .create();
        	dialog12.setCanceledOnTouchOutside(false);
        	dialog12.setCancelable(false);
        	return dialog12;
            	
        case DIALOG_AUTH_INVALID:

   	        AlertDialog dialog13 = new AlertDialog.Builder(this)
   	            .setIcon(R.drawable.alert_dialog_icon)
   	            .setTitle(R.string.invalid_auth_title)
   	            .setMessage(R.string.invalid_auth)
   	            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
   	                public void onClick(DialogInterface dialog, int whichButton) {
   	                }
   	            })
   	            .create();
        	dialog13.setCanceledOnTouchOutside(false);
        	dialog13.setCancelable(false);
        	return dialog13;
            	
        default:
            // Unknown ids return null, and showDialog then shows nothing.
            return null;
           }
    	}

	 /**
	  * Body of every authentication thread. It blocks on Util.startAuthentication off the main
	  * thread, then hands the code to handler, which does all UI work. newEMail and newRegId are
	  * set before each thread starts.
	  */
	 public void run() {
		 Util.writeLog("run authentication thread\n");
		 int nReturn = Util.startAuthentication(getApplicationContext(), newEMail, newRegId);
		 Util.writeLog("run: code="+nReturn+"\n");
		 handler.sendEmptyMessage(nReturn);
	 }
	 
	 @Override
	 public void onStop() {
		super.onStop();
		// Clears the back and preference-click flag when the screen leaves view.
		_backKeyPressed = false;
	 }
	 /**
	  * Ends the screen with RESULT_OK and an empty intent; the View argument is not read.
	  */
	 public void submitExpenses(View v) {
		 Intent intent = new Intent(); 
		 setResult(Activity.RESULT_OK,intent);
		 finish();
	 }
	 
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		    // Back acts as submit: it finishes with RESULT_OK instead of the default canceled
		    // result and consumes the key.
		    if (keyCode == KeyEvent.KEYCODE_BACK) {
		    	_backKeyPressed = true;
		    	View v = ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
		    	submitExpenses(v);
		    	return true;
		    }			
			return super.onKeyDown(keyCode, event);
	    }
	 @Override 
	 public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		  // Marks that a preference was opened, before the framework handles the click.
		  _backKeyPressed = true;
		  return super.onPreferenceTreeClick(preferenceScreen, preference);
	 }
	 	  
	 @Override
	 public void onPause() {
		 super.onPause();
 	}
	 	  
	 @Override
	 protected void onResume() {
    	 // Refreshes titles and headers before the base onResume, so returning from Browser or the
    	 // purchase screens shows stored changes.
    	 updateScreen();
		 super.onResume();
    }
	 
	 
	 /**
	  * Plain alert whose only button closes it.
	  */
	 public void showAlert(String message) {
		 new AlertDialog.Builder(this)
		 	.setTitle("Alert")
		 	.setMessage(message)
	     	.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
	     		public void onClick(DialogInterface dialog, int whichButton) {
									
	     		}
	     		}).show();
	 }

	 	  
     @Override
     public void onCreate(Bundle savedInstanceState) {
    	// Window features must be requested before super.onCreate and setContentView add content.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	// Orientation is locked on every release except Android 8.0 (API 26).
    	if (Build.VERSION.SDK_INT!=android.os.Build.VERSION_CODES.O) {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    	}
        super.onCreate(savedInstanceState);
        Resources res = getResources();
	    boolean is_tablet = res.getBoolean(R.bool.isTablet);
	    // Tablets rotate freely; phones not already in portrait are forced into it.
	    if (is_tablet) {
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	    }
	    else if (res.getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
    	is_tablet = res.getBoolean(R.bool.isTablet);
    	_ref = this;
    	// Tablets and phones load separate preference XML files.
    	if (is_tablet) {
    		addPreferencesFromResource(R.xml.preferences_tablet);
    	}
    	else {
    		addPreferencesFromResource(R.xml.preferences);
    	}
        setContentView(R.layout.settingsscreen);
        // Pads the content by the larger of the system-bar and keyboard bottom insets. For
        // example, bars of 48 and a keyboard of 300 give a bottom padding of 300, so the buttons
        // stay above the keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(android.R.id.content),
                (v, windowInsets) -> {
                    Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                    Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
                    v.setPadding(systemBars.left, systemBars.top, systemBars.right, Math.max(systemBars.bottom, ime.bottom));
                    return windowInsets;
                });
		getWindow().setWindowAnimations(android.R.style.Animation_Toast);
	    Display display  = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The display height in pixels decides below whether the second done button appears.
		int h = display.getHeight();  // deprecated
		int w = display.getWidth();  // deprecated

   		SharedPreferences lsp = PreferenceManager
   				.getDefaultSharedPreferences(getApplicationContext());
		// With authenticateSettings set, only the submit button shows. Otherwise the done button
		// shows, and done_button2 shows only on displays taller than 800 pixels.
		if (lsp.getBoolean("authenticateSettings", false)) {
			Button submitbutton = (Button) findViewById(R.id.submit_button);
			submitbutton.setVisibility(View.VISIBLE);
			Button donebutton = (Button) findViewById(R.id.done_button);
			donebutton.setVisibility(View.INVISIBLE);
			Button donebutton2 = (Button) findViewById(R.id.done_button2);
			donebutton2.setVisibility(View.INVISIBLE);
		}
		else {
			Button submitbutton = (Button) findViewById(R.id.submit_button);
			submitbutton.setVisibility(View.INVISIBLE);
			Button donebutton = (Button) findViewById(R.id.done_button);
			donebutton.setVisibility(View.VISIBLE);
			if (h>800) {
				Button donebutton2 = (Button) findViewById(R.id.done_button2);
				donebutton2.setVisibility(View.VISIBLE);
			}
			else {
				Button donebutton2 = (Button) findViewById(R.id.done_button2);
				donebutton2.setVisibility(View.INVISIBLE);
			}
		}
		String s = Locale.getDefault().getLanguage();
		// For French, the text of both done buttons shrinks by 9 pixels, so 42 px becomes 33 px.
		// The null checks allow layouts that lack either button.
		if (s.equals("fr")) {
			Button donebutton = (Button) findViewById(R.id.done_button);
			if (donebutton !=  null) {
				float size = donebutton.getTextSize();
				donebutton.setTextSize(TypedValue.COMPLEX_UNIT_PX, size - 9);
			}
			Button donebutton2 = (Button) findViewById(R.id.done_button2);
			if (donebutton2 !=  null) {
				float size = donebutton2.getTextSize();
				donebutton2.setTextSize(TypedValue.COMPLEX_UNIT_PX, size - 9);
			}
		}
   		// sp must be set before updateScreen and before launchCustomizationWizard can run.
   		sp = PreferenceManager
   				.getDefaultSharedPreferences(getApplicationContext());
		updateScreen();
		// When the screen opens to authenticate, the stored email becomes newEMail and progress
		// shows while push registration runs. The attempt itself begins when a token callback
		// reaches launchAuthentication.
		if (sp.getBoolean("authenticateSettings", false)) {
			showDialog(DIALOG_AUTH_PROGRESS);
			newEMail = sp.getString("email", "");
			Util.registerPushNotification(this);
		}
    }
    
     /**
      * Starts a new START-state attempt with the given registration id, which is empty when
      * fetching the token failed. It resets the retry allowance and clears continueAuthentication.
      */
     public void launchAuthentication(String _regId) {

    	 Util.writeLog("launchAuthentication start\n");
 		 continueAuthentication = false;
		 newRegId = _regId;
		 authState = AUTH_STATE_START;
 		 authTriedAgain = false;
 		 authThread = new Thread(this);
 		 authThread.start();
     }
 	
	 @Override
	 public void onWindowFocusChanged(boolean hasFocus) {
		 super.onWindowFocusChanged(hasFocus);
	 }
	 
     /**
      * Sets the SettingsTitle category header. WEB@ or API@ credentials show the text after the
      * prefix through settings_hint2, so API@Example shows Example. Other non-empty values show in
      * full through settings_hint3. Empty or ABK@ values show the plain hint.
      */
     private void setPreferenceHeader(String sCredentials) {
    	Resources res = getResources();
    	PreferenceCategory category = (PreferenceCategory) findPreference("SettingsTitle");	
		if ( (sCredentials.length()>0) && (!sCredentials.startsWith("ABK@")) ) {
			if ( (sCredentials.length()>0) && ((sCredentials.startsWith("WEB@")) || (sCredentials.startsWith("API@"))) ) {
				String s2 = String.format(res.getString(R.string.settings_hint2),sCredentials.substring(4));
				category.setTitle(s2);
			}
			else {
				category.setTitle(String.format(res.getString(R.string.settings_hint3), sCredentials));
			}
		}
		else {
			category.setTitle(R.string.settings_hint);
		}
     }
     
     /**
      * Rebuilds preference titles and click or change listeners from stored values. onCreate,
      * onResume, the handler and the email listener all call it, and each call replaces the
      * earlier listeners.
      */
     private void updateScreen() {
		sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		
		Resources res = getApplicationContext().getResources();
		String s1 = res.getString(R.string.title_email_preference);
		String s2 = res.getString(
				R.string.title_forward_email_preference2);
		String s4 = res.getString(R.string.title_format_preference);
		
		String sCurr = "";
		// The home currency defaults to USD, so unless an empty string is stored the title becomes
		// "3. " plus the label and the code, for example ending in " USD.".
		sCurr = sp.getString("homecurrency", "USD");
		if (sCurr.length() > 0) {
			s4 = res.getString(R.string.settings_homecurrency) + " " + sCurr + ".";
			Preference preferenceType = findPreference("homecurrency");
			preferenceType.setTitle("3. " + s4);
		}

		String sEMail = "";
		sEMail = sp.getString("email", "");
		if (sEMail.length() > 0) {
			EditTextPreference editTextPreference = (EditTextPreference) findPreference("email");
			// Adjust email title preference if in right to left language
            Configuration config = this.getResources().getConfiguration();
            // In right-to-left layouts the number goes after the address, so it reads as "1." in
            // that direction.
            if (config.getLayoutDirection()==View.LAYOUT_DIRECTION_RTL) {
            	editTextPreference.setTitle(sEMail + " ." + "1");
            }
            else {
            	editTextPreference.setTitle("1. " + sEMail);
            }
			editTextPreference.setText(sEMail);
		} else {
			EditTextPreference editTextPreference = (EditTextPreference) findPreference("email");
			editTextPreference.setTitle(s1);
			editTextPreference.setText(sEMail);
		}
		String sEMail2 = sp.getString("email2", "");
		if (sEMail2.length() > 0) {
			EditTextPreference editTextPreference = (EditTextPreference) findPreference("email2");
			editTextPreference.setTitle(sEMail2);
			editTextPreference.setText(sEMail2);
		} else {
			EditTextPreference editTextPreference = (EditTextPreference) findPreference("email2");
			editTextPreference.setTitle(s2);
			editTextPreference.setText(sEMail2);
		}
		
		String sCorporateAccountName = sp.getString("corporateaccountname", "");
		String sAccountID = sp.getString("accountid", "");
		String sku = sp.getString("sku", "");
		
		// Header source: a PRO sku with a corporate name uses that name; otherwise accountid;
		// otherwise the plain hint. A sku of two characters or fewer skips the name test.
		if (sku.length()>2) {
			if ( (sku.substring(0,3).equals("PRO"))
					&& (sCorporateAccountName.length() > 0) ) {
				setPreferenceHeader(sCorporateAccountName);
			}
			else if ( (sAccountID.length() > 0) ) {
				setPreferenceHeader(sAccountID);
			}
			else {
				setPreferenceHeader("");
			}
		}
		else {
			if ( (sAccountID.length() > 0) ) {
				setPreferenceHeader(sAccountID);
			}
			else {
				setPreferenceHeader("");
			}
		}
		
		Preference preferenceType = findPreference("corporateaccountname");
		// By operator precedence, this is true for a PRO sku with a corporate name, or for a
		// non-empty accountid with sku IN2 or IND.
		if ( (sku.length()>2) && ((sku.substring(0,3).equals("PRO")) && (sCorporateAccountName.length()>0))
				|| (sAccountID.length()>0) && ((sku.equals("IN2")) || (sku.equals("IND")) ) ) {
			preferenceType.setTitle(getApplicationContext().getResources()
					.getString(R.string.title_format_preference2));
			preferenceType
			.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				// The listener keeps the sku from this updateScreen call but reads the email at
				// click time.
				public boolean onPreferenceClick(Preference preference) {
					sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					String _sEMail = sp.getString("email", "");
					// If it has an email, then allow access to the format screen
					if ( (_sEMail.length() > 0) && (sku.length()>2) && ((sku.substring(0,3).equals("PRO")))) {
						final AlertDialog dialog = new AlertDialog.Builder(SettingsActivity.this)
								.setTitle(R.string.dialog_format_title)
								.setMessage(R.string.dialog_format)
								.setNegativeButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) { 
										SettingsActivity.this.customizationWizardTag("other", "");
			    					}
			    				})
								.setPositiveButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										return;
			    					}
			    				})
								.show();
						dialog.setCanceledOnTouchOutside(false);
						dialog.setCancelable(false);
					}
					else if ( (_sEMail.length() > 0) && ((sku.equals("IN2")) || (sku.equals("IND")) ) ) {
 						View view = (View) SettingsActivity.this
								.getWindow().getDecorView().getRootView().findViewById(R.id.done_button);
						SettingsActivity.this.launchCustomizationWizard(view);
					} else {
						final AlertDialog dialog = new AlertDialog.Builder(SettingsActivity.this)
							.setMessage(R.string.enter_email_first)
							.setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) { 
										;		
			    					}
			    				}).show();
						dialog.setCanceledOnTouchOutside(false);
						dialog.setCancelable(false);
					}
					// Returning false leaves the click unhandled, so the framework's default
					// handling still runs.
					return false;
				}
			});
		}
		else {
			// For other accounts, the format preference opens the wizard popup once an email is
			// stored.
			preferenceType.setTitle(getApplicationContext().getResources().getString(R.string.title_format_preference));
			preferenceType.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					String sEMail = sp.getString("email", "");
					// If it has an email, then allow access to the format screen
					if (sEMail.length() > 0) {
						View view = (View) SettingsActivity.this
								.getWindow().getDecorView().getRootView().findViewById(R.id.done_button);
						SettingsActivity.this.launchCustomizationWizard(view);
					} else {
						final AlertDialog dialog = new AlertDialog.Builder(SettingsActivity.this)
							.setMessage(R.string.enter_email_first)
							.setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) { 
										;		
			    					}
			    				}).show();
						dialog.setCanceledOnTouchOutside(false);
						dialog.setCancelable(false);
					}
					return false;
				}
			});
		}
		
		preferenceType = findPreference("email");
		preferenceType
			.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				// Any edit resets the auth-code hint flag. Empty text unlinks the account and is
				// saved, because the listener returns true.
				public boolean onPreferenceChange(
						Preference _preferenceType, Object newValue) {

					newEMail = ((String) newValue).trim();
					_enteredAuthCodeOnce = false;
					if (newEMail == null) return false;
					if (newEMail.length() == 0) {
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("sku",DEFAULT_SKU);
						editor.putString("corporateaccountname", "");
						editor.putString("accountid", "");
						editor.putString("email", newEMail.trim());
						editor.commit();
						updateScreen();
						return true;
					}
					else {
						// Non-empty text is not saved now (false): progress shows and push
						// registration starts, and the handler stores the address only on success.
						showDialog(DIALOG_AUTH_PROGRESS);
						continueAuthentication = true;
 						Util.registerPushNotification(SettingsActivity.this);
						return false;
					}
				}
			});
		preferenceType = findPreference("email2");
		preferenceType
			.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				// Forwarding address: blank text restores the default title. Text with surrounding
				// spaces is replaced by its trimmed form. Anything else must match
				// Patterns.EMAIL_ADDRESS, or it is cleared and DIALOG_AUTH_INVALID shows.
				public boolean onPreferenceChange(
						Preference _preferenceType, Object newValue) {

					newEMail = (String) newValue;
					if (newEMail.trim().length() == 0) {
						_preferenceType
								.setTitle(R.string.title_forward_email_preference2);
					}
					else {
						// For a value with a trailing space, the trimmed text is shorter, so
						// setText persists the trimmed text and returning false refuses the raw
						// one.
						if (newEMail.trim().length()<newEMail.length()) {
							_preferenceType.setTitle(newEMail.trim());
							((EditTextPreference)_preferenceType).setText(newEMail.trim());
							return false;
						}
						else if (!Patterns.EMAIL_ADDRESS.matcher(newEMail).matches()) {
							_preferenceType.setTitle(R.string.title_forward_email_preference2);
							((EditTextPreference)_preferenceType).setText("");
							showDialog(DIALOG_AUTH_INVALID);
							return false;
						}
						_preferenceType.setTitle(newEMail);
					}
					return true;
				}
			});
	}
     
     public void launchPlayMovie(View v) {
 		// Request code MOVIE_CALL makes onActivityResult restore the orientation on return.
 		startActivityForResult(new Intent(this, com.dordator.expenses.MediaStream.class), MOVIE_CALL);
     }
     
     public void launchRecommendEMail2() {
 		// Opens a mail composer through a mailto URI whose subject and body come from string
 		// resources.
 		startActivity(new Intent(
				Intent.ACTION_SENDTO,
				Uri.parse("mailto:?subject=" + getResources().getString(R.string.recommend_title) + "&body=" + getResources().getString(R.string.recommend_text))));
     }
     
     public void launchRecommendEMail(View v) {
    	 
    	 launchRecommendEMail2();
     }
     public void launchCorporateAccountEMail() {
    	 // Starts Browser with no extras and, unlike the other Browser launches here, writes no
    	 // url or mode preferences first.
    	 startActivity(new Intent(
				this,Browser.class));
    }
     
     public void launchCorporateAccountWebsite(String email) {
		 // Opens the trial page for the given email, encoded with Uri.encode, in whichever app
		 // handles ACTION_VIEW.
		 Intent i = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://secure.vendor.example/trial.php?email="+Uri.encode(email)));
			startActivity(i);
    }
     
     /**
      * Finishes the given activity, then starts a new instance of this class by component name,
      * rebuilding every preference from storage. The auth-key Cancel button uses it after removing
      * the email.
      */
     public void refreshPreferences(Activity activity) {
    	 activity.finish();

         ComponentName component = new ComponentName(getPackageName(), getClass().getName());
         Intent intent = new Intent().setComponent(component);

         startActivity(intent);
         
    	 	}

     public void exitSettings(View v) {
    	// Finishes with RESULT_OK, like back and submitExpenses.
    	setResult(Activity.RESULT_OK);  
    	finish();
     }   
     
     @Override
     protected void onDestroy() {
 		super.onDestroy();
     }

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// Any result code other than RESULT_OK is ignored, so no authentication starts.
		if (resultCode==Activity.RESULT_OK) {
			// The token is stored through Util before the authentication thread starts.
			String sToken = resultData.getString("token");
			Util.setRegisterToken(sToken);
			launchAuthentication(sToken);
		}
	}

	@Override
	public void onComplete(Task<String> task) {
		// Completion of the token task. On failure it logs, stores an empty token and still
		// authenticates with an empty id; on success it authenticates with the fetched token.
		if (!task.isSuccessful()) {
            Log.w("onComplete", "Fetching FCM registration token failed", task.getException());
            Util.setRegisterToken("");
            launchAuthentication("");
			return;
		}

        // Get new FCM registration token
        String recentToken = task.getResult();
		Util.setRegisterToken(recentToken);
        launchAuthentication(recentToken);
	}
}
