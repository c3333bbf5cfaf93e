package com.dordator.expenses;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;

/**
 * Receipt screen that manages saving in the background and report submission. The activity itself
 * is the Runnable that the submit thread runs.
 */
public class ReceiptActivity extends FragmentActivity implements Runnable {
    PhotoAdapter mAdapter;
    TextView coverScreen;
    /**
     * 0 means no pending work, 1 means a submit waits for the save, 2 means opening the camera
     * waits for the save.
     */
    int backgroundFunction;
    boolean backgroundSaving;
    /**
     * 0 means the phase before upload, which shows dialog 2. 1 means the upload is running and
     * progressDialog is shown.
     */
    int submitState;
    Thread submitThread;
    ProgressDialog progressDialog;
    /**
     * Set when back is pressed during a save, and acted on when code 6 arrives.
     */
    boolean exitPressed;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;

    /**
     * Builds the dialogs by id for showDialog. Every one is modal: neither a back press nor a tap
     * outside closes it. Buttons that end a flow set the orientation back to
     * SCREEN_ORIENTATION_UNSPECIFIED so the screen can rotate again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 1:
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setMessage(R.string.dialog_authentication_failed);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String msg;
                if (preferences.getString("accounttype", "").compareTo("corporate") == 0) {
                    msg = getResources().getString(R.string.dialog_authentication_failed);
                } else if (preferences.getString("accounttype", "").compareTo("individual") == 0) {
                    msg = getResources().getString(R.string.dialog_authentication_failed_individual);
                }
                builder1.setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ReceiptActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ReceiptActivity.this);
                        SharedPreferences.Editor editor = preferences.edit();
                        // The stored "email" is removed before resubmitting. removeDialog(1) drops
                        // the cached dialog so the next failure builds a fresh one.
                        editor.remove("email");
                        editor.commit();
                        submitReport(false);
                        ReceiptActivity.this.removeDialog(1);
                    }
                });
                dialog = builder1.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                break;
            case 2:
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setMessage(R.string.dialog_payment_progress).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                break;
            case 3:
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setMessage(R.string.dialog_upload_progress).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                break;
            case 4:
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                // trials is read when the dialog is built and captured by the button listener.
                // removeDialog(4) in that listener makes the next showDialog(4) read the current
                // value again.
                final String trials = pref.getString("trials", "");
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
                                ReceiptActivity.this.removeDialog(4);
                                ReceiptActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                // Only the first matching branch runs. When "trials" is "0", the
                                // TRIAL, IN2 and IND skus get the expiry dialogs 9, 7 and 8.
                                // Otherwise the rating prompt shows if "submitted" is already set
                                // and "rated" is not.
                                if (preferences.getString("sku", "").compareTo("TRIAL") == 0 && trials.compareTo("0") == 0) {
                                    ReceiptActivity.this.showDialog(9);
                                } else if (preferences.getString("sku", "").compareTo("IN2") == 0 && trials.compareTo("0") == 0) {
                                    ReceiptActivity.this.showDialog(7);
                                } else if (preferences.getString("sku", "").compareTo("IND") == 0 && trials.compareTo("0") == 0) {
                                    ReceiptActivity.this.showDialog(8);
                                } else if (preferences.getBoolean("submitted", false) == true && preferences.getBoolean("rated", false) == false) {
                                    ReceiptActivity.this.showDialog(10);
                                }
                                // "submitted" is read above before it is set here. On a first
                                // non-trial submission it is still false, so the rating prompt can
                                // appear no sooner than the second. The TRIAL sku never sets it.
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
            case 5:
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
            case 6:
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
            case 7:
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(R.string.dialog_free_expired_title)
                        .setMessage(R.string.dialog_free_expired)
                        .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Yes opens dialog 12, which offers the agreement or a purchase.
                                // No does nothing, and the orientation is not reset here.
                                ReceiptActivity.this.showDialog(12);
                            }

                        })
                        .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                break;
            case 8:
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(R.string.dialog_individual_expired_title)
                        .setMessage(R.string.dialog_individual_expired)
                        .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Purchases go through AccountConsume (request 13), or through
                                // BBAccountPurchase (request 11) on BB10.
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
            case 9:
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(R.string.dialog_trial_expired_title)
                        .setMessage(R.string.dialog_trial_expired2)
                        .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ReceiptActivity.this.showDialog(12);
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
            case 10:
                String shareText = this.getString(R.string.dialog_rate);
                if (Util.isBB10() == true) {
                    shareText = this.getString(R.string.dialog_rate_bb);
                }
                dialog = new AlertDialog.Builder(ReceiptActivity.this).setTitle(R.string.dialog_title_rate).setMessage(shareText)
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // "rated" is set only on OK, after the store page is launched.
                                // Cancel leaves it false, so the prompt can come back after a
                                // later submission.
                                String url = "market://details?id=YOUR_APP_ID";
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(i);
                                SharedPreferences preferences = PreferenceManager
                                        .getDefaultSharedPreferences(ReceiptActivity.this);
                                SharedPreferences.Editor editor = preferences.edit();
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
            case 11:
                // Shown while the background save finishes. It is removed when code 6 arrives with
                // pending backgroundFunction work.
                dialog = new AlertDialog.Builder(this).setMessage(R.string.dialog_wait_saving).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                break;
            case 12:
                dialog = new AlertDialog.Builder(ReceiptActivity.this).setMessage(R.string.upgrade_text)
                        .setPositiveButton(R.string.agreement, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                SharedPreferences preferences = PreferenceManager
                                        .getDefaultSharedPreferences(getApplicationContext());
                                SharedPreferences.Editor editor = preferences.edit();
                                // Browser is launched only after the contract url and
                                // "isAgreement" are committed, using request code 12.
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
            case 13:
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(R.string.dialog_inactive_corporate_account_title)
                        .setMessage(R.string.dialog_inactive_corporate_account)
                        .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Removed rather than cached, so the dialog is rebuilt each time
                                // it is shown.
                                ReceiptActivity.this.removeDialog(13);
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

    boolean _activityLaunched, initLayout;
    View _enforcedSKView;

    @Override
    public void onBackPressed() {
        // Exiting during a save is put off until handleMessageCode gets code 6.
        if (backgroundSaving == true) {
            exitPressed = true;
        } else
            Util.stopApp(this);
    }

    @Override
    protected void onUserLeaveHint() {
        // Hides the soft keyboard and saves the note before the user leaves.
        if (_enforcedSKView != null) {
            Util.hideSoftKeyboard(this, _enforcedSKView);
            _enforcedSKView = null;
        }
        mAdapter.writeNote();
        super.onUserLeaveHint();
    }

    public void launchSettings(View v) {
        startActivityForResult(new Intent(this, SettingsActivity.class), 7);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only on devices with a hardware menu key: the key opens settings (request 7) after the
        // keyboard is hidden and the note is written. Returning false means no options menu is
        // shown.
        if (ConfigurationCheck.hasPermanentMenuKey(this)) {
            _activityLaunched = true;
            if (_enforcedSKView != null) {
                Util.hideSoftKeyboard(this, _enforcedSKView);
                _enforcedSKView = null;
            }
            mAdapter.writeNote();
            startActivityForResult(new Intent(this, SettingsActivity.class), 7);
        }
        return false;
    }

    /**
     * The pending code is consumed before the switch, so it is acted on at most once per call.
     */
    public void uploadFinished() {
        int result = getHandlerMsg();
        consumeHandlerMsg();
        switch (result) {
            case 8:
                showDialog(4);
                // Clearing submitThread sends later handleMessageCode calls to the no-submission
                // branch.
                submitThread = null;
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = preferences.edit();
                // Every purchased-report flag goes back to "NO" and "purchasedactivity" is
                // emptied, so each bought report covers one submission.
                editor.putString("isExpenseReport10Purchased", "NO");
                editor.putString("isExpenseReport20Purchased", "NO");
                editor.putString("isExpenseReport30Purchased", "NO");
                editor.putString("isExpenseReport40Purchased", "NO");
                editor.putString("isExpenseReport50Purchased", "NO");
                editor.putString("isExpenseReport60Purchased", "NO");
                editor.putString("purchasedactivity", "");
                editor.commit();
                // The submitted photos are deleted, then a new adapter and fresh layout and list
                // replace the old ones, so nothing from the old adapter stays on screen.
                mAdapter.deletePhotos();
                mAdapter = new PhotoAdapter(this, this);
                initLayout();
                initListview();

                break;
            case 11:
                showDialog(6);
                break;
            case 10:
                showDialog(5);
                break;
            case 9:
                showDialog(1);
                break;
            case 13:
                showDialog(8);
                break;
            case 12:
                showDialog(7);
                break;
        }
    }

    private void showCoverScreen() {
        coverScreen = new TextView(this);
        coverScreen.setGravity(Gravity.CENTER);
        coverScreen.setText(R.string.saving);
        coverScreen.setTextColor(Color.WHITE);
        // getTextSize returns pixels while setTextSize(float) takes sp, so the size grows with
        // screen density. For example, 14sp at density 2 is 28px and is set back as 28sp.
        coverScreen.setTextSize(1.0f * coverScreen.getTextSize());
        coverScreen.setBackgroundColor(Color.DKGRAY);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.receiptscreen);
        if (linearLayout != null) {
            // The cover fills receiptscreen and the other panels are hidden, so nothing can be
            // used while the save runs. Nothing changes if receiptscreen is missing.
            linearLayout.addView(coverScreen, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            FrameLayout banner_frame = (FrameLayout) findViewById(R.id.banner_frame);
            if (banner_frame != null) {
                banner_frame.setVisibility(View.GONE);
            }
            LinearLayout button_bar = (LinearLayout) findViewById(R.id.button_bar);
            if (button_bar != null) {
                button_bar.setVisibility(View.GONE);
            }

            View history_line = (View) findViewById(R.id.history_line);
            View history_bar = (View) findViewById(R.id.history_bar);
            if (history_bar != null) {
                history_bar.setVisibility(View.GONE);
            }
            View receiptHost = (View) ReceiptActivity.this.findViewById(R.id.tabhost);
            if (receiptHost != null) {
                receiptHost.setVisibility(View.GONE);
            }
            View activity_buttons = (View) ReceiptActivity.this.findViewById(R.id.activity_buttons);
            if (activity_buttons != null) {
                activity_buttons.setVisibility(View.GONE);
            }
        }
    }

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

            View history_line = (View) findViewById(R.id.history_line);
            if (history_line != null) {
                history_line.setVisibility(View.VISIBLE);
            }
            View history_bar = (View) findViewById(R.id.history_bar);
            if (history_bar != null) {
                history_bar.setVisibility(View.VISIBLE);
            }
            View receiptHost = (View) ReceiptActivity.this.findViewById(R.id.tabhost);
            if (receiptHost != null) {
                receiptHost.setVisibility(View.VISIBLE);
            }
            View activity_buttons = (View) ReceiptActivity.this.findViewById(R.id.activity_buttons);
            if (activity_buttons != null) {
                activity_buttons.setVisibility(View.VISIBLE);
            }
        }
        // Nulled in every case. handleMessageCode reads a non-null coverScreen to mean the cover
        // is up.
        coverScreen = null;
    }

    /**
     * Routes result codes from the submit thread and the background saver. A non-null submitThread
     * means a submission is running: the wait dialog for the current phase is closed first, then
     * the code picks the next step or the error dialog (1 auth failed, 2 upload failed, 3 I/O
     * failed, 4 free expired, 5 individual expired, 15 inactive corporate account).
     */
    public void handleMessageCode(int what) {
        if (submitThread != null) {
            if (submitState == 0)
                dismissDialog(2);
            else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
            switch (what) {
                case 0:
                    // Code 0 in phase 0 starts phase 1: a horizontal progress dialog and a new
                    // thread that runs this activity as its Runnable. Code 0 in phase 1 ends the
                    // submission.
                    if (submitState == 0) {
                        progressDialog = new ProgressDialog(this);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setMessage(getString(R.string.dialog_upload_progress));
                        progressDialog.setCancelable(false);
                        progressDialog.setProgressNumberFormat("");
                        progressDialog.setProgressDrawable(getDrawable(R.drawable.progress_drawable));
                        progressDialog.show();
                        submitState = 1;
                        submitThread = new Thread(this);
                        submitThread.start();
                    } else {
                        SharedPreferences sharedPreferences = PreferenceManager
                                .getDefaultSharedPreferences(this);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // Stores 8 under "Handler" before calling uploadFinished; 8 is the code
                        // that uploadFinished handles as a finished upload.
                        editor.putInt("Handler", 8);
                        editor.commit();
                        uploadFinished();
                    }
                    break;
                case 1:
                    showDialog(1);
                    break;
                case 2:
                    showDialog(5);
                    break;
                case 3:
                    showDialog(6);
                    break;
                case 5:
                    showDialog(8);
                    break;
                case 4:
                    showDialog(7);
                    break;
                case 15:
                    showDialog(13);
                    break;
            }
        } else {

            // With no submission running, only code 6 is acted on. It arrives when the background
            // save is done.
            if (what == 6) {
                // Back was pressed during the save (see onBackPressed), so the exit that was put
                // off happens now.
                if (exitPressed == true)
                    Util.stopApp(this);
                else {
                    mAdapter.refreshPhotos();
                    if (coverScreen != null) {
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                        // The cover screen stays up while the "PopUpDropdown" preference exists.
                        if (!pref.contains("PopUpDropdown"))
                            removeCoverScreen();
                    }

                    // backgroundFunction holds work that waited on the save: 1 resumes the submit,
                    // 2 opens the camera. It is reset to 0 before the work starts, so a repeated
                    // code 6 does not run it twice.
                    if (backgroundFunction != 0) {
                        removeDialog(11);
                        if (backgroundFunction == 1) {
                            backgroundFunction = 0;
                            submitReport(false);
                        } else if (backgroundFunction == 2) {
                            backgroundFunction = 0;
                            _activityLaunched = true;
                            mAdapter.refreshPhotos();
                            // The camera opens only while the current activity holds fewer than 60
                            // receipts, no save is running and camera permission is granted.
                            // "cf_workorder" is cleared first.
                            if (mAdapter.getCurrentActivityCount() < 60) {
                                if (checkBackgroundSaving() == true) {
                                    if (checkCameraPermission()) {
                                        SharedPreferences sharedPreferences = PreferenceManager
                                                .getDefaultSharedPreferences(this);
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.remove("cf_workorder");
                                        editor.commit();
                                        startActivityForResult(new Intent(ReceiptActivity.this, CameraActivity.class),
                                                5);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the DATA column of the first row, or null when the query has no rows.
     */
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


    private String getPathForFiles(Uri uri) {
        String localPath = Util.getPathFromUrl(getApplicationContext(), uri);
        return localPath;
    }

    protected void startLocationUpdates() {

        // Updates are delivered on the main looper, so locationCallback runs on the UI thread.
        LocationRequest locationRequest = new LocationRequest();
        fusedLocationClient.requestLocationUpdates(locationRequest,
                locationCallback,
                Looper.getMainLooper());
    }


    protected void stopLocationUpdates() {
        // Must be passed the same callback instance that was registered in startLocationUpdates.
        fusedLocationClient.removeLocationUpdates(locationCallback);
    }
}
