package com.dordator.expenses;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

// A PreviewFrameLayout keeps the size of the preview on the screen,
// bounded by the given aspect ratio (inverted in portrait orientation).
public class PreviewFrameLayout extends RelativeLayout {

	public interface OnSizeChangedListener {
		public void onSizeChanged(int width, int height);
	}
	
	private double mAspectRatio;
	
	private OnSizeChangedListener mListener;
	private View mBorder;
	
	public PreviewFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAspectRatio(4.0 / 3.0);
	}

	/**
	 * The ratio is width over height and is inverted in portrait at the time of the call, so 4:3
	 * becomes 0.75; a later orientation change applies only on the next call. Zero or negative
	 * throws, and layout is requested only when the value changes.
	 */
	public void setAspectRatio(double aspectRatio) {
		if (aspectRatio <= 0.0) {
			throw new IllegalArgumentException();
		}
		
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			aspectRatio = 1 / aspectRatio;
		}

		if (mAspectRatio != aspectRatio) {
			mAspectRatio = aspectRatio;
			requestLayout();
		}
	}

	public void showBorder(boolean enabled) {
		mBorder.setVisibility(enabled ? VISIBLE : INVISIBLE);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {

		// Get the padding of this layout.
		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();

		// Get the size of the camera preview
		int previewWidth = MeasureSpec.getSize(widthSpec) - hPadding;
		int previewHeight = MeasureSpec.getSize(heightSpec) - vPadding;

		// Get the bounded size according to the aspect ratio.
		int boundedWidth;
		int boundedHeight;
		// Example: ratio 4/3 in 1200x600 inside the padding: 1200 > 800, so the frame is 800x600.
		// Adding .5 rounds to nearest.
		if (previewWidth > previewHeight * mAspectRatio) {
			// Width is bounding width, so height is bounding height.
			boundedWidth = (int) (previewHeight * mAspectRatio + .5);
			boundedHeight = previewHeight;
		} else {
			// Height is bounding height, so width is bounding width.
			boundedWidth = previewWidth;
			boundedHeight = (int) (previewWidth / mAspectRatio + .5);
		}

		// Add the padding back.
		boundedWidth += hPadding;
		boundedHeight += vPadding;

		// Ask children to follow the new preview dimension.
		super.onMeasure(MeasureSpec.makeMeasureSpec(boundedWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(boundedHeight, MeasureSpec.EXACTLY));
	}
	
	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		mListener = listener;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Only the new size reaches the listener. Without a listener nothing happens.
		if (mListener != null) {
			mListener.onSizeChanged(w, h);
		}
	}
}
