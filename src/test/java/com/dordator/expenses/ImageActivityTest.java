/*
 * Checks that the image activity, given a JPEG and its size through intent extras, saves it as one
 * record and finishes with RESULT_FIRST_USER. It counts the .JPG and .DAT files in the directory
 * that Util.getLocalFilename gives for an empty name, and expects exactly one of each.
 */
package com.dordator.expenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest {

	@Test
	public void savesTheJpegItIsGivenAsARecord() throws InterruptedException {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A blank 60 x 80 bitmap compressed at quality 90 yields real JPEG bytes for the extra.
		Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class)
				.putExtra("com.dordator.expenses.jpegBitmap", jpeg.toByteArray())
				.putExtra("com.dordator.expenses.jpegBitmapWidth", 60)
				.putExtra("com.dordator.expenses.jpegBitmapHeight", 80);
		ImageActivity activity = Robolectric.buildActivity(ImageActivity.class, intent).create().get();
		// Waits until the activity has finished before its result code is read.
		ReceiptScreenTest.until(activity::isFinishing);
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
		// Util.getLocalFilename with an empty name yields the directory that holds the records.
		File[] files = new File(Util.getLocalFilename(activity, "")).listFiles();
		int jpg = 0, dat = 0;
		for (File f : files) {
			jpg += f.getName().endsWith(".JPG") ? 1 : 0;
			dat += f.getName().endsWith(".DAT") ? 1 : 0;
		}
		assertTrue(jpg == 1 && dat == 1);
	}
}
