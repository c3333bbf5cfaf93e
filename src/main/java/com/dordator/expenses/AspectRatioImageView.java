package com.dordator.expenses;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	public AspectRatioImageView(Context context) {
		super(context);
	}

	/**
	 * This method is invoked when an AspectRatioImageView is inflated
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * This method is invoked when an AspectRatioImageView is inflated and
	 * supports a default style of the view.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable drawable = getDrawable();

		if (drawable != null) {
			int width = View.MeasureSpec.getSize(widthMeasureSpec);
			// Width comes from the spec size whatever its mode. Height follows the drawable's
			// aspect ratio, rounded up: a 300px width with a 200x100 drawable gives 150px.
			int height = (int) Math.ceil((float) width * (float) drawable.getIntrinsicHeight() / (float) drawable.getIntrinsicWidth());

			setMeasuredDimension(width, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
