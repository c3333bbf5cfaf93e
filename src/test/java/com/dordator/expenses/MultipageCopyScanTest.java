/*
 * Drives the receipt screen's camera loop for multipage receipts and copy-scan. camera waits for
 * the screen's request with code 5, builds the CameraActivity from that intent and sizes its
 * preview. shoot clicks the shutter, fires the autofocus callback and hands the result back
 * through back, so each page is one camera round trip. The GPU shadow decides whether the shader
 * program links, through a static flag that holds across tests. setUp gives the receipt screen a
 * back camera, camera permission and preset hint preferences.
 */
package com.dordator.expenses;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.util.ReflectionHelpers;

/** J6 multipage receipt and J5 copy-scan: the camera loop from the add menu, with Robolectric's camera. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ReceiptCameraTest.JpegCamera.class, MultipageCopyScanTest.GPU.class })
public class MultipageCopyScanTest {

	// Returns a blank JPEG of the given size; GalleryPdfImportTest also uses it for picked images.
	static byte[] jpeg(int width, int height) {
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
		return photo.toByteArray();
	}

	/** The size of an image file, as {width, height}. */
	static int[] size(File image) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// inJustDecodeBounds reads only the header, so decodeFile returns no bitmap and the size
		// lands in outWidth and outHeight.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(image.getPath(), bounds);
		return new int[] { bounds.outWidth, bounds.outHeight };
	}

	/** GL ES 2 calls do nothing here (Robolectric); the shader program links unless a test says not. */
	@Implements(GLES20.class)
	public static class GPU extends ShadowGLES20 {
		/**
		 * Static, so it holds across tests; the copy-scan test sets it each time before creating
		 * the GL surface.
		 */
		static boolean links = true;

		@Implementation
		protected static void glGetProgramiv(int program, int name, int[] params, int offset) {
			// Every parameter queried through glGetProgramiv answers 1 or 0, so the link status
			// reads as success or failure.
			params[offset] = links ? 1 : 0;
		}
	}

	Context app = RuntimeEnvironment.getApplication();
	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
	ReceiptActivity receipts;
	IntentForResult started;

	@Before
	public void setUp() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Registers a back-facing camera mounted at 90 degrees, as camera index 0.
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// Presets both hint preferences so the camera path starts without them.
		sp.edit().putBoolean("camera_hint", false).putBoolean("ShownPictureTip", true).commit();
		receipts = ReceiptScreenTest.start();
	}

	/** Starts the camera the receipt screen asked for (after its background save) and lays out its preview surface. */
	private CameraActivity camera() throws InterruptedException {
		started = null;
		ReceiptScreenTest.until(() -> {
			// Takes started activities one by one, skipping any whose request code is not 5, and
			// stops at the first match.
			for (IntentForResult next; started == null && (next = shadowOf(receipts).getNextStartedActivityForResult()) != null; )
				if (next.requestCode == 5)
					started = next;
			return started != null;
		});
		assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();
		Preview preview = (Preview) camera.previewArea.getChildAt(0);
		// Reports a 480 x 800 surface so the preview sets itself up as it would on a laid-out
		// screen.
		preview.surfaceChanged(preview.getHolder(), PixelFormat.OPAQUE, 480, 800);
		return camera;
	}

	/** Shutter, focus, photo: the camera's result goes back to the receipt screen; returns the record name. */
	private String shoot(CameraActivity camera) {
		Camera device = ((Preview) camera.previewArea.getChildAt(0)).mCamera;
		camera.findViewById(R.id.shutter_button).performClick();
		// Fires autofocus as successful; after this, the camera is expected to have finished with
		// its photo.
		shadowOf(device).invokeAutoFocusCallback(true, device);
		back(camera);
		// The record name comes from the result's FileName extra.
		return shadowOf(camera).getResultIntent().getStringExtra("FileName");
	}

	private void back(CameraActivity camera) {
		assertTrue(camera.isFinishing());
		// Forwards the camera's result code and intent to the receipt screen, as the answer to the
		// request that camera found.
		shadowOf(receipts).receiveResult(started.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
	}

	private File record(String name, String extension) {
		// A record's path is Util.getLocalFilename plus an extension: .JPG for the image, or .JP0
		// for a page of a series.
		return new File(Util.getLocalFilename(app, name) + extension);
	}

	@Test
	public void pagesTakenUntilCancelAreStitchedIntoOneRecord() throws Exception {
		receipts.launchManualReceiptMenu(null);
		receipts.popup.findViewById(R.id.scan_multipage_receipt_button).performClick();
		String first = shoot(camera());
		CameraActivity second = camera();
		// The second camera labels itself as page 2.
		assertEquals(app.getString(R.string.page) + " 2", ((TextView) second.findViewById(R.id.page_label)).getText().toString());
		String page2 = shoot(second);
		CameraActivity third = camera();
		// Cancel on the third camera ends the series without adding a third page.
		third.findViewById(R.id.cancel_button).performClick();
		back(third);

		ReceiptScreenTest.until(() -> record(first, ".JPG").exists() && !receipts.backgroundSaving);
		// Both pages end up in the first page's record, whose image is checked by size only.
		assertArrayEquals(new int[] { 60, 160 }, size(record(first, ".JPG")));
		receipts.mAdapter.refreshPhotos();
		assertEquals(1, receipts.mAdapter.getCurrentActivityCount());
		// The second page's .JP0 file is removed, and the series keys are gone from the
		// preferences.
		assertFalse(record(page2, ".JP0").exists());
		assertFalse(sp.contains("multipage") || sp.contains("multipagefiles"));
	}

	// A page series cut off (the app was stopped): the next start deletes the pages after the first
	@Test
	public void leftoverPagesAreCleanedAtStart() throws Exception {
		// Two page files with fourteen-digit names, as an interrupted series would leave them.
		assertTrue(record("20240115103045", ".JP0").createNewFile() && record("20240115103046", ".JP0").createNewFile());
		// multipagefiles lists the pages separated by ';', each entry a name followed by "/0/N".
		sp.edit().putBoolean("multipage", true).putString("multipagefiles", "20240115103045/0/N;20240115103046/0/N").commit();
		// Creating the launcher is enough to run the cleanup.
		Robolectric.buildActivity(ExpensesClient.class).create();
		assertTrue(record("20240115103045", ".JP0").exists());
		assertFalse(record("20240115103046", ".JP0").exists());
		assertFalse(sp.contains("multipage") || sp.contains("multipagefiles"));
	}

	@Test
	public void copyScanSwitchesOnFeedsTheGLLayerAndAGLFailureReturnsToThePlainCamera() throws Exception {
		ConfigurationInfo gles2 = new ConfigurationInfo();
		// 0x20000 is GL ES 2.0 in the reqGlEsVersion encoding, with the major version in the high
		// 16 bits.
		gles2.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
		receipts.launchManualReceiptMenu(null);
		receipts.popup.findViewById(R.id.scan_receipt_button).performClick();
		CameraActivity normal = camera();
		// With GL ES 2 reported, the plain camera offers the copy-scan button.
		assertEquals(View.VISIBLE, normal.findViewById(R.id.copyscan_scan_button).getVisibility());
		normal.findViewById(R.id.copyscan_scan_button).performClick();
		assertEquals("YES", sp.getString("copyscan", ""));
		back(normal);

		// copy-scan: the GL layer draws the preview; its surface message starts the camera, whose frames it hands back
		CameraActivity copy = camera();
		// Copy-scan adds the GL view as the preview area's second child, after the camera preview.
		assertSame(copy.glView, copy.previewArea.getChildAt(1));
		Camera device = ((Preview) copy.previewArea.getChildAt(0)).mCamera;
		// The camera does not preview until the GL surface exists.
		assertFalse(shadowOf(device).isPreviewing());
		GPU.links = true;
		// The surface callback posts its work to the main looper, and idling runs it, which starts
		// the preview.
		copy.glView.onSurfaceCreated(null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(device).isPreviewing());
		// The buffer is sized as a 320 x 240 YUV 4:2:0 frame, at 1.5 bytes per pixel.
		byte[] frame = new byte[320 * 240 * 3 / 2];
		shadowOf(device).invokePreviewCallback(frame);
		// The frame buffer is handed back to the camera for reuse.
		assertTrue(shadowOf(device).getAddedCallbackBuffers().contains(frame));
		assertEquals(240, ((Bitmap) ReflectionHelpers.getField(copy.glView, "frame")).getWidth()); // turned upright as the display
		// its photo is saved through the copy-scan writer; EGL does not load here (UnsatisfiedLinkError), so the plain image
		String name = shoot(copy);
		// The result's CopyScan extra marks the photo as a copy-scan.
		assertEquals("YES", shadowOf(copy).getResultIntent().getStringExtra("CopyScan"));
		ReceiptScreenTest.until(() -> record(name, ".JPG").exists() && !receipts.backgroundSaving);

		receipts.launchManualReceiptMenu(null);
		receipts.popup.findViewById(R.id.scan_receipt_button).performClick();
		// a GL failure: the program does not link; GL is disabled and the camera comes back without copy-scan
		copy = camera();
		// A program that fails to link during surface creation stores "gldisabled" as YES.
		GPU.links = false;
		copy.glView.onSurfaceCreated(null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("YES", sp.getString("gldisabled", ""));
		back(copy);
		CameraActivity plain = camera();
		assertNull(plain.findViewById(R.id.copyscan_scan_button));
		// copyscan is reset to the empty string, and the next camera has no copy-scan button at
		// all.
		assertEquals("", sp.getString("copyscan", null));
	}
}
