package com.dordator.expenses;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

public class ReceiptActivity extends FragmentActivity
		implements Runnable {
	boolean _activityLaunched = false;
	boolean hasCustomFields;
	int submitState;
	String imageFileName;
	String[] imageStitchFiles;
	private Handler handler;
	boolean multipageOngoing;
	static final Charset ISO_CHARSET = Charset.forName("ISO-8859-1");
	Dialog popup;
	View textEntryView;
	PhotoAdapter mAdapter;
	ProgressDialog progressDialog;
	Thread submitThread;
	boolean activityIsActive;
	private Context mContext;


		/**
		 * The multipage state is cleared with commit before stitching starts, so a repeated call
		 * cannot stitch the same files twice.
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
			multipageOngoing = false;

			//convert string to string array
			String[] imageFiles = scannedFiles.split(";");

			if(hasCustomFields) {
				// Only the text before the first '/' of the first file is passed on.
				String[] imageFile = imageFiles[0].split("/");
				Util.addPopupCF(getApplicationContext(), imageFile[0]);
				mAdapter.refreshPhotos();
			}

			imageStitchFiles = imageFiles;
			new SavePhotoTask().execute();
		}
	}				

	/**
	 * When the screen is showing, any stored result is cleared and the message goes straight to
	 * the handler. Otherwise codes 0-5 are saved as 8-13 for later pickup, and any other code
	 * clears the stored value.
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
			if(submitThread == null || submitState == 0)
				return;

			SharedPreferences sharedPref =
					PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sharedPref.edit();
			switch(msg) {
				case 0:
					editor.putInt("Handler",8);
					break;
				case 1:
					editor.putInt("Handler",9);
					break;
				case 2:
					editor.putInt("Handler",10);
					break;
				case 3:
					editor.putInt("Handler",11);
					break;
				case 4:
					editor.putInt("Handler",12);
					break;
				case 5:
					editor.putInt("Handler",13);
					break;
				default:
					editor.remove("Handler");
					break;
			}
			editor.commit();
		}
	}
	public void consumeHandlerMsg() {
		SharedPreferences sharedPref =
				PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove("Handler");
		editor.commit();
	}
	/**
	 * Returns -1 when no message is stored.
	 */
	public int getHandlerMsg() {
		SharedPreferences sharedPref =
				PreferenceManager.getDefaultSharedPreferences(this);
		int activityMessage = sharedPref.getInt("Handler", -1);
		return activityMessage;
	}

	/**
	 * The outcome is reported only through sendHandlerMsg codes: 0 success, 1 authentication, 2
	 * upload, 3 IO, 4 trial expired, 5 individual expired, 15 corporate account disabled.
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
				// 14 marks a receipt upload in progress; sendHandlerMsg later overwrites or
				// removes it.
				editor.putInt("Handler", 14);
				editor.commit();
				Util.sendReceipts(getApplicationContext(), progressDialog, imageFiles);
			}
			sendHandlerMsg(0);
		} catch (AuthenticationFailedException e) {
			Util.writeLog("AuthenticationFailedException:" + e.getMessage());
			sendHandlerMsg(1);
		} catch (CorpAccountDisabledFailedException e) {
			Util.writeLog("CorpAccountDisabledFailedException:" + e.getMessage());
			sendHandlerMsg(15);
		} catch (TrialExpiredException e) {
			Util.writeLog("TrialExpiredException:" + e.getMessage());
			sendHandlerMsg(4);
		} catch (IndividualExpiredException e) {
			Util.writeLog("IndividualExpiredException:" + e.getMessage());
			sendHandlerMsg(5);
		} catch (UploadFailedException e) {
			Util.writeLog("UploadFailedException:" + e.getMessage());
			sendHandlerMsg(2);
		} catch (IOException e) {
			Util.writeLog("IOException:" + e.getMessage());
			sendHandlerMsg(3);
		}
	}

	/**
	 * The dialog can be closed only with its button, not by back or an outside touch.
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

	public void launchHistoryActivity(View view) {
		Intent intent = new Intent(this, HistoryActivity.class);
		startActivityForResult(intent, 10);
	}

	public void launchManualReceiptMenu(View view) {

		SharedPreferences sharedPref =
				PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPref.edit();
		// cf_workorder is cleared every time the menu opens.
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
				for (Map.Entry<String,CFUIDef> element : customMenu.entrySet()) {
					// key and takePhoto are captured per entry so each button opens its own custom
					// layout.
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



	public void manualReceiptScanReceipt(View view) {
		popup.dismiss();
		SharedPreferences sharedPref =
				PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove("uiname");
		editor.commit();
		takePicturePressed();
	}
	public void manualReceiptScanMultipageReceipt(View view) {
		popup.dismiss();
		SharedPreferences sharedPref =
				PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove("uiname");

		// The continuous photo setting is remembered and switched off for the multipage capture;
		// stitchImages later reads the multipage flag.
		boolean continuousPhotosState = sharedPref.getBoolean( "continuous_photos", false);
		if(continuousPhotosState)
			editor.putBoolean("continuous_photos_restore",true);

		editor.remove("continuous_photos");
		editor.putBoolean("multipage",true);
		editor.commit();

		multipageOngoing = true;
		takePicturePressed();

	}
	public void manualReceiptImportPdf(View view) {
		popup.dismiss();
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		// Several PDFs may be picked; the result comes back under request code 1235.
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("application/pdf");
		startActivityForResult(intent, 1235);
	}

	public void manualReceiptNoReceipt(View view) {
		SharedPreferences sharedPref =
				PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPref.edit();
		// Clears any custom layout left from an earlier custom entry.
		editor.remove("uiname");
		editor.commit();
		manualReceiptNoReceipt1(view);
	}
	public void manualReceiptNoReceipt1(View view) {
		popup.dismiss();
		if(hasCustomFields)
			showCoverScreen();
		// The list is refreshed first so the 60 receipt limit counts current entries.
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

	public void manualReceiptCustom(View view, String uiname, boolean takePhoto) {
		SharedPreferences sharedPref =
				PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPref.edit();
		// uiname is committed before the capture or save starts, so the next step sees the custom
		// key.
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
	 * Input length must be even; each pair of hex digits becomes one char in 0-255. Example:
	 * "6162" gives "ab".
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
		char[] charArray = data.toCharArray();
		StringBuilder hexBuilder = new StringBuilder(200);
		for (char c : charArray) {
			hexBuilder.append(String.format("%02x", (int) c));
		}
		return hexBuilder.toString();
	}
	/**
	 * k1 must be at least as long as a, while k2 is cycled and must be non-empty when a is not.
	 */
	static byte[] xorWithKey(byte[] a,byte[] k1,byte[] k2) {
		byte[] out = new byte[a.length];
		for (int i = 0; i < a.length; i++) {
			out[i] = (byte) (a[i] ^ k1[i] ^ k2[i % k2.length]);
		}
		return out;
	}

	/**
	 * Produces the same bytes and address as encryptEmailServer, with the conversions inlined.
	 */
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
	 * The email must contain '@'; only the parts before the first and second '@' are used. Both
	 * hex halves are padded with 'f' to the same length, so xorWithKey can index the domain bytes
	 * at every user byte. Example: user "ab" (hex "6162") against domain "x.io" (8 hex digits)
	 * becomes "6162ffff". The plain user part is kept before '#' in the returned address.
	 */
	static String encryptEmailServer(String email) {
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

			// Filler is repeated until it is at least as long as the longer hex string; any extra
			// length is harmless because xorWithKey cycles it.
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
		String url_name = hexToString(user_hex);
		String domain_name = hexToString(domain_hex);
		String filler_name = hexToString(filler_hex);

		// ISO-8859-1 maps chars 0-255 one to one onto bytes, so these char and byte round trips
		// lose nothing.
		byte[] return_bytes = xorWithKey(url_name.getBytes(ISO_CHARSET),
				domain_name.getBytes(ISO_CHARSET),
				filler_name.getBytes(ISO_CHARSET));
		//hex-encode the result again, then convert it to base 32 with digits 0-9a-v
		String conversion = StringtoHex( new String( return_bytes,ISO_CHARSET) );
		conversion = convert32(conversion);

		return "receipts-" + email_field[0] + "#" + conversion + "@mail-intake.example";
	}

	/**
	 * Each 14-digit hex chunk fits in a long, because 16^14 = 2^56 is below Long.MAX_VALUE. Chunks
	 * are converted on their own and appended unpadded, so the output generally differs from
	 * convert32 for the same input.
	 */
	static String convert32Old(String in)
	{
		String result="";
		int length = (int)(in.length()/14)+1;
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
	 * Converts a lowercase hex string to base 32 by repeated long division of the whole digit
	 * array, so it has no size limit. Each pass divides by 32, keeps the quotient digits in the
	 * front of digits and prepends the remainder. Example: "ff" = 255 gives 7 remainder 31, so the
	 * result is "7v". Leading zeros are dropped, and empty input gives "0".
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
			// Only the characters 0-9 and a-f are valid input; any other character gives -1 and
			// corrupts the result.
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
				// flag stays below 16*32 = 512, so int never overflows however long the input is.
				flag = flag * div + digits[i];
				//Once you get a value from the digits array
				//    that divides into base, you can divide flag
				//    by base and store the result into the next
				//    position of the digits array.
				//The remainder is carried on and the process repeats.
				if (flag >= base) {
					int divNum = (int)flag / base;
					//This is an iteration counter for the digits array.
					//  The internal loop counter is not used
					//  because any further iterations are utter waste.
					digits[count++] = divNum;
					flag = (int)flag % base;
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
			// Remainders arrive least significant first, so each one is prepended.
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
	public void manualEmailReceipt(View view) {
		popup.dismiss();
		mContext = getApplicationContext();
		SharedPreferences sharedPref =
				PreferenceManager.getDefaultSharedPreferences(mContext);
		String emailValue = sharedPref.getString("email","");

		if (emailValue.isEmpty()) {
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
							// The email is stored lowercased and authenticateSettings is reset
							// before settings opens under request code 7.
							editor.putString("email", email_text.toLowerCase());
							editor.putBoolean("authenticateSettings", false);
							editor.commit();

							//launch settings
							_activityLaunched = true;
							Intent intent = new Intent(ReceiptActivity.this, SettingsActivity.class);
							startActivityForResult(intent, 7);
						}
					});
			final Dialog emailDialog = alertDialog.create();

			EditText dialogEditText = (EditText) textEntryView.findViewById(R.id.email_edit);
			//show soft keyboard when the field gets focus and no hardware keyboard is present
			dialogEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean iHasFocus) {
					// The field is cleared on every focus change, on loss as well as gain.
					EditText userText = (EditText) v;
					userText.setText("");
					if (iHasFocus) {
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
			// alertTitle is looked up by name and may be absent when a custom title is set, hence
			// the null check.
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
			startActivity(emailIntent);
		}
	}

}
