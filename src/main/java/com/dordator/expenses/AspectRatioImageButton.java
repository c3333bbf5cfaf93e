package com.dordator.expenses;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Image button that draws its bitmap with a text label underneath, turns orange while focused, and
 * reports clicks with itself as the clicked view.
 */
public class AspectRatioImageButton extends ImageView {

	private static final int WIDTH_PADDING  = 8;
	private static final int HEIGHT_PADDING = 10;
	private final InternalListener listenerAdapter = new InternalListener();

	private final String label;

	public AspectRatioImageButton(final Context context, final int img, final String label) {
		super(context);

		this.label = label;
		setImageResource(img);
		setFocusable(true);
		setBackgroundColor(Color.WHITE);
		// The internal adapter is registered once through super. The overridden setOnClickListener
		// only swaps the adapter's target, so the adapter stays installed.
		super.setOnClickListener(listenerAdapter);
		setClickable(true);
	}

	public AspectRatioImageButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.label = "";
		setFocusable(true);
		setBackgroundColor(Color.WHITE);
		super.setOnClickListener(listenerAdapter);
		setClickable(true);
	}

	/**
	 * Background is orange while focused and white otherwise.
	 */
	@Override
	protected void onFocusChanged(final boolean gainFocus, final int direction, final Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		if (gainFocus) {
			setBackgroundColor(Color.rgb(255, 165, 0));
		} else {
			setBackgroundColor(Color.WHITE);
		}
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		// The drawable must be a BitmapDrawable. Any other drawable, or none, throws here; the
		// same holds in both measure methods.
		final Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();

		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		// The bitmap is offset by half the padding, at (4, 5). The label baseline sits 13px below
		// the bitmap, so a 64px-high bitmap puts the text at y = 77.
		canvas.drawBitmap(bitmap, (float)WIDTH_PADDING / 2, (float)HEIGHT_PADDING / 2, null);
		canvas.drawText(label, (float)WIDTH_PADDING / 2, bitmap.getHeight() + (float)HEIGHT_PADDING + 3, paint);
	}

	/**
	 * EXACTLY takes the given size, AT_MOST caps the preferred size at it, and UNSPECIFIED takes
	 * the preferred size unchanged.
	 */
	private int getMeasurement(final int measureSpec, final int preferred) {
		int specSize = MeasureSpec.getSize(measureSpec);
		int measurement = 0;

		switch (MeasureSpec.getMode(measureSpec)) {
		case MeasureSpec.EXACTLY:
			// This means the width of this view has been given.
			measurement = specSize;
			break;
		case MeasureSpec.AT_MOST:
			// Take the minimum of the preferred size and what
			// we were told to be.
			measurement = Math.min(preferred, specSize);
			break;
		default:
			measurement = preferred;
			break;
		}

		return measurement;
	}

	/**
	 * Determines the width of this view
	 * @param measureSpec A measureSpec packed into an int
	 * @return The width of the view, honoring constraints from measureSpec
	 */
	private int measureWidth(final int measureSpec) {
		final Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();

		// Preferred width is twice the bitmap width: a 48px bitmap asks for 96px, capped under
		// AT_MOST.
		return getMeasurement(measureSpec, bitmap.getWidth() * 2);
	}

	/**
	 * Determines the height of this view
	 * @param measureSpec A measureSpec packed into an int
	 * @return The height of the view, honoring constraints from measureSpec
	 */
	private int measureHeight(final int measureSpec) {
		final Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();

		return getMeasurement(measureSpec, bitmap.getHeight() * 2);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	/**
	 * A null listener makes clicks do nothing.
	 */
	@Override
	public void setOnClickListener(final OnClickListener listener) {
		listenerAdapter.setListener(listener);
	}

	/**
	 * Listens to clicks on this button and passes the button to the listener
	 * held as a data member.
	 */
	private class InternalListener implements OnClickListener {
		private OnClickListener listener = null;

		public void setListener(final OnClickListener listener) {
			this.listener = listener;
		}

		@Override
		public void onClick(final View v) {
			if (listener != null) {
				// Passes the button itself rather than the view given to the adapter.
				listener.onClick(AspectRatioImageButton.this);
			}
		}
	}
}
