/*
 * Runs the app's launch screen: it fills in first-run defaults, copies query parameters from a
 * launching link into preferences, clears leftover multi-page capture data, asks for runtime
 * permissions and then starts a splash thread. When that thread finishes waiting it posts one
 * message to a main-thread handler. The handler walks a chain of consent steps kept in the default
 * SharedPreferences (acceptedEula, then acceptedPrivacy where consent is required, then
 * watchedTutorial) and ends by opening ReceiptActivity and finishing. Each dialog answer re-posts
 * the same message, so the chain is re-checked from the first missing key. Static helpers post
 * notifications on the channel this activity registers, and configuration changes pick the splash
 * image whose aspect ratio fits best.
 */
package com.dordator.expenses;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ExpensesClient extends ComponentActivity implements ProviderInstaller.ProviderInstallListener {

	private Preview mPreview;
	public static final int MAX_IMAGE_WIDTH = 1728;
	public static final int MAX_IMAGE_HEIGHT = 3072;
	/**
	 * 1728 × 3072 gives 5,308,416 pixels.
	 */
	public static final int MAX_IMAGE_SIZE = MAX_IMAGE_WIDTH * MAX_IMAGE_HEIGHT;
	public static final int MAX_IMAGE_WIDTH_BB = 1836;
	public static final int MAX_IMAGE_HEIGHT_BB = 3264;
	/**
	 * 1836 × 3264 gives 5,992,704 pixels.
	 */
	public static final int MAX_IMAGE_SIZE_BB = MAX_IMAGE_WIDTH_BB * MAX_IMAGE_HEIGHT_BB;
	/**
	 * 640 × 240 gives 153,600 pixels.
	 */
	public static final int MAX_PREVIEW_SIZE = 640 * 240;
	public static final int MAX_RATIO = 13;
	public static final int MAX_RATIO2 = 18;
	static int imageWidth;
	static int imageHeight;
	/**
	 * The splash thread only counts elapsed time while this is true.
	 */
	protected boolean _active = true;
	/**
	 * The splash thread waits in 100 ms steps, so 1500 ms is 15 sleeps per waiting loop.
	 */
	protected int _splashTime = 1500; // time to display the splash screen in ms
	/**
	 * Built in onCreate and started either there or in onRequestPermissionsResult; the isAlive
	 * checks keep a running thread from being started a second time.
	 */
	Thread splashTread;
	/**
	 * Shared by createNotificationChannel and sendNotification; on API 26+ a notification only
	 * shows once a channel with this id has been registered.
	 */
	static final String CHANNEL_ID = "7262819";

	/**
	 * Request code for the tutorial video, matched in onActivityResult.
	 */
	final int MOVIE_CALL = 99;
	/**
	 * 1000 × 60 × 60 × 24 × 14 = 1,209,600,000 ms, which is fourteen days and still fits in an
	 * int.
	 */
	public static final int NOTIFICATION_INTERVAL = 1000*60*60*24*14;

	/**
	 * Passed to the Play services error dialog when it offers recovery.
	 */
	private static final int ERROR_DIALOG_REQUEST_CODE = 1;
	/**
	 * The only message the handler gets; handleMessage ignores its contents and just re-reads the
	 * preferences.
	 */
	private static final int MSG_HANDLER_OK = 0;
	private AlertDialog privacyDialog;
	/**
	 * Created while the activity is constructed on the main thread, so the no-argument constructor
	 * ties it to the main looper and messages from the splash thread are handled where dialogs can
	 * be shown.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ExpensesClient.this);
			// The checks run in a fixed order, and each later step only runs once every earlier
			// key exists.
			if (!prefs.contains("acceptedEula")) { // need to ask about EULA
				// Resource strings are joined with two HTML anchors; Html.fromHtml turns each
				// anchor into a clickable URL span.
				String text = getResources().getString(com.dordator.expenses.R.string.dialog_eula) + " <a href=\"https://secure.expenseco.example/secure/in2_contract.php\">" + getResources().getString(com.dordator.expenses.R.string.dialog_service_link) + "</a> " + getResources().getString(com.dordator.expenses.R.string.dialog_eula1) + " <a href=\"http://expenseco.example/?id=eula&source=mobile\">" + getResources().getString(com.dordator.expenses.R.string.dialog_eula_link) + "</a>" + getResources().getString(com.dordator.expenses.R.string.dialog_eula2);
				Spanned input;
				// The flag-taking overload exists only from API 24; older devices use the
				// single-argument form.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					input = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
				} else {
					input = Html.fromHtml(text);
				}
				AlertDialog dialog = new AlertDialog.Builder(ExpensesClient.this)
						.setMessage(input)
						.setNeutralButton(R.string.alert_dialog_agree, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ExpensesClient.this);
								Editor edit = prefs.edit();
								// commit writes the key before the message is sent, so the next
								// handleMessage moves past the EULA step.
								edit.putString("acceptedEula", "YES");
								edit.commit();
								handler.sendEmptyMessage(MSG_HANDLER_OK);
							}
						})
						.create();

				// With both cancel paths off, the agree button is the only way to close the
				// dialog.
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
				dialog.show();
				// The message view is looked up after show(), once the dialog's layout has been
				// built.
				TextView textView = (TextView) dialog.findViewById(android.R.id.message);
				// Without a link movement method the URL spans in the message would not react to
				// taps.
				textView.setMovementMethod(LinkMovementMethod.getInstance());
				textView.setLinkTextColor(Color.rgb(255,173,83));
				textView.setLinksClickable(true);
				textView.setHighlightColor(Color.rgb(0, 0, 0));
				// Down events are consumed here, so the TextView never handles them; later events
				// still reach it, and the link movement method acts on the release.
				textView.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent ev) {
						if(ev.getAction()==MotionEvent.ACTION_DOWN) {
							return true;
						}
						return false;
					}

				});

			} else if (!prefs.contains("acceptedPrivacy") && requiresPrivacyConsent()) { // need to ask about privacy policy
				// Reached only after the EULA key exists, and only when the privacy key is missing
				// and requiresPrivacyConsent returns true for the device's country.
				String text = getResources().getString(com.dordator.expenses.R.string.dialog_privacy) + " <a href=\"http://expenseco.example/?id=privacy&source=mobile\">" + getResources().getString(com.dordator.expenses.R.string.dialog_privacy_link) +"</a> "+ getResources().getString(com.dordator.expenses.R.string.dialog_privacy1)+".";
				Spanned spanned;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					spanned = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
				} else {
					spanned = Html.fromHtml(text);
				}
				// The message is built from four parts: the HTML text, a blank-line prefix, the
				// link label and a closing sentence; only the label is made clickable.
				SpannableStringBuilder ssb = new SpannableStringBuilder();
				ssb.append(spanned);
				String prefix = "\n\n"+getResources().getString(com.dordator.expenses.R.string.dialog_privacy2) + " ";
				ssb.append(prefix);
				String link = getResources().getString(com.dordator.expenses.R.string.dialog_more_information_link);
				ssb.append(link);
				text = " "+getResources().getString(com.dordator.expenses.R.string.dialog_privacy3);
				ssb.append(text);
				AlertDialog.Builder builder = new AlertDialog.Builder(ExpensesClient.this);
				// The span starts after the HTML text and the prefix; for example, a 40-character
				// text and 12-character prefix with a 16-character label give a span from 52 to
				// 68.
				ssb.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						// each answer below asks again from the start, so this dialog gives way
						privacyDialog.dismiss();
						// Offers a privacy level; none of its buttons writes acceptedPrivacy.
						AlertDialog dialog = new AlertDialog.Builder(ExpensesClient.this)
								.setMessage(getResources().getString(R.string.dialog_privacy_more_information))
								.setPositiveButton(R.string.alert_dialog_functional, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ExpensesClient.this);
										Editor edit = prefs.edit();
										// Storing a level still leaves acceptedPrivacy unset, so
										// the resent message brings the privacy dialog back for
										// the final agreement.
										edit.putString("privacyLevel", "ADDITIONAL");
										edit.commit();
										handler.sendEmptyMessage(MSG_HANDLER_OK);
									}
								})
								.setNeutralButton(R.string.alert_dialog_required, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ExpensesClient.this);
										Editor edit = prefs.edit();
										edit.putString("privacyLevel", "REQUIRED");
										edit.commit();
										handler.sendEmptyMessage(MSG_HANDLER_OK);
									}
								})
								.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Stores nothing and just restarts the chain, which shows
										// the privacy dialog again.
										handler.sendEmptyMessage(MSG_HANDLER_OK);
									}
								})
								.create();

						dialog.setCanceledOnTouchOutside(false);
						dialog.setCancelable(false);
						dialog.show();
					}
				}, spanned.length()+prefix.length(), spanned.length()+prefix.length()+link.length(), android.text.Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				builder.setMessage(ssb)
						.setNeutralButton(com.dordator.expenses.R.string.agreeproceed, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ExpensesClient.this);
								Editor edit = prefs.edit();
								// Agreeing is what ends the privacy step; the consent date is
								// stored beside it as four-digit year, month and day.
								edit.putString("acceptedPrivacy", "YES");
								SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
								Date date = Calendar.getInstance().getTime();
								String nowAsISO = formatter.format(date);
								edit.putString("consentDate", nowAsISO);
								edit.commit();
								handler.sendEmptyMessage(MSG_HANDLER_OK);
							}
						});

				AlertDialog dialog = builder.create();
				// Kept in a field so the clickable span's handler can dismiss this dialog before
				// opening the level dialog.
				privacyDialog = dialog;
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
				dialog.show();
				TextView textView = (TextView) dialog.findViewById(android.R.id.message);
				textView.setMovementMethod(LinkMovementMethod.getInstance());
				textView.setLinkTextColor(Color.rgb(255,173,83));
				textView.setLinksClickable(true);
				textView.setHighlightColor(Color.rgb(0, 0, 0));
				textView.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent ev) {
						if(ev.getAction()==MotionEvent.ACTION_DOWN) {
							return true;
						}
						return false;
					}

				});
			} else {
				// Once the tutorial key exists, later messages go straight to ReceiptActivity.
				if (!prefs.contains("watchedTutorial")) {
					// ask whether to watch the tutorial, if not move on to the receipt screen
					AlertDialog dialog = new AlertDialog.Builder(ExpensesClient.this)
						.setMessage(R.string.dialog_watch_tutorial)
						.setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// mark that they watched video
								// then take them to ReceiptActivity
								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ExpensesClient.this);
								Editor edit = prefs.edit();
								// Declining also writes the key, so the question is not asked
								// again.
								edit.putString("watchedTutorial", "YES");
								edit.commit();
								Intent i = new Intent(ExpensesClient.this, ReceiptActivity.class);
								startActivity(i);
								finish();
							}
						})
						.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Only launches the video; the key is written and the hand-off
								// happens in onActivityResult.
								Intent i = new Intent(ExpensesClient.this, MediaStream.class);
								startActivityForResult(i, MOVIE_CALL);
							}
						})
						.create();
					dialog.setCanceledOnTouchOutside(false);
					dialog.setCancelable(false);
					dialog.show();
				} else {
					Intent i = new Intent(ExpensesClient.this, ReceiptActivity.class);
					startActivity(i);
					finish();
				}
			}
		}
	};

	public ExpensesClient() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code counts, so leaving the video by back or by finishing it both mark the
		// tutorial as watched.
		if(requestCode == MOVIE_CALL) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			Editor edit = prefs.edit();
			edit.putString("watchedTutorial", "YES");
			edit.commit();
			Intent i = new Intent(this, ReceiptActivity.class);
			startActivity(i);
			finish();
		}
	}

	/**
	 * Returns true when the device's country code is in the list below, preferring the SIM's
	 * country and using the UI locale when there is no telephony service or the SIM country is
	 * empty.
	 */
	public boolean requiresPrivacyConsent() {
		String country = "";
		// Two-letter upper-case country codes, compared exactly.
		String[] countries = {"AT","BE","HR","BG","CY","CZ","DK","EE","FI","FR","DE","GR","HU","IE","IT","LV","LT","LU","MT","NL","PL","PT","RO","SK","SI","ES","SE","GB","LI","NO","IS","CH"};
		String localeCountry;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			localeCountry = getResources().getConfiguration().getLocales().get(0).getCountry();
		} else {
			localeCountry = getResources().getConfiguration().locale.getCountry();
		}
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if(tm != null) {
			// Upper-cased so a SIM value such as "de" matches "DE" in the list.
			country = tm.getSimCountryIso().toUpperCase();
		} else {
			country = localeCountry;
		}
		// no SIM country known, fall back to the locale
		if(country.isEmpty()) {
			country = localeCountry;
		}
		// For example, no SIM and a locale of en_US give "US", which is not listed, so no consent
		// dialog is shown.
		if(Arrays.asList(countries).contains(country)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onProviderInstalled() {

	}

	@Override
	public void onProviderInstallFailed(int errorCode, Intent intent) {
		// Play services decides whether the failure can be fixed by the user; if so, it shows its
		// own dialog.
		GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
		if (availability.isUserResolvableError(errorCode)) {
			// Recoverable error. Show a dialog prompting the user to
			// install/update/enable Google Play services.
			availability.showErrorDialogFragment(
					this,
					errorCode,
					ERROR_DIALOG_REQUEST_CODE,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// The user chose not to take the recovery action
							onProviderInstallerNotAvailable();
						}
					});
		} else {
			// Google Play services is not available.
			Log.e("SecurityException", "Google Play Services not available.");
		}
	}

	private void onProviderInstallerNotAvailable() {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only code 0, the code onCreate uses, continues to the splash start; any other code
		// returns at once.
		if (requestCode == 0) {
			for (int index = 0; index < grantResults.length; index++) {
				// Only a denied external storage permission closes the activity; denials of
				// anything else are passed over.
				if (grantResults[index] != PackageManager.PERMISSION_GRANTED && (permissions[index].equals("android.permission.WRITE_EXTERNAL_STORAGE") || permissions[index].equals("android.permission.READ_EXTERNAL_STORAGE"))) {
					finish();
					return;
				}
			}
		} else {
			return;
		}
		// Same start-up as onCreate uses when no permission needs asking.
		Util.startServiceState(getApplicationContext());
		if (!splashTread.isAlive()) {
			splashTread.start();
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle) {
		// On every API level except 26 the orientation is locked before super.onCreate.
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		}
		super.onCreate(icicle);

		WindowCompat.setDecorFitsSystemWindows(getWindow(), true);

		// Runs without blocking; the result arrives through onProviderInstalled or
		// onProviderInstallFailed.
		ProviderInstaller.installIfNeededAsync(this, this);
		// Tablets may rotate freely; phones are pinned to portrait.
		if (getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Set only once; a later launch keeps whatever value is already stored.
		if (!prefs.contains("homecurrency")) {
			Editor edit = prefs.edit();
			Locale locale = Locale.getDefault();
			// Currency.getInstance needs an ISO 3166 country and throws for "UK", so that case is
			// rebuilt as GB; a locale such as en_US gives "USD".
			if (locale.getCountry().toUpperCase().equals("UK")) {
				locale = new Locale("English", "GB");
			}
			Currency currency = Currency.getInstance(locale);
			String currencyCode = currency.getCurrencyCode();
			edit.putString("homecurrency", currencyCode);
			edit.commit();
		}

		createNotificationChannel();

		// Query parameters from the launching link are first saved to a separate "command-line"
		// preferences file.
		Uri uri = getIntent().getData();
		if (uri != null) {
			String query = uri.getQuery();
			if (query != null) {
				String[] vars = query.split("&");
				if (vars.length > 0) {
					SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(this);
					SharedPreferences comprefs = this.getSharedPreferences("command-line", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = comprefs.edit();
					for (String current : vars) {
						// A pair without a value such as "a=" splits into one part and is skipped;
						// "a=b=c" stores only "b".
						String[] keyval = current.split("=");
						if (keyval.length > 1) {
							edit.putString(keyval[0], keyval[1]);
						}
					}
					edit.commit();
					//If source and api_key entered into commandline put the rest of the command line variables into the shared preferences otherwise
					//put in action, command and email
					if (comprefs.contains("api_key") && comprefs.contains("source")) {
						// The two values are removed from the stored parameters before the copy
						// below, so they never reach the default preferences.
						String api_key = comprefs.getString("api_key", "");
						String source = comprefs.getString("source", "");
						edit.remove("api_key");
						edit.remove("source");
						edit.commit();
						if (api_key.equals("YOUR_API_KEY") && source.equals("partnerco")) {
							Editor editor = prefs2.edit();
							// The "command-line" file persists across launches, so entries saved
							// by earlier links are copied too.
							Map<String, ?> allEntries = comprefs.getAll();
							for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
								editor.putString(entry.getKey(), entry.getValue().toString());
							}
							editor.commit();
						}
					} else {
						Editor editor = prefs2.edit();
						Map<String, ?> allEntries = comprefs.getAll();
						for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
							String key = entry.getKey();
							// Without the two values, only these three keys reach the default
							// preferences.
							if (key.compareTo("url_action") == 0 || key.compareTo("command") == 0 || key.compareTo("email") == 0) {
								editor.putString(entry.getKey(), entry.getValue().toString());
							}
						}
						editor.commit();
					}
				}
			}
		}


		// Schedules the repeating reminder every fourteen days; the behaviour is in Util.setAlarm.
		Util.setAlarm(this, ExpensesClient.NOTIFICATION_INTERVAL);

		SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(this);
		// Entries are separated by ";" and the part before the first "/" names the local file; the
		// first page's file is kept.
		if (prefs2.contains("multipagefiles")) {
			String multiFiles = prefs2.getString("multipagefiles", "");
			String[] pages = multiFiles.split(";");
			File files;
			String localFile;
			String filename;
			for (int index2 = 0; index2 < pages.length; index2++) {
				String[] vars = pages[index2].split("/");
				// For example "a/x;b/y;c/z" deletes the ".JP0" files for b and c but not a.
				if (index2 > 0) {
					localFile = Util.getLocalFilename(getApplicationContext(), vars[0]);
					filename = localFile + ".JP0";
					files = new File(filename);
					files.delete();
				}
			}
		}
		// Clears leftover multi-page state and the stored authentication setting at every launch.
		Editor edit = prefs2.edit();
		edit.remove("authenticateSettings");
		edit.remove("multipage");
		edit.remove("multipagefiles");
		edit.remove("multipagethumb");
		edit.commit();


		// A window feature has to be requested before setContentView adds content, or the platform
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		setContentView(com.dordator.expenses.R.layout.splashscreen);

		// Pads the content by the system bars and keeps the bottom above the keyboard; with a 48
		// px navigation bar and a 300 px keyboard the bottom padding is 300.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			Insets imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
			v.setPadding(
					insets.left,
					insets.top,
					insets.right,
					Math.max(insets.bottom, imeInsets.bottom)
			);
			return windowInsets;
		});

		WindowManager windowmanager = (WindowManager) ExpensesClient.this.getSystemService(Context.WINDOW_SERVICE);
		Display screenSize = windowmanager.getDefaultDisplay();
		ImageView imageView = (ImageView) findViewById(R.id.splash_bitmap);
		imageView.setImageResource(R.drawable.background_splashscreen);
		TextView tv_copyright = (TextView) findViewById(R.id.tvCopyright);
		Calendar now = Calendar.getInstance();
		// The year is read at run time from the device clock.
		tv_copyright.setText("\u00A9 Copyright " + now.get(Calendar.YEAR) + " ExpenseCo Inc. All rights reserved.");

		// Sleeps out the splash time, then posts the first message to the handler.
		splashTread = new Thread() {
			@Override
			public void run() {
				int waited = 0;
				try {
					// Exits early when _active goes false; time only builds up while it is true.
					while (_active && (waited < _splashTime)) {
						sleep(100);
						if (_active) {
							waited += 100;
						}
					}
				} catch (InterruptedException e) {
					// do nothing
				} finally {
					// In finally so the consent chain still starts when the sleep is interrupted.
					handler.sendEmptyMessage(MSG_HANDLER_OK);
				}
				try {
					int waitedAfter = 0;
					// Keeps the thread running while the tutorial question is unanswered, then for
					// one more splash period.
					while (_active && (waitedAfter < _splashTime)) {
						sleep(100);
						if (_active) {
							waitedAfter += 100;
						}
						// start counting again until the tutorial question is answered
						if (!prefs2.contains("watchedTutorial")) {
							waitedAfter = 0;
						}
					}
				} catch (InterruptedException e) {
				}
			}
		};

		// Before API 23 permissions are granted at install, so the splash starts at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> permissionList = new ArrayList<>();
			int numberPermissions = 0;
			if (ContextCompat.checkSelfPermission(ExpensesClient.this, "android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED) {
				permissionList.add("android.permission.INTERNET");
				numberPermissions++;
			}
			if (ContextCompat.checkSelfPermission(ExpensesClient.this, "android.permission.ACCESS_WIFI_STATE") != PackageManager.PERMISSION_GRANTED) {
				permissionList.add("android.permission.ACCESS_WIFI_STATE");
				numberPermissions++;
			}
			// Registered in onCreate because a result launcher has to be registered before the
			// activity is started; the callback does nothing with the answer.
			ActivityResultLauncher<String> notificationPermission = registerForActivityResult(
					new ActivityResultContracts.RequestPermission(),
					granted -> granted.booleanValue());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				// On API 33+ the notification prompt is launched on its own and is skipped when a
				// rationale should be shown; the splash does not wait for it.
				if (ContextCompat.checkSelfPermission(ExpensesClient.this, Manifest.permission.POST_NOTIFICATIONS)
						!= PackageManager.PERMISSION_GRANTED) {
					// Directly ask for the permission
					if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
						// The registered ActivityResultCallback gets the result of this request.
						notificationPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS);
					}
				}
			}

			if (ContextCompat.checkSelfPermission(ExpensesClient.this, "com.android.vending.BILLING") != PackageManager.PERMISSION_GRANTED) {
				permissionList.add("com.android.vending.BILLING");
				numberPermissions++;
			}
			// When anything is missing, the splash only starts once the answer reaches
			// onRequestPermissionsResult.
			if (numberPermissions > 0) {
				String[] permissions = new String[numberPermissions];
				// numberPermissions always equals the list size, so every entry is copied.
				for (int i = 0; i < numberPermissions; i++) {

					permissions[i] = permissionList.get(i);
				}
				// Request code 0 is the one onRequestPermissionsResult acts on.
				ActivityCompat.requestPermissions(ExpensesClient.this, permissions, 0);
			} else {
				Util.startServiceState(getApplicationContext());
				if(!splashTread.isAlive()){
					splashTread.start();
				}

			}
		} else {
			Util.startServiceState(getApplicationContext());
			if (!splashTread.isAlive()) {
				splashTread.start();
			}

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		//This method runs in the same thread as the UI.
		super.onConfigurationChanged(newConfig);
		//Check the current view.
		ImageView imageView = (ImageView) findViewById(R.id.splash_bitmap);
		if (imageView == null) {
			return;
		}
		// Returns early above when the splash layout is not the current view.
		int width = imageView.getMeasuredHeight();
		int height = imageView.getMeasuredWidth();
		int temp = 0;
		// Puts the longer side first in landscape and the shorter side first in portrait, so the
		// ratio below is above 1 in landscape and below 1 in portrait.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (height >= width) {
				temp = width;
				width = height;
				height = temp;
			}
		} else {
			if (height <= width) {
				temp = width;
				width = height;
				height = temp;
			}
		}
		// Rounded to two decimals; 1080 over 1920 is 0.5625, which becomes 56.25, then 56, then
		// 0.56.
		float deviceRatio = Math.round((float) width / height * 100.0f) / 100.0f;
		double val1 = 0.0f;
		double val2 = 0.0f;
		double val3 = 0.0f;
		double val4 = 0.0f;
		double val5 = 0.0f;
		double val6 = 0.0f;
		double val7 = 0.0f;
		double val8 = 0.0f;
		double val9 = 0.0f;

		// Each candidate image scores 1 minus the distance between its ratio and the device's, and
		// only counts when the image width is at least the normalized width; the rest stay 0.
		if (width <= 2800) {
			val1 = 1.0f - Math.abs((2800.0f / 1650.0f) - deviceRatio);
		}
		if (width <= 1800) {
			val2 = 1.0f - Math.abs((1800.0f / 2560.0f) - deviceRatio);
		}
		if (width <= 1800) {
			val3 = 1.0f - Math.abs((1800.0f / 2860.0f) - deviceRatio);
		}
		if (width <= 1440) {
			val4 = 1.0f - Math.abs((1440.0f / 2768.0f) - deviceRatio);
		}
		if (width <= 1440) {
			val5 = 1.0f - Math.abs((1440.0f / 2560.0f) - deviceRatio);
		}
		if (width <= 1440) {
			val6 = 1.0f - Math.abs((1440.0f / 2392.0f) - deviceRatio);
		}
		if (width <= 960) {
			val7 = 1.0f - Math.abs((0.6f) - deviceRatio);
		}
		if (width <= 720) {
			val8 = 1.0f - Math.abs(0.5625f - deviceRatio);
		}
		if (width <= 720) {
			val9 = 1.0f - Math.abs((1.0f) - deviceRatio);
		}
		double[] filerSize = {val1, val2, val3, val4, val5, val6, val7, val8, val9};
		double[] tempFiler = new double[9];
		System.arraycopy(filerSize, 0, tempFiler, 0, filerSize.length);
		// The sorted copy's last entry is the highest score, and it compares equal to the original
		// entry it came from.
		Arrays.sort(tempFiler);

		// Ties go to the first candidate listed; for 1080 by 1920, 1440/2560 scores 0.9975 and
		// wins.
		if (tempFiler[8] == filerSize[0]) {
			imageView.setImageResource(R.drawable.splashscreen_2800x1650);
		} else if (tempFiler[8] == filerSize[1]) {
			imageView.setImageResource(R.drawable.splashscreen_1800x2560);
		} else if (tempFiler[8] == filerSize[2]) {
			imageView.setImageResource(R.drawable.splashscreen_1800x2860);
		} else if (tempFiler[8] == filerSize[3]) {
			imageView.setImageResource(R.drawable.splashscreen_1440x2768);
		} else if (tempFiler[8] == filerSize[4]) {
			imageView.setImageResource(R.drawable.splashscreen_1440x2560);
		} else if (tempFiler[8] == filerSize[5]) {
			imageView.setImageResource(R.drawable.splashscreen_1440x2392);
		} else if (tempFiler[8] == filerSize[6]) {
			imageView.setImageResource(R.drawable.splashscreen_960x1600);
		} else if (tempFiler[8] == filerSize[7]) {
			imageView.setImageResource(R.drawable.splashscreen_720x1280);
		} else if (tempFiler[8] == filerSize[8]) {
			imageView.setImageResource(R.drawable.splashscreen_720x720);
		}
	}

	/**
	 * Shows a plain titled message with one button that just closes the dialog.
	 */
	public void showAlert(String message) {
		new AlertDialog.Builder(this)
			.setTitle("Alert")
			.setMessage(message)
			.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.show();
	}


	class UncaughtException implements Thread.UncaughtExceptionHandler {

		@Override
		public void uncaughtException(Thread thread, Throwable e) {
		}
	}

	/**
	 * Builds a notification without a channel id and posts it.
	 */
	public static void sendNotificationOld(Context context, String message) {
		Intent intent = new Intent(context, ExpensesClient.class);
		int version = Integer.parseInt(Build.VERSION.SDK);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
			.setContentTitle("ExpenseCo")
			.setContentText(message)
			.setSmallIcon(R.drawable.icon);
		NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		// Uses id 1, the same as sendNotification, so either call replaces a notification the
		// other one posted.
		manager.notify(1, builder.build());
	}

	/**
	 * Runs on each launch; creating a channel whose id already exists leaves that channel in
	 * place.
	 */
	private void createNotificationChannel() {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "ExpenseCo", importance);
			channel.setDescription("");
			// Register the channel with the system
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Posts on CHANNEL_ID with a content intent that reopens this activity when tapped.
	 */
	public static void sendNotification(Context context, String message) {
		Intent intent = new Intent(context, ExpensesClient.class);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
			.setContentTitle("ExpenseCo")
			.setContentText(message)
			.setSmallIcon(R.drawable.icon_bw)
			.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0));
		NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		// Id 1 means a new message replaces the previous one instead of adding another.
		manager.notify(1, builder.build());
	}

}
