/*
 * Image view whose onDraw paints the view black and then draws its drawable shifted by a pan
 * offset and scaled by a zoom factor. Both values are set from outside through setXY and
 * setScaleFactor. The getX and getY overrides return that pan offset instead of the view's
 * placement.
 */
package com.dordator.expenses;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ImageView2 extends AppCompatImageView 
{
    private float 		mScaleFactor = 1.f;
    private float 		mPosX, mPosY;
    
    public ImageView2(Context context) 
    {
        super(context);
    }

    public ImageView2(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }

    public ImageView2(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
    }

    /* Sets the scaling factor for drawing.
     * Size of a pixel will be smaller or larger according to this factor.
     */
    public void setScaleFactor(float scaleFactor) 
    {
        mScaleFactor = scaleFactor;
    }

    /**
     * Neither setter invalidates the view, so the caller must request a redraw.
     */
    public void setXY(float x, float y)
    {
    	mPosX = x;
    	mPosY = y;
    }

	public float getX() 
	{
		return mPosX;
	}
	
	public float getY() 
	{
		return mPosY;
	}
	
    @Override 
    public void onDraw(Canvas canvas)
    {
    	super.onDraw(canvas);
    	// The black fill covers whatever super.onDraw drew, so only the drawable drawn below stays
    	// visible; a drawable must be set before drawing.
    	canvas.drawColor(Color.BLACK);
        // Translation comes before scaling, so the offset is in unscaled view pixels: with scale 2
        // and offset (10,20), drawable point (5,5) lands at (20,30).
        canvas.translate(mPosX, mPosY);
        canvas.scale(mScaleFactor, mScaleFactor);
        getDrawable().draw(canvas);
    }
}
