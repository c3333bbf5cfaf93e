/*
 * Tests taking a receipt picture: the hint dialog, the camera permission request, CameraActivity's
 * preview and shutter, and how ReceiptActivity stores the picture it gets back. JpegCamera
 * replaces the camera shadow's capture with real JPEG bytes, so the saved files can be decoded and
 * measured. openCamera starts CameraActivity from the request ReceiptActivity issued and raises a
 * surface change so the preview begins. deliver then hands the camera screen's result back to
 * ReceiptActivity. Other tests cover cancel and back, which leave no record, and a capture that
 * cannot be saved.
 */
package com.dordator.expenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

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
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/** J4 scan a receipt with the camera: Robolectric's camera shadow stands in for the back camera. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReceiptCameraTest.JpegCamera.class)
public class ReceiptCameraTest {

	/** The device's part of a capture: Robolectric's camera hands the JPEG callback no bytes, this one a real 60x80 JPEG. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * Robolectric injects the Camera this shadow belongs to; it is passed on to the JPEG
		 * callback.
		 */
		@RealObject
		Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// Encodes a blue 60x80 bitmap at JPEG quality 90 and calls the JPEG callback
			// synchronously; the shutter and raw callbacks are never called.
			Bitmap bmp = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
			bmp.eraseColor(Color.BLUE);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			jpeg.onPictureTaken(out.toByteArray(), camera);
		}
	}

	Context context = RuntimeEnvironment.getApplication();

	@Before
	public void device() {
		// Before each test, the device gets a camera feature and a back-facing camera at index 0
		// with orientation 90.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
	}

	/** Starts the camera screen for the request and lets its preview surface appear; returns its Preview. */
	static Preview openCamera(Intent request) {
		assertEquals(CameraActivity.class.getName(), request.getComponent().getClassName());
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, request).setup().get();
		Preview preview = camera.findViewById(R.id.camera_preview);
		((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 800);
		assertTrue(shadowOf(preview.mCamera).isPreviewing());
		return preview;
	}

	static void deliver(ReceiptActivity activity, Intent request, Activity camera) {
		// Passes the camera screen's result code and result intent to ReceiptActivity as if the
		// system had returned them.
		shadowOf(activity).receiveResult(request, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
	}

	@Test
	public void shutterPictureBecomesTheRecordInTheList() throws Exception {
		ReceiptActivity activity = ReceiptScreenTest.start();
		activity.findViewById(R.id.take_picture).performClick();
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.dialog_camera_hint), shadowOf(hint).getMessage().toString());
		// Closing the hint leads on to the permission request.
		ExpensesClientTest.click(hint, AlertDialog.BUTTON_NEUTRAL);

		// the camera permission is asked for first
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.CAMERA, asked[0]);
		// a refusal of any permission asked for starts no camera
		IntentForResult last = shadowOf(activity).peekNextStartedActivityForResult();
		// Camera is granted but location is denied. That one denial keeps the camera from
		// starting, so the next queued activity is still the same object.
		activity.onRequestPermissionsResult(0, new String[] { asked[0], Manifest.permission.ACCESS_FINE_LOCATION },
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
		assertSame(last, shadowOf(activity).peekNextStartedActivityForResult());
		// Grants CAMERA in the shadow application before reporting the grant, after which the
		// camera request is started.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		activity.onRequestPermissionsResult(0, asked, new int[] { PackageManager.PERMISSION_GRANTED });

		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		Preview preview = openCamera(request);
		Camera camera = preview.mCamera;
		preview.mActivity.findViewById(R.id.shutter_button).performClick();
		// A successful auto-focus triggers the capture through JpegCamera. The camera is then
		// released, and the screen finishes with RESULT_OK and the new base name under FileName.
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(Activity.RESULT_OK, shadowOf(preview.mActivity).getResultCode());
		String base = shadowOf(preview.mActivity).getResultIntent().getStringExtra("FileName");

		deliver(activity, request, preview.mActivity);
		// ReceiptActivity saves the picture in the background, so the test polls backgroundSaving
		// until it clears.
		ReceiptScreenTest.until(() -> !activity.backgroundSaving);
		String path = Util.getLocalFilename(context, base);
		Bitmap jpg = BitmapFactory.decodeFile(path + ".JPG");
		assertEquals(60, jpg.getWidth());
		assertEquals(80, jpg.getHeight());
		// the thumbnail is 133 px high at density 2.625: 50 px here
		assertEquals(50, BitmapFactory.decodeFile(path + ".png").getHeight());
		assertTrue(new File(path + ".DAT").exists());
		assertFalse(new File(path + ".JP0").exists());
		assertEquals(1, activity.mAdapter.getCurrentActivityCount());
		// The first stored picture is followed by the picture tip dialog.
		assertEquals(activity.getString(R.string.picture_tip), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void cancelAndBackLeaveTheCameraWithoutARecord() {
		// With camera_hint false and the permission granted in advance, the first click goes
		// straight to the camera request.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("camera_hint", false).commit();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ReceiptActivity activity = ReceiptScreenTest.start();

		activity.findViewById(R.id.take_picture).performClick();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		Preview preview = openCamera(request);
		Camera camera = preview.mCamera;
		// Cancel stops the preview and finishes with RESULT_CANCELED.
		preview.mActivity.findViewById(R.id.cancel_button).performClick();
		assertFalse(shadowOf(camera).isPreviewing());
		assertTrue(preview.mActivity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(preview.mActivity).getResultCode());
		deliver(activity, request, preview.mActivity);

		activity.findViewById(R.id.take_picture).performClick();
		request = shadowOf(activity).getNextStartedActivityForResult().intent;
		preview = openCamera(request);
		// Back finishes with RESULT_FIRST_USER, a different code from cancel's.
		preview.mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(preview.mActivity.isFinishing());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(preview.mActivity).getResultCode());
		deliver(activity, request, preview.mActivity);

		// Neither result adds a row or a .DAT file.
		assertEquals(0, activity.mAdapter.getCurrentActivityCount());
		assertEquals(0, activity.getFilesDir().list((dir, name) -> name.endsWith(".DAT")).length);
	}

	@Test
	public void aPictureThatCannotBeSavedIsReportedAndNotReturned() {
		// the current activity's folder is missing
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("MultiActivity", true)
				.putString("costcenter_label", "Trip").putString("costcenter", "1").commit();
		// CameraActivity is started directly here, with no ReceiptActivity behind it.
		Preview preview = openCamera(new Intent(context, CameraActivity.class));
		Camera camera = preview.mCamera;
		preview.mActivity.findViewById(R.id.shutter_button).performClick();
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		// The failed save shows this dialog and keeps the screen open with no result set, so the
		// code is still the default RESULT_CANCELED.
		assertEquals("Please go to settings, authenticate again and re-try.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(preview.mActivity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(preview.mActivity).getResultCode());
	}
}
