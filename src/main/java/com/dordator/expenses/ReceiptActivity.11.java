package com.dordator.expenses;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import androidx.fragment.app.FragmentActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class ReceiptActivity extends FragmentActivity implements
Runnable
{
    /**
     * Message code posted to handler when a save run ends.
     */
    private static final int WRITE_FILE_FAILED = 6;
	/**
	 * Pixel width used when rendering PDF pages to bitmaps.
	 */
	private static final long THUMBNAIL_WIDTH_PDF = 1111;

	String imageFileName, copyScan;
	ParcelFileDescriptor imageFd;
	ParcelFileDescriptor [] imageFds;
	Bitmap imageBmp;
	String [] imageStitchFiles;
	String [] imagePDFFiles;
	boolean backgroundSaving, hasCustomFields;
	int backgroundSavingCount, imageWidth, imageHeight;
	byte[] imageData;
	List<String> importPDFXMLFilesToWrite;
	/**
	 * Counted down by SavePhotoTask once the list of imported PDF record names is complete.
	 */
	CountDownLatch importPDFCFWriteSemaphore;
    PhotoAdapter mAdapter;
	private Handler handler;

    /**
     * Saves pending image input in the background. The source is chosen in this order: stitch
     * files, then descriptors or a single descriptor when there is no name, then a named file
     * (PDF, path, local record or empty), and finally a bitmap.
     */
    class SavePhotoTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... args) {
            // Niceness 9 runs this thread below the default priority of 0.
            android.os.Process.setThreadPriority(9);
            // The fields are read once into locals, so the task keeps working on these references
            // even if the fields are reassigned while it runs.
            String imgFileName = imageFileName;
            String copy = copyScan;
            ParcelFileDescriptor imgFd = imageFd;
            ParcelFileDescriptor [] imgFds = imageFds;
            Bitmap imgBmp = imageBmp;
            int i;
            int j;
            String [] stitchFiles = imageStitchFiles;
            String msg = "";

            // The arguments override the fields only when more than three are passed and the first
            // is non-null; args[3] is the copy flag, compared with "YES".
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
                // The finally block undoes both, including on the early return for encrypted PDFs.
                backgroundSaving = true;
                backgroundSavingCount += 1;

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // The default is out-of-pocket. Only when "OutOfPocket" is enabled does
                // "OutOfPocketDefaultOn" decide; for example, enabled with the default off gives
                // false.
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
                        // Each stitch entry's text before the first '/' is the record name. A bare
                        // "/" splits to an empty array, which the length check below guards
                        // against.
                        String [] fileName = stitchFiles[0].split("/");
                        SharedPreferences.Editor editor;

                        // Stitching happens before the loop, because the loop deletes the .JP0
                        // files of every page after the first. The first page's name is kept as
                        // "multipagethumb".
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

                        // Cleared so the next run does not stitch the same pages again.
                        imageStitchFiles = null;

                        // Turns continuous photos back on once the stitched record is written, and
                        // drops the restore marker.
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
                            // Each descriptor becomes its own record, named from the current date
                            // with its index as offset. Each descriptor is closed once copied.
                            for (i = 0; i < imgFds.length; i++)
                            {
                                String fileName = String.format("%s", Util.getCurrentDateOffset(i));
                                if (hasCustomFields == true)
                                    Util.writeXML(getApplicationContext(), fileName, null);
                                Util.writeData(getApplicationContext(), fileName, "", out_of_pocket, false);

                                Util.writeCameraJPEGFromFD(getApplicationContext(), fileName, imageWidth, imageHeight, imgFds[i].getFileDescriptor(), imgFds[i].getStatSize());
                                imgFds[i].close();
                                // The custom-field popup is only shown per record when multipage
                                // mode is off.
                                if (prefs.getBoolean("multipage", false) == false)
                                    Util.addPopupCF(getApplicationContext(), fileName);
                            }

                            imageFds = null;
                        }
                        else
                        {
                            // A single descriptor is used when the array is absent; imageFd is
                            // cleared after copying.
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

                        // The check is case-insensitive, so "Scan.PDF" counts as a PDF.
                        if (imgFileName.toLowerCase().endsWith(".pdf") == true) {
                            isPDF = true;
                        }

                        if (isPDF)
                        {
                            // A single PDF name falls back to a one-element list.
                            if (imagePDFFiles == null) {
                                imagePDFFiles = new String[1];
                                imagePDFFiles[0] = imgFileName;
                            }
                            if (hasCustomFields == true)
                                importPDFXMLFilesToWrite = new ArrayList<>();
                            try {
                                for (i = 0; i < imagePDFFiles.length; i++) {
                                    imgFileName = imagePDFFiles[i];
                                    final String fileName = String.format("%s", Util.getCurrentDateOffset(i));
                                    // The custom-field popup is shown once, for the first PDF
                                    // only, and posted to the UI thread together with the adapter
                                    // refresh.
                                    if (hasCustomFields == true && i == 0)
                                        runOnUiThread(() -> {
                                            Util.addPopupCF(ReceiptActivity.this, fileName);
                                            mAdapter.notifyDataSetChanged();
                                        });
                                    ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(imgFileName), ParcelFileDescriptor.MODE_READ_ONLY);
                                    PdfRenderer renderer = null;
                                    try {
                                        renderer = new PdfRenderer(fd);
                                    } catch (IOException | IllegalStateException ignore){
                                        if (ignore.getMessage() != null) {
                                            String message = ignore.getMessage().toLowerCase();
                                            if (message.contains("encrypted") || message.contains("password") || message.contains("cannot parse")) {
                                                final String imgFileNameForLambda = imgFileName;
                                                // An encrypted, password-protected or unparsable PDF
                                                // shows its own dialog and returns at once. That
                                                // return skips the WRITE_FILE_FAILED message and the
                                                // latch count-down, and leaves imagePDFFiles set;
                                                // the finally block still resets the saving state.
                                                runOnUiThread(() ->
                                                        new AlertDialog.Builder(ReceiptActivity.this)
                                                                .setTitle(R.string.importpdf_encrypted_pdf_title)
                                                                .setMessage(R.string.importpdf_import_error_message)
                                                                .setNeutralButton(android.R.string.ok, null)
                                                                .show()
                                                );
                                                Log.e("PDF", "Encrypted PDF detected: " + imgFileNameForLambda, ignore);
                                                fd.close();
                                                return null;
                                            }
                                        }
                                        // Any other renderer failure is rethrown to the catch
                                        // below, which shows the generic import-error dialog
                                        // instead.
                                        throw ignore;
                                    }

                                    boolean multiImportPDF = false;
                                    String[] tempFileNames = null;
                                    // At most 10 pages are imported; a 25-page PDF yields pages 0
                                    // to 9 only.
                                    int pageCount = Math.min(renderer.getPageCount(),10);
                                    if (pageCount > 1) {
                                        multiImportPDF = true;
                                    }
                                    tempFileNames = new String[pageCount];
                                    for (int j2 =  0; j2 < pageCount; j2++) {
                                        String key = "";
                                        PdfRenderer.Page page = renderer.openPage(j2);
                                        // The width is fixed at THUMBNAIL_WIDTH_PDF and the height
                                        // follows the page's aspect ratio. For example, a 612 x
                                        // 792 page gives a ratio of 1.294 and a bitmap of 1111 x
                                        // 1438.
                                        float aspectRatio = (float)page.getHeight() / (float)page.getWidth();
                                        Bitmap bmp = Bitmap.createBitmap(((int) THUMBNAIL_WIDTH_PDF),Math.round(THUMBNAIL_WIDTH_PDF*aspectRatio),Bitmap.Config.ARGB_8888);
                                        // A new ARGB_8888 bitmap starts transparent, so it is
                                        // filled white before rendering to keep the page
                                        // background white.
                                        new Canvas(bmp).drawColor(Color.WHITE);
                                        page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                                        // Pages of a multi-page PDF get "_0", "_1" and so on after
                                        // the record name and are stitched afterwards. A single
                                        // page is written straight under the record name.
                                        if (multiImportPDF)
                                            key = "_" + j2;
                                        tempFileNames[j2] = fileName + key;
                                        if (pageCount == 1) {
                                            // PDF imports always pass true for the out-of-pocket
                                            // flag rather than the value derived from the
                                            // preferences.
                                            Util.writeData(getApplicationContext(), tempFileNames[j2], "", true, false);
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
                                    // The stitched page images are written as one record under the
                                    // base name.
                                    if (multiImportPDF) {
                                        Bitmap bmp = Util.stitchImage(getApplicationContext(), tempFileNames);
                                        Util.writeCameraJPEGFromBmp(getApplicationContext(), fileName, bmp);
                                        Util.writeData(getApplicationContext(), fileName, "", true, false);
                                    }
                                    if (hasCustomFields == true)
                                        importPDFXMLFilesToWrite.add(fileName);
                                }
                                // The latch is counted down once, after every PDF has been
                                // processed, so importPDFXMLFilesToWrite is complete when a waiter
                                // is released.
                                if (hasCustomFields == true)
                                    importPDFCFWriteSemaphore.countDown();

                                imagePDFFiles = null;
                            } catch (Exception pdfException) {
                                runOnUiThread(() ->
                                        new AlertDialog.Builder(ReceiptActivity.this)
                                                .setTitle(R.string.importpdf_import_error_title)
                                                .setMessage(R.string.importpdf_import_error_message)
                                                .setNeutralButton(android.R.string.ok, null)
                                                .show()
                                );
                                Util.writeLog("PDF import failed: " + pdfException.getMessage());
                            }
                        }

                        else
                        {
                            // A name containing '/' is treated as a path to an outside file and
                            // copied into a new date-named record. A bare name refers to an
                            // existing local record whose .JP0 is processed.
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
                                    // Multipage mode only queues the page. Entries in
                                    // "multipagefiles" are joined by ';' and each reads
                                    // name/exifTag/Y or name/exifTag/N, e.g. "a/6/N;b/1/Y".
                                    if (prefs.getBoolean("multipage", false) == true)
                                    {
                                        String tmpFile = Util.getLocalFilename(((Context)ReceiptActivity.this), imgFileName);
                                        // Stays 0 if the .JP0 cannot be read for orientation.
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
                                        // With the copy flag set, the image is also rendered
                                        // through GL into a .PNG beside the record.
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
                                        String tmpFile = Util.getLocalFilename(((Context)ReceiptActivity.this), imgFileName);
                                        Util.writeLog("CameraActivity: image activity: write jpeg " + tmpFile +"\n");

                                        // The whole .JP0 is read into imageData and its
                                        // orientation taken before the file is deleted below.
                                        // Moving the delete earlier would lose both.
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

                                        // On this model every orientation is turned a further 180
                                        // degrees: normal or undefined becomes 180, 90 becomes
                                        // 270, 180 becomes normal, and 270 becomes 90.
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
                                        // The copy flag selects the rendering writer; otherwise
                                        // the bytes are written with the corrected orientation.
                                        if (copy.compareTo("YES") == 0)
                                            Util.writeCameraJPEGRender(getApplicationContext(), imgFileName, imageWidth, imageHeight, imageData, exifTag);
                                        else
                                            Util.writeCameraJPEG(getApplicationContext(), imgFileName, imageWidth, imageHeight, imageData, exifTag);

                                    }
                                }
                                else
                                {
                                    // An empty name creates a placeholder "no receipt" record,
                                    // with the bundled image as .JPG and a density-matched
                                    // thumbnail as .png.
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

                                    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                                    display.getHeight();
                                    display.getWidth();
                                    // pick the placeholder thumbnail that fits the screen density
                                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                                    // The target height is 133 px at a density of 2.625, scaled
                                    // linearly. For example, density 2.0 gives 133 / 1.3125 = 101
                                    // (xl), density 1.5 gives 76 (l), and density 1.0 gives 50
                                    // (s).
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
                    // A bitmap already held in memory is written as a new date-named record and
                    // then released.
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
                // Cleanup removes the files named after imgFileName, not the date-based names
                // generated in the branches above.
                String tmpFile = Util.getLocalFilename(((Context)ReceiptActivity.this), imgFileName);
                File dat = new File(tmpFile + ".DAT");
                dat.delete();
                File jpg = new File(tmpFile + ".JPG");
                jpg.delete();
                File png = new File(tmpFile + ".png");
                png.delete();
                // A missing file is reported as needing authentication again.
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
                String tmpFile = Util.getLocalFilename(((Context)ReceiptActivity.this), imgFileName);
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
                backgroundSaving = false;
                backgroundSavingCount -= 1;
            }

            if (msg.length() > 0)
                Util.writeLog(msg);

            // This message is sent after every run that gets here, whether it succeeded or failed;
            // msg is only logged. Only the encrypted-PDF return skips it.
            handler.sendEmptyMessage(WRITE_FILE_FAILED);
            return null;
        }
    }

}
