/*
 * onCreate pulls the JPEG bytes and their width and height from the intent extras, checks that
 * they are positive and starts run on a new thread. run names the files after Util.getCurrentDate
 * and writes the data file, then the JPEG, through Util. On an I/O error it deletes the .DAT, .JPG
 * and .TMB files for that name and maps the failure to a message. Success finishes with
 * RESULT_FIRST_USER; failure sets RESULT_OK and shows a dialog on the UI thread whose button
 * finishes the activity. Missing extras finish at once with result code -2.
 */
package com.dordator.expenses;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * This activity stores a captured camera JPEG together with its data file in a background thread.
 */
public class ImageActivity extends Activity implements Runnable
{
	

	private Bitmap 		mBitmap;
	private Preview 	mPreview;

	/**
	 * Written only in onCreate, before the worker thread starts, then read by run.
	 */
	private byte[]		mBitmapData;
    private int			imageWidth;
	private int			imageHeight;
	private boolean 	_backKeyPressed = false;

	/**
	 * Written by run on the worker thread and copied into a local before the dialog is posted.
	 */
	private String		_errorMessage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		if (Build.VERSION.SDK_INT!=Build.VERSION_CODES.O)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		super.onCreate(savedInstanceState);

		Util.writeLog("ImageActivity: onCreate\n");
		getWindow().setWindowAnimations(android.R.style.Animation_Toast);

		try
		{
			Intent lastIntent = getIntent();
			Bundle extras = lastIntent.getExtras();

			// Without extras there is nothing to save: the activity sets result -2 and finishes
			// without showing a dialog.
			if (extras==null)
			{
				_backKeyPressed = true;
				setResult(-2);
				finish();
				return;
			}

			requestWindowFeature(Window.FEATURE_NO_TITLE);

			mBitmapData = extras.getByteArray("com.dordator.expenses.jpegBitmap");
	        // A missing byte-array extra makes this line throw, which lands in the catch and shows
	        // an alert instead of saving.
	        int jpegBitmapLength = mBitmapData.length;
	        imageWidth = extras.getInt("com.dordator.expenses.jpegBitmapWidth");
	        imageHeight = extras.getInt("com.dordator.expenses.jpegBitmapHeight");

	        // Rejects empty data or non-positive sizes with an exception that has no message, so
	        // the alert shows the exception class followed by "null".
	        if (jpegBitmapLength<=0 || imageWidth<=0 || imageHeight<=0)
	        	throw new Exception();
	        
	        Thread thread = new Thread(this);           
	        thread.start();		
		}
		catch(Exception ex)
		{
			// showAlert only dismisses itself, so after a setup error the activity stays open
			// until the user leaves it.
			showAlert(ex.getClass()+" "+ex.getMessage());
		}
	     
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

	public void run() 
	{
		String filename;
		// Stays 1 unless a catch lowers it; in finally, any value of 0 or more counts as success.
		int exitCode = 1;
		filename = String.format("%s",Util.getCurrentDate());

		try 
		{
			Util.writeLog("image activity: write data: "+filename+"\n");
			Util.writeData(getApplicationContext(), filename, "", true, false);
			Util.writeLog("image activity: write jpeg: "+filename+" "+imageWidth+" "+imageHeight+"\n");
			Util.writeCameraJPEG(getApplicationContext(), filename, imageWidth, imageHeight, mBitmapData, 1);
		} 
		catch (IOException e) 
		{
			// Removes partial output for this name, so a failed save leaves no .DAT, .JPG or .TMB
			// file behind.
			String localfilePrefix = Util.getLocalFilename(this, filename);
			new File(localfilePrefix+".DAT").delete();
			new File(localfilePrefix+".JPG").delete();
			new File(localfilePrefix+".TMB").delete();
			
			// FileNotFoundException gives -1, an IOException whose message is exactly "No space
			// left on device" gives -3, and any other gives -2 with its own message. Only the text
			// differs, because every negative code ends with RESULT_OK.
			if (e instanceof FileNotFoundException)	
			{
				exitCode = -1;
				_errorMessage = "Please go to settings, authenticate again and re-try.";
			}
			else if (e.getMessage()!=null && e.getMessage().compareTo("No space left on device")==0)
			{
				exitCode = -3;
				_errorMessage = "Error writing image data. Please free up some space and try again.";
			}
			else
			{
				exitCode = -2;
				_errorMessage = "Error: "+e.getMessage();
		    }
				
		}
		catch (Exception e)
		{
			exitCode = -2;
			_errorMessage = e.getMessage();
		}
		finally
		{	
			if (exitCode >= 0) 
			{
				_backKeyPressed = true;
				// Success reports RESULT_FIRST_USER and failure reports RESULT_OK, so callers must
				// read RESULT_OK as the error case here.
				setResult(RESULT_FIRST_USER);
				finish();
			}
			else
			{
				_backKeyPressed = true;
				setResult(RESULT_OK);
				// dialogs must be shown on the UI thread
				final String message = _errorMessage;
				// The message is captured first because _errorMessage is cleared on the next line,
				// before the posted lambda runs on the UI thread.
				runOnUiThread(() -> showAlertAndExit(message));
				_errorMessage = "";
			}
		}		
	}
    
    public void showAlert(String alertString) 
	{
		new AlertDialog.Builder(this)
		    .setTitle("Alert")
		    .setMessage(alertString)
		    .setNeutralButton("Ok",new DialogInterface.OnClickListener() 
		    	{
		    		public void onClick(DialogInterface dialog, int whichButton) 
		    		{
		    		}
		    	})
	    	.show();
	}

    public void showAlertAndExit(final String alertString) 
	{
    	// A null or empty message, as from an exception created without one, is shown as "Unknown
    	// Error".
    	String messg = (alertString==null || alertString.length()==0) ? "Unknown Error" : alertString;
    	
		new AlertDialog.Builder(this)
		    .setTitle("Receipt Keeper Error")
		    .setMessage(messg)
		    .setNeutralButton("Ok",new DialogInterface.OnClickListener() 
		    	{
		    		public void onClick(DialogInterface dialog, int whichButton) 
		    		{
	            		// The activity finishes only when the dialog button is pressed, so the
	            		// error stays visible until then.
	            		finish();
		    		}
		    	})
	    	.show();
	}
    
}
