package com.dordator.expenses;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Receipt list screen. onActivityResult dispatches every returning child screen by request code.
 */
public class ReceiptActivity extends FragmentActivity implements Runnable {

    String imageFileName;
    int imageWidth = 0;
    int imageHeight = 0;
    byte[] imageData = null;
    /**
     * Descriptor for a single gallery pick, read by a SavePhotoTask started without arguments.
     */
    ParcelFileDescriptor imageFd = null;
    /**
     * One descriptor per multi-picked gallery item. Failed or oversized items stay null.
     */
    ParcelFileDescriptor[] imageFds = null;
    /**
     * Paths from a multi-document import. Paths that cannot be resolved stay null.
     */
    String[] imagePDFFiles = null;
    String copyScan;
    boolean multiActivity = false;
    boolean hasCustomFields = false;
    /**
     * Set when a SavePhotoTask starts for a camera capture.
     */
    boolean backgroundSaving = false;
    PhotoAdapter mAdapter = null;
    EditTextIME notesView = null;
    boolean _activityLaunched = false;
    boolean initLayout = false;
    /**
     * Static, so the value is shared by every instance. It is cleared when request 14 returns.
     */
    private static boolean isDropdownActive = false;
    /**
     * XML files that receive the dropdown result when request 14 returns OK.
     */
    List<String> importPDFXMLFilesToWrite;
    /**
     * Orders the request-14 XML writes with other writers when custom fields are on.
     */
    CountDownLatch importPDFCFWriteSemaphore;

    /**
     * Handles results by request code. Camera captures come back as 5, gallery picks as 1,
     * document imports as 1235, dropdown screens as 14 and 15, and the settings and purchase
     * screens as 7, 11 and 13.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {

        Util.writeLog("ReceiptActivity: onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + "\n");
        super.onActivityResult(requestCode, resultCode, data);
        // The banner is reloaded for every result, including request 50, which stops the app.
        Util.reloadBanner(this, "title_screen");
        // Requests 50 and 12 act without looking at the result data.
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
            // An OK result from 13 opens AccountPurchase, whose result comes back as 11.
            if (requestCode == 13) {
                if (resultCode == Activity.RESULT_OK) {
                    Intent setting = new Intent(ReceiptActivity.this, AccountPurchase.class);
                    startActivityForResult(setting, 11);
                }
            } else if (requestCode == 11) {
                if (resultCode == Activity.RESULT_OK) {
                    // When receipts exist, this flag makes the return from settings (request 7)
                    // submit the report.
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
            } else if (requestCode == 7) {
                // returning from the settings screen
                try {
                    // The SKU and custom-field flag are re-read because the settings screen may
                    // have changed them.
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
                            // With custom fields off, every stored "cf#" key is removed.
                            if(keyString.substring(0,3).equals("cf#")) {
                                prefsEditor.remove(keyString);
                            }
                        }
                        prefsEditor.commit();
                    }

                    SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                    // Multipage mode is switched off on every return from settings.
                    prefsEditor.putBoolean("multipage", false);
                    prefsEditor.commit();

                    multiActivity = sharedPrefs.getBoolean("MultiActivity", false);
                    // The adapter is rebuilt before initLayout and initListview, which then use
                    // the new instance.
                    mAdapter = new PhotoAdapter(this, this);
                    initLayout();
                    initListview();

                    if(requestCode == 7) {
                        SharedPreferences sharedPrefs2 = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
                        // authenticateSettings is consumed once: the report is submitted, then the
                        // key is removed so a later return from settings does not submit again.
                        if(sharedPrefs2.getBoolean("authenticateSettings", false) == true) {
                            submitReport(true);
                            SharedPreferences.Editor prefsEditorB = sharedPrefs2.edit();
                            prefsEditorB.remove("authenticateSettings");
                            prefsEditorB.commit();
                        }
                    }
                } catch (Exception e) {
                }
            } else if (requestCode == 5) {

                if (resultCode == Activity.RESULT_OK) {
                    Bundle b;

                    Util.writeLog("ReceiptActivity: onActivityResult return from camera\n");
                    // Image state is reset before the extras are read, so values from an earlier
                    // capture are never reused.
                    String filename = "";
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
                        // The background save starts only with a copyScan value and positive
                        // dimensions. Otherwise the file name is just recorded.
                        if(copyScan != null && imageWidth > 0 && imageHeight > 0) {
                            backgroundSaving = true;
                            (new SavePhotoTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filename, Integer.toString(imageWidth), Integer.toString(imageHeight), copyScan);
                        }
                        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                        // Continuous mode reopens the camera after each capture. If PopUpDropdown
                        // is set, the relaunch is deferred: fromCamera is stored, and the handlers
                        // for 14 and 15 reopen the camera.
                        if(sharedPrefs.getBoolean("continuous_photos", false) == true) {
                            if(!sharedPrefs.contains("PopUpDropdown")) {
                                mAdapter.refreshPhotos();
                                // The receipt cap is 60. At 60 or more, a dialog is shown instead
                                // of the camera.
                                if (mAdapter.getCurrentActivityCount() < 60) {
                                    if (checkBackgroundSaving() && checkCameraPermission()) {
                                        Intent intent = new Intent(this, CameraActivity.class);
                                        ActivityOptions options =
                                                ActivityOptions.makeSceneTransitionAnimation(this);
                                        startActivityForResult(intent, 5, options.toBundle());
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
                                startActivityForResult(intent, 5);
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
                            // The title view is looked up by name in the android package. It may
                            // not exist, hence the null check.
                            int alertTitleId = getResources().getIdentifier("alertTitle", "id", "android");
                            TextView alertTitle = (TextView) passalert.findViewById(alertTitleId);
                            if (alertTitle != null)
                                alertTitle.setGravity(Gravity.CENTER);
                        }
                        mAdapter.refreshPhotos();
                    } else {
                        // An OK result without data restarts the camera.
                        if (checkBackgroundSaving() && checkCameraPermission()) {
                            Util.writeLog("ReceiptActivity: onActivityResult data==null, restart camera\n");
                            Intent intent = new Intent(this, CameraActivity.class);
                            startActivityForResult(intent, 5);
                        }
                    }
                    // This is set for every OK camera result, with or without data.
                    _activityLaunched = true;
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                    // Cancelling the camera in multipage mode ends the page series, and the
                    // collected pages are stitched.
                    if (sharedPrefs.getBoolean("multipage", false) == true) {
                        stitchImages();
                    }
                } else {
                    // something went wrong so delete any partial multipage files
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                    // multipagefiles is a ';'-separated list. Only the part before '/' in the
                    // first entry is used as the base name. For example, "abc/1;abc/2" deletes the
                    // local "abc" plus ".DAT".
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
                    // The three multipage keys are cleared on any other result code, whether or
                    // not a file was deleted.
                    SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                    prefsEditor.remove("multipagefiles");
                    prefsEditor.remove("multipage");
                    prefsEditor.remove("multipagethumb");
                    prefsEditor.commit();
                }
            } else if (requestCode == 9) {
                // notes entry screen returning value
                if (resultCode == Activity.RESULT_OK) {
                    // The notes are appended, not replaced. notesView is then cleared so a later
                    // result cannot write into a stale view.
                    String notes = data.getStringExtra("notes_string");
                    if (notesView != null) {
                        notesView.append(notes);
                        notesView.requestFocus();
                    }
                    notesView = null;
                }
            } else if (requestCode == 1) {
                // A single gallery pick arrives in getData and a multiple pick in getClipData.
                if(data != null ) {
                    if (data.getData() != null) {
                        Uri uri = data.getData();
                        try {
                            ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(uri, "r");
                            // Files of 8,000,000 bytes or more are closed and rejected with a
                            // dialog. A size of -1, reported when the size is unknown, passes this
                            // check.
                            if(fd.getStatSize() < 8000000L) {
                                imageFd = fd;
                                imageFileName = null;
                                (new SavePhotoTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                fd.close();
                                AlertDialog alertDialog = null;
                                alertDialog =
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
                        // There is one slot per picked item. Items that fail to open or are too
                        // large leave their slot null.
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
                        // One oversized item blocks the whole batch: no task starts, and the
                        // dialog is shown. The descriptors already opened for the other items stay
                        // in imageFds.
                        if(errorTooLarge) {
                            AlertDialog alertDialog = null;
                            alertDialog =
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
                            // The cap counts the new picks too. For example, 55 existing plus 4
                            // picked is 59 and is accepted; 55 plus 5 is 60 and is rejected.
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
            } else if (requestCode == 14) {
                // The dropdown flag is cleared before the result code is checked, so it resets on
                // any outcome.
                isDropdownActive = false;
                if (resultCode == Activity.RESULT_OK) {
                    
                    if (importPDFXMLFilesToWrite != null && !importPDFXMLFilesToWrite.isEmpty()) {
                        // This copies the list so the background loop walks a fixed set of files
                        // while onPostExecute clears the shared field on the main thread.
                        List<String> filesToWrite = new ArrayList<>(importPDFXMLFilesToWrite);
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    // With custom fields on, the writes wait on
                                    // importPDFCFWriteSemaphore first. The countDown in the
                                    // finally block releases the next waiter even if a write fails
                                    // or the thread is interrupted.
                                    if (hasCustomFields) {
                                        importPDFCFWriteSemaphore.await();
                                    }

                                    for (String xmlFile : filesToWrite) {
                                        try {
                                        
                                            // The same tag/result pair is written into every
                                            // queued XML file. The filename extra must be present,
                                            // but only the tag and result reach writeXML.
                                            if (data.hasExtra("tag") && data.hasExtra("result") && data.hasExtra("filename")) {
                                                String activityTag = data.getStringExtra("tag");
                                                String activityResult = data.getStringExtra("result");
                                                String activityFilename = data.getStringExtra("filename");
                                                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ReceiptActivity.this);
                                                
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
                                    // This restores the interrupt flag. Any files not yet written
                                    // are skipped, and the finally block still counts the latch
                                    // down.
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
                                // This runs on the main thread once all writes are done; clearing
                                // the list stops the same files from being written on the next
                                // result.
                                if (importPDFXMLFilesToWrite != null) {
                                    importPDFXMLFilesToWrite.clear();
                                }
                                if (mAdapter != null) {
                                    mAdapter.refreshPhotos();
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else if(data != null && data.hasExtra("tag") && data.hasExtra("result") &&data.hasExtra("filename")) {
                        // The "_text" suffix is added to the tag before it is queued.
                        String tag = data.getStringExtra("tag") + "_text";
                        String result = data.getStringExtra("result");
                        String filename = data.getStringExtra("filename");
                        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

                        if(tag != null && result != null && filename != null) {
                            String updateFile = sharedPrefs.getString("UpdateFile", "");
                            String updateFileTag = sharedPrefs.getString("UpdateFileTag", "");
                            String updateFileText = sharedPrefs.getString("UpdateFileText", "");
                            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                            // UpdateFile, UpdateFileTag and UpdateFileText are parallel ';' lists,
                            // newest first. For example, stored "a.png" plus new "b.png" gives
                            // "b.png;a.png", and the tag and text lists grow the same way.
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
                        // In continuous mode, a dropdown that was opened straight from a capture
                        // (fromCamera) reopens the camera. fromCamera is removed whichever path
                        // runs, so the relaunch happens once per capture.
                        if(sharedPrefs.getBoolean("continuous_photos", false) == true) {
                            if (sharedPrefs.getBoolean("fromCamera", false) == true) {
                                mAdapter.refreshPhotos();
                                if (mAdapter.getCurrentActivityCount() < 60) {
                                    if (checkBackgroundSavingPhoto() && checkCameraPermission()) {
                                        Intent intent = new Intent(this, CameraActivity.class);
                                        startActivityForResult(intent, 5);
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
                    // On cancel, every listed image whose name appears inside the returned
                    // filename is deleted together with its .DAT, .JPG and .ABI siblings.
                    if(data != null) {
                        String filename = data.getStringExtra("filename");
                        for(int k=0;k<mAdapter.imagelist.length;k++) {
                            String dimagefile = mAdapter.imagelist[k].getName();
                            // The last four characters are dropped as the extension. For example,
                            // "IMG1.png" becomes "IMG1".
                            String imageName = dimagefile.substring(0, dimagefile.length()-4);
                            if(filename.indexOf(imageName) != -1) {
                                // delete the root photo file because we cancelled this
                                String filepath = mAdapter.imagelist[k].getPath();
                                File file = new File(filepath);
                                file.delete();
                                // replace changes every ".png" in the path. A path without ".png"
                                // maps back to the file already deleted above.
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
            } else if (requestCode == 15) {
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
                            // UpdatePopUp* are parallel ';'-separated lists with the newest entry
                            // first. Entries at the same index belong to the same receipt.
                            if (updateFile.length() > 0) {
                                prefsEditor.putString("UpdatePopUpFile", filename + ";" + updateFile);
                                // A fixed tag value is prepended for each queued entry.
                                prefsEditor.putString("UpdatePopUpTag", "16842961;" + updateFileTag);
                                // A missing extra still adds an empty slot so every list keeps the
                                // same entry count. For example, no date with stored "d1" gives
                                // ";d1".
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
                                // When the queue is empty, only extras that are present are
                                // stored. Absent fields keep whatever value is already in
                                // preferences.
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
                        if(sharedPrefs.getBoolean("continuous_photos", false) == true) {
                            if(sharedPrefs.getBoolean("fromCamera", false) == true) {
                                mAdapter.refreshPhotos();
                                if (mAdapter.getCurrentActivityCount() < 60) {
                                    if (checkBackgroundSaving() && checkCameraPermission()) {
                                        Intent intent = new Intent(this, CameraActivity.class);
                                        startActivityForResult(intent, 5);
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
                    if(data != null) {
                        String filename = data.getStringExtra("filename");
                        for(int k=0;k<mAdapter.imagelist.length;k++) {
                            String dimagefile = mAdapter.imagelist[k].getName();
                            String imageName = dimagefile.substring(0, dimagefile.length()-4);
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
                // This check runs after every request-15 result. On the OK path the inner block
                // has already removed and committed fromCamera, so this sees false and the camera
                // is not launched twice.
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                if(sharedPrefs.getBoolean("continuous_photos", false) == true) {
                    if(sharedPrefs.getBoolean("fromCamera", false) == true) {
                        mAdapter.refreshPhotos();
                        if (mAdapter.getCurrentActivityCount() < 60) {
                            if (checkBackgroundSaving() && checkCameraPermission()) {
                                Intent intent = new Intent(this, CameraActivity.class);
                                startActivityForResult(intent, 5);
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
            } else if (requestCode == 1235) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    imagePDFFiles = null;
                    if (data.getClipData() != null) {
                        int count = data.getClipData().getItemCount();
                        ArrayList<Uri> uriList = new ArrayList<Uri>();
                        for (int i = 0; i < count; i++)
                            uriList.add(data.getClipData().getItemAt(i).getUri());
                        String[] pathList = new String[uriList.size()];
                        for(int item = 0; item < uriList.size(); ++item) {
                            // Items whose path cannot be resolved leave a null slot in pathList.
                            String path = Util.getPathFromUrl(this.getApplicationContext(), (Uri) uriList.get(item));
                            if(path != null)
                                pathList[item] = path;
                        }
                        imagePDFFiles = pathList;
                        // The cap counts every picked file. The task receives only the first path,
                        // and the full list stays in imagePDFFiles.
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
                            // A single picked document is resolved to a path first and passed with
                            // the same trailing arguments as the multi-pick case.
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
    
}
