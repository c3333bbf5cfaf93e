/*
 * Lets the user pick a home currency from a list read out of a raw text resource, and saves the
 * choice under the shared preference key "homecurrency". onCreate loads the resource one line per
 * entry into the static DATA array, binds it to the list and scrolls to the entry whose first
 * three characters match the saved code, which defaults to USD. A tap in onListItemClick stores
 * the text before the first dash and closes the screen. onKeyDown sets the back-key flag and
 * onStop clears it.
 */
package com.dordator.expenses;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class HomeCurrencyActivity extends ListActivity 
{
	/**
	 * True once the back key has gone down; reset in onStop so it only reflects the current visit.
	 */
	boolean 		_backKeyPressed = false;
	/**
	 * Static, so it is shared by all instances and replaced on each onCreate; each element is one
	 * line of the currency resource.
	 */
	private static String[] DATA;
	
	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		Util.reloadBanner(this, "currency");
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
		// On every release except Android 8.0 (API 26) the orientation is locked before
		// super.onCreate; the tablet or phone choice below then overrides it.
		if (Build.VERSION.SDK_INT!=Build.VERSION_CODES.O)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		super.onCreate(savedInstanceState);

		if (getResources().getBoolean(R.bool.isTablet)) // tablets may use any orientation
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		else if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) 
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Any exception while reading, binding or selecting is silently ignored, so a failure
        // leaves whatever layout and adapter were already set.
        try	
        {
        	BufferedReader reader = new BufferedReader(
        		new InputStreamReader(getResources().openRawResource(R.raw.currencies)));
        	StringBuilder out = new StringBuilder();
        	String line;
        	while ((line = reader.readLine()) != null) 
        		out.append(line).append('\n');
        	reader.close();
        	// split drops trailing empty strings, so the newline appended after the last line
        	// yields no blank entry.
        	DATA = out.toString().split("\n");
						
			setContentView(R.layout.homecurrency);
			setListAdapter(new  ArrayAdapter<String>(this, R.layout.list_item, DATA));

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HomeCurrencyActivity.this);
			String homecurrency = prefs.getString("homecurrency", "USD");
			int hc;
			// Scans from the end, so if several lines share a code the last one wins, and with no
			// match hc ends at -1. Example: a saved "EUR" that matches DATA[12] selects row 12. A
			// line shorter than three characters throws, and the catch leaves the list unselected.
			for(hc=DATA.length-1;hc>=0;hc--)
				if (DATA[hc].substring(0, 3).compareTo(homecurrency)==0)
					break;
			getListView().setSelection(hc);
        }
    	catch (Exception ex)
    	{
    		
    	}
        
        // Apply window insets
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
            // The bottom padding takes the larger of the navigation bar and keyboard heights, so
            // the list ends above whichever one is showing.
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            
            v.setPadding(systemBars.left, systemBars.top, 
                        systemBars.right, Math.max(systemBars.bottom, ime.bottom));
            return insets;
        });
    }
    
	@Override
	public void onStop()
	{
		super.onStop();
		_backKeyPressed = false;
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) 
        	_backKeyPressed = true;

        return super.onKeyDown(keyCode, event);
    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		String currency;
		currency = (String) l.getItemAtPosition(position);
		
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(HomeCurrencyActivity.this).edit();		
		// Stores everything before the first dash, so a row "EUR-Euro" saves "EUR"; a row without
		// a dash makes indexOf return -1 and substring throw.
		editor.putString("homecurrency", currency.substring(0, currency.indexOf("-")));
		// commit writes synchronously, so the value is stored before the screen closes.
		editor.commit();
		
		// The result code is RESULT_CANCELED even after saving, so the caller learns the choice
		// only from the preference.
		setResult(RESULT_CANCELED);
		finish();
	}
}
