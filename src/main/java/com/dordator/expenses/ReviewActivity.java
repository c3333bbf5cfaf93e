/*
 * Decodes the named image from the current receipt folder and shows it at a starting scale that
 * fits the screen's width. Touch events go to a ScaleGestureDetector for pinch zoom, and
 * single-finger moves pan the view.
 */
package com.dordator.expenses;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Window;

/**
 * Shows a receipt's image (extra "com.dordator.expenses.jpegBitmap": the record's .JPG name) in an
 * ImageView2, scaled to the screen's width, that pinch zooms and pans.
 */
public class ReviewActivity extends Activity {

	private ImageView2 imageView;
	private ScaleGestureDetector scaleDetector;
	private float scale = 1.f;
	private float lastX, lastY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		imageView = new ImageView2(this);
		String name = getIntent().getStringExtra("com.dordator.expenses.jpegBitmap");
		Bitmap bitmap = BitmapFactory.decodeFile(Util.getLocalFilename(this, name));
		imageView.setImageBitmap(bitmap);
		// opens scaled to the screen's width
		scale = (float) getResources().getDisplayMetrics().widthPixels / bitmap.getWidth();
		imageView.setScaleFactor(scale);
		setContentView(imageView);
		scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The scale is kept between 0.5 and 8. At 8, a pinch factor of 1.2 still gives 8.
				scale = Math.max(0.5f, Math.min(scale * detector.getScaleFactor(), 8.f));
				imageView.setScaleFactor(scale);
				imageView.invalidate();
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		// No panning while a pinch is in progress, so zooming does not also drag the image.
		if (event.getAction() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress()) {
			imageView.setXY(imageView.getX() + event.getX() - lastX, imageView.getY() + event.getY() - lastY);
			imageView.invalidate();
		}
		// Updated on every event, including touch-down and pinch events, so the next move pans by
		// its own distance without a jump.
		lastX = event.getX();
		lastY = event.getY();
		return true;
	}
}
