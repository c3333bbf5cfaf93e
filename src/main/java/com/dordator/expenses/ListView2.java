package com.dordator.expenses;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/*
 * Listener class for on screen keyboard detection.
 * Seems there is no direct way to detect an on screen keyboard event in Android, therefore
 * we detect that by looking at how much the list height shrinks.
 */

public class ListView2 extends ListView
{
	private boolean 				softKeyboard = false; // keep track if on screen keyboard is active
	private OnSoftkeyboardListener 	listener = null; 
	
	public ListView2(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	/*
	 * When size changed, treat a shrink to half the old height or less as an on screen keyboard.
	 * If that is the case send an keyboard event to the listener.
	 */ 
	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) 
	{
		// Guards the division below against a zero height.
		if (h==0)
			softKeyboard = false;
		else if (h < oh && oh/h >= 2) 
		{
				// Integer division: oh 1000 with h 480 gives 2 (keyboard), with h 600 gives 1
				// (none).
				softKeyboard = true;
		}
		else softKeyboard = false;
		// The listener hears only about a keyboard appearing, never about it closing.
		if (listener!=null && softKeyboard) listener.onSoftkeyboard(this);
	}
	
	protected void setOnSoftkeyboard(OnSoftkeyboardListener listener)
	{
		this.listener = listener;
	}
	
	public boolean hasSoftkeyboard()
	{
		return softKeyboard;
	}
}
