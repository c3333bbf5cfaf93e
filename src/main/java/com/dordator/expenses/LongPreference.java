/*
 * Preference that, after super has bound its row, sets the line limit of the standard summary
 * TextView to 40 on tablets and 20 elsewhere, so long summaries show more text.
 */
package com.dordator.expenses;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class LongPreference extends Preference 
{
	public LongPreference(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}

	public LongPreference(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	@Override
	protected void onBindView(View view) 
	{
		super.onBindView(view);
		
		// Assumes the bound layout contains android.R.id.summary; otherwise findViewById returns
		// null.
		TextView summary = (TextView)view.findViewById(android.R.id.summary);
		if (getContext().getResources().getBoolean(R.bool.isTablet)) // on tablets limit lines to 40
			summary.setMaxLines(40);
		else
			summary.setMaxLines(20);
	}	
}
