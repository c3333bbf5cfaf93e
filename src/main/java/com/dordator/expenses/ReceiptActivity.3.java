package com.dordator.expenses;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.common.api.GoogleApiClient;

public class ReceiptActivity extends FragmentActivity implements Runnable {

    boolean activityIsActive;
    private GoogleApiClient mGoogleApiClient;
    boolean _activityLaunched, activityHasFocus;
    boolean initLayout;
    View lastv, _enforcedSKView;
    ProgressDialog progressDialog;
    EditTextIME notesView;
    private static boolean isDropdownActive;
    PhotoAdapter mAdapter;


    /**
     * Checks, in order, for a camera, the receipt limit, purchase state, and the one-time tip,
     * then starts the camera for request code 5. Any exception is shown as an alert.
     */
    public void takePicturePressed() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            AlertDialog d = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.alert_dialog_icon)
                    .setTitle(R.string.dialog_no_camera_title)
                    .setMessage(R.string.dialog_no_camera)
                    .setNeutralButton(R.string.alert_dialog_ok, null)
                    .show();
            // The dialog can only be closed with its button, not by back or an outside tap.
            d.setCanceledOnTouchOutside(false);
            d.setCancelable(false);
            return;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        if (_enforcedSKView != null) {
            Util.hideSoftKeyboard(this, _enforcedSKView);
            _enforcedSKView = null;
        }
        PreferenceManager.getDefaultSharedPreferences(this);

        mAdapter.refreshPhotos();

        // The photos are refreshed just before this check so the count is current. At 60 or more,
        // no further capture is started.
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

        // The two reads use different defaults. If "MultiActivity" is unset, only the
        // current-activity check can block. If it is true, either check can block. If it is false,
        // neither does.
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

            // The flag is cleared before the tip is shown, so the tip appears at most once, even
            // if the dialog is never confirmed.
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
                                    // This is set before the permission check, so it stays true
                                    // even when the camera is not started.
                                    _activityLaunched = true;

                                    if (!checkCameraPermission()) return;

                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(thiscontext).edit();
                                    // Any stored "cf_workorder" is cleared before each camera
                                    // launch, on both paths.
                                    editor.remove("cf_workorder");
                                    editor.commit();
                                    Intent i = new Intent(ReceiptActivity.this, CameraActivity.class);
                                    Util.writeLog("ReceiptActivity: Starting Camera (1)");
                                    startActivityForResult(i, 5);
                                }
                            }
                        })
                        .show();

                d.setCanceledOnTouchOutside(false);
                d.setCancelable(false);

                TextView textView = (TextView) d.findViewById(android.R.id.message);
                textView.setGravity(Gravity.CENTER);
                // The title view is looked up by name in the "android" package and may be absent,
                // hence the null check.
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

                // This uses the same request code, 5, as the tip path, but adds a scene
                // transition.
                startActivityForResult(i, 5, ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
            }
        } catch (Exception e) {
            showAlert(e.getMessage());
        }
    }

    public void launchNotesScreen(View v) {
        Intent i = new Intent(this, NotesActivity.class);
        // The notes field is expected three parents above the tapped view, and its result comes
        // back under request code 9.
        View notesLayout = (View) ((View) ((View) v.getParent()).getParent()).getParent();

        if (notesLayout != null) {
            notesView = (EditTextIME) notesLayout.findViewById(R.id.receipt_notes);
        } else {
            notesView = null;
        }
        startActivityForResult(i, 9);
    }

    public void launchDropDownScreen(View v, String keyName, String keyTag, String strKeyInstructions, String strKeyToolTip, boolean searchbox, String s, String filename) {
        Intent i = new Intent(this, DropdownActivity.class);
        // The row is taken two parents above the tapped view so the result for request 14 can be
        // written back into it.
        lastv = (View) ((View) (v.getParent())).getParent();
        i.putExtra("tag", keyTag);
        i.putExtra("instructions", strKeyInstructions);
        i.putExtra("tooltip", strKeyToolTip);
        i.putExtra("searchbox", searchbox);
        i.putExtra("searchboxtitle", s);

        i.putExtra("fromMain", true);
        i.putExtra("uiname", keyName);
        i.putExtra("filename", filename);
        // This is static, so it is shared by all instances of this screen.
        isDropdownActive = true;
        startActivityForResult(i, 14);
    }

    public void launchDate(View v) {
        DatePickerFragment newFragment = new DatePickerFragment();
        newFragment.setView(v);
        newFragment.show(this.getSupportFragmentManager(), "datePicker");
    }

    public void launchTime(View v) {
        TimePickerFragment newFragment = new TimePickerFragment();
        newFragment.setView(v);
        newFragment.show(this.getSupportFragmentManager(), "timePicker");
    }

    @Override
    public void onPause() {

        Util.writeLog("ReceiptActivity: onPause");

        if (_enforcedSKView != null) {
            Util.hideSoftKeyboard(this, _enforcedSKView);
            _enforcedSKView = null;
        }

        // Location updates are stopped through the same route they were started by: the API client
        // when one exists, otherwise the utility class.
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

    @Override
    public void onResume() {

        removeCoverScreen();

        if (_enforcedSKView != null) {
            Util.hideSoftKeyboard(this, _enforcedSKView);
            _enforcedSKView = null;
        }

        startLocationUpdates();

        // While the handler message is 14, the progress dialog stays open across resumes. Any
        // other value dismisses it.
        if (this.getHandlerMsg() != 14 && progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // These handler messages finish the upload and rebuild the adapter, layout and list from
        // scratch.
        if ((this.getHandlerMsg() == 8) || (this.getHandlerMsg() == 10) || (this.getHandlerMsg() == 11) || (this.getHandlerMsg() == 12) || (this.getHandlerMsg() == 13)) {
            uploadFinished();
            mAdapter = new PhotoAdapter(this, this);
            initLayout();
            initListview();
        }

        String command = "";
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // A non-empty "url_action" takes precedence over "command". Only in the fallback path are
        // both keys cleared, so a stored "command" is used once.
        String url_action = sp.getString("url_action", "");
        if (url_action.length() == 0) {
            url_action = sp.getString("command", "");
            SharedPreferences.Editor editor = sp.edit();
            editor.remove("url_action");
            editor.remove("command");
            editor.commit();
        }
        command = url_action;

        // The keys are cleared before launching, so a later resume does not open the camera again
        // for the same request.
        if (command.equals("addreceipt")) {
            SharedPreferences.Editor editor = sp.edit();
            editor.remove("url_action");
            editor.remove("command");
            editor.commit();

            // super.onResume() must still run before this early return, because the framework
            // requires it on every path through onResume.
            if (!checkCameraPermission()) {
                super.onResume();
                return;
            }

            Intent i = new Intent(ReceiptActivity.this, CameraActivity.class);
            startActivityForResult(i, 5);
        }

        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        activityHasFocus = hasFocus;
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onStart() {
        activityIsActive = true;
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
        super.onStart();
    }

    @Override
    public void onStop () {
        // This is reset on stop, so it only reflects a launch made while the screen was last
        // visible.
        _activityLaunched = false;
        activityIsActive = false;
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

}
