package com.dordator.expenses;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import java.util.Locale;
import java.util.Vector;

// This file covers the screen setup (tabs, activity buttons, photo and submit buttons),
// text filtering for activity names, and the runtime permission and location handling.
// Members used here but declared elsewhere in the class:
//   public void initListview()
//   public void submitReport(boolean)
//   public void takePicturePressed()
//   class PhotoAdapter extends BaseAdapter
public class ReceiptActivity extends FragmentActivity implements Runnable
{
	PhotoAdapter mAdapter;
	
	View textEntryView;
	
	int backgroundFunction;
	
	boolean initLayout;
	boolean multiActivity;
	boolean backgroundSaving;
	
	boolean _activityLaunched;
	boolean _focusListView;

	View _enforcedSKView;

	TabHost tabHost;
	
	private LocationCallback locationCallback;
	private Location mLastLocation;
	
	public void initLayout()
	{
		Vector virtualNames;
		
		// Set the contentview according to whether multiActivity is enabled.
		if(multiActivity)
		{
			// This flag stays true while the tabs are built. addTab and setCurrentTab fire
			// onTabChanged, and the flag stops those calls from switching the adapter or
			// refreshing the list. It is cleared at the end of this branch.
			initLayout = true;
			// Inflate the view
			setContentView(R.layout.receiptscreen_multiactivity);

			// Setup TabHost
			virtualNames = mAdapter.getNames();
			Vector numbers = mAdapter.getNumbers();

			tabHost = (TabHost) findViewById(R.id.tabhost);
			tabHost.setup();
			
			tabHost.getTabWidget().setOnFocusChangeListener(new View.OnFocusChangeListener() 
			{
			    public void onFocusChange(View v, boolean hasFocus) 
			    {
			    	if(hasFocus)
					{
			    		// hide the soft keyboard of the enforced view
			    		if(_enforcedSKView != null)
			    		{
				    		Util.hideSoftKeyboard(ReceiptActivity.this, _enforcedSKView);
				    		_enforcedSKView = null;
			    		}
			    		
			    		_focusListView = true;
					}
			    }
			});			
			
			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
	        {
				@Override
				public void onTabChanged(String label)
				{
					// hide the soft keyboard of the enforced view
		    		if(_enforcedSKView != null)
		    		{
			    		Util.hideSoftKeyboard(ReceiptActivity.this, _enforcedSKView);
			    		_enforcedSKView = null;
		    		}
					
					for(int i=0; i<tabHost.getTabWidget().getChildCount(); i++)
					{
			    		tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_list2);
					}
					// Tab changes made by the user act only after setup has finished. Setup runs
					// with initLayout true.
					if(initLayout == false)
					{
						View focusedView = getCurrentFocus();
						if(focusedView != null)
							focusedView.clearFocus();
						
						// Switch the PhotoAdapter to the selected tab's activity.
						mAdapter.setCurrentActivity((String)label);
						
						_focusListView = true;
						
						// Refresh the listview
						initListview();
						
						ImageButton takePictureButton = (ImageButton)findViewById(R.id.take_picture);
						TextView expenseTextView = (TextView)findViewById(R.id.expensereport_textview);
						if(expenseTextView != null)
						{
							String costCenterLabel = mAdapter.getActivityNumber(label);
							String label2 = mAdapter.getActivityName(label);
							// The header shows the activity number when one exists, and the
							// activity name otherwise.
							if(costCenterLabel.length()>0)
							{								
								expenseTextView.setText(getResources().getString(R.string.expense_report)+" ("+costCenterLabel+")");
							}
							else
							{
								expenseTextView.setText(getResources().getString(R.string.expense_report)+" ("+label2+")");
							}
							
						}
					}
				}
	        });
			tabHost.setOnFocusChangeListener(new View.OnFocusChangeListener() 
			{
			    public void onFocusChange(View v, boolean hasFocus) 
			    {
			    	if(hasFocus)
					{
			    		_focusListView = true;
			    		
			    		// hide the soft keyboard of the enforced view
			    		if(_enforcedSKView != null)
			    		{
				    		Util.hideSoftKeyboard(ReceiptActivity.this, _enforcedSKView);
				    		_enforcedSKView = null;
			    		}
					}
			    }
			});

			for(int i=0; i<virtualNames.size(); i++) {

				// Every tab shares the single space_view as its content. The factory's only other
				// job is updating the header text for the tab's activity.
				tabHost.addTab(tabHost.newTabSpec((String)virtualNames.elementAt(i))
						.setIndicator((CharSequence)virtualNames.elementAt(i),
								getResources().getDrawable(R.drawable.tab_list))
						.setContent(new TabHost.TabContentFactory()
					{
						@Override
						public View createTabContent(String tag)
						{
							TextView expenseTextView = (TextView)findViewById(R.id.expensereport_textview);
							if(expenseTextView!= null)
							{
								String costCenterLabel = mAdapter.getActivityNumber(tag);
								String label = mAdapter.getActivityName(tag);
								if(costCenterLabel.length()>0)
								{								
									expenseTextView.setText(getResources().getString(R.string.expense_report)+" ("+costCenterLabel+")");
								}
								else
								{
									expenseTextView.setText(getResources().getString(R.string.expense_report)+" ("+label+")");
								}
								
							}
							
							return findViewById(R.id.space_view);
						}
					})
				);
				
				tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_list2);
			}
			
			// Add activity button listener
			Button addActivityButton = (Button)findViewById(R.id.activity_add_button);
			addActivityButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v)
				{
					// hide the soft keyboard of the enforced view
		    		if(_enforcedSKView != null)
		    		{
			    		Util.hideSoftKeyboard(ReceiptActivity.this, _enforcedSKView);
			    		_enforcedSKView = null;
		    		}
		    		
					// At most five activities are allowed. Reaching five shows a dialog instead of
					// the entry form.
					if (mAdapter.getNumActivities()==5)
					{
						AlertDialog alert = new AlertDialog.Builder(ReceiptActivity.this)
						.setTitle(R.string.dialog_too_many_activities_title)
						.setMessage(R.string.dialog_too_many_activities)
						.setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton)
							{
							}
						})
						.show();
					
						alert.setCanceledOnTouchOutside(false);
						alert.setCancelable(false);
					}	
					else
					{
						LayoutInflater factory = LayoutInflater.from(ReceiptActivity.this);
						
						textEntryView = factory.inflate(R.layout.activity_entry, null);
						EditText nameText = (EditText)textEntryView.findViewById(R.id.activity_name);
						String language = Locale.getDefault().getLanguage();
						// Both fields get the same character filter and plain text input type.
						applyInputFilter(nameText);
						
						EditText labelText = (EditText)textEntryView.findViewById(R.id.activity_label);
						// For Russian, both fields are shrunk by 9 px from their current size.
						if(language.equals("ru"))
						{
							labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelText.getTextSize()-9);
							nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameText.getTextSize()-9);
						}						
						applyInputFilter(labelText);
						
						final AlertDialog addActivityDialog = new AlertDialog.Builder(ReceiptActivity.this)
							.setTitle(R.string.dialog_add_activity)
						    .setView(textEntryView)
						    .setPositiveButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener()
						    {
						     public void onClick(DialogInterface dialog, int whichButton)
						     {
						     }
						    })
						    .setNegativeButton(R.string.alert_dialog_add, new DialogInterface.OnClickListener()
						    {
						    	public void onClick(DialogInterface dialog, int whichButton)
						    	{
						    		EditText nameText = (EditText)textEntryView.findViewById(R.id.activity_name);
						    		String name = nameText.getText().toString();
						    		EditText labelText = (EditText)textEntryView.findViewById(R.id.activity_label);
						    		String label = labelText.getText().toString();
						    		// An empty name is refused. An empty label is accepted.
						    		if (name.length() > 0)
						    		{
						    			boolean success = mAdapter.addLabel(name, label);
						    			// addLabel returns false when the activity already exists.
						    			// On success, the whole screen is rebuilt so the new tab
						    			// appears and is selected.
						    			if (success)
						    			{
						    				mAdapter.setCurrentActivity(name);
						    				initLayout();
						    				initListview();
						    			}
						    			else
						    			{
						    				AlertDialog alert = new AlertDialog.Builder(ReceiptActivity.this)
											.setTitle(R.string.dialog_activity_exists_title)
											.setMessage(R.string.dialog_activity_exists)
											.setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton)
												{
												}
											})
											.show();
							    			alert.setCanceledOnTouchOutside(false);
								    	}	
						    		}
						    		else
						    		{
						    			AlertDialog alert = new AlertDialog.Builder(ReceiptActivity.this)
										.setTitle(R.string.dialog_activity_empty_title)
										.setMessage(R.string.dialog_activity_empty)
										.setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton)
											{
											}
										})
										.show();
						    			alert.setCanceledOnTouchOutside(false);
							    	}	
						    	}
						    })
						    .create();
								
						EditText nameText2 = (EditText)textEntryView.findViewById(R.id.activity_name);
						nameText2.setOnFocusChangeListener(new View.OnFocusChangeListener() 
						{
						    public void onFocusChange(View v, boolean hasFocus) 
						    {
				
						    	if(hasFocus)
								{
									// The soft keyboard is forced visible only when no hardware
									// keyboard is present.
									if(!Util.isHardwareKeyboardAvailable(getApplicationContext()))
									{
										addActivityDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
									}
								}
						    }
						});
						
						addActivityDialog.setCanceledOnTouchOutside(false);
						addActivityDialog.setCancelable(false);
						
						// The title view exists only after show(), so its centering has to come
						// after this call. The lookup yields null if the platform has no view with
						// that id.
						addActivityDialog.show();
						TextView titleTextView = (TextView) addActivityDialog.findViewById(getResources().getIdentifier("alertTitle", "id", "android"));
						if(titleTextView!= null)
						{
							titleTextView.setGravity(Gravity.CENTER);
						}
					}
				}
			});
			
			// Add delete activity button listener
			Button delActivityButton = (Button)findViewById(R.id.activity_delete_button);
			delActivityButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v)
				{
					// hide the soft keyboard of the enforced view
		    		if(_enforcedSKView != null)
		    		{
			    		Util.hideSoftKeyboard(ReceiptActivity.this, _enforcedSKView);
			    		_enforcedSKView = null;
		    		}
		    		
					// At least one activity must remain.
					if (mAdapter.getNumActivities()==1)
					{
						AlertDialog alert = new AlertDialog.Builder(ReceiptActivity.this)
						.setTitle(R.string.dialog_few_activities_title)
						.setMessage(R.string.dialog_few_activities)
						.setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton)
							{
							}
						})
						.show();
					
						alert.setCanceledOnTouchOutside(false);
						alert.setCancelable(false);
					}
					else if(ReceiptActivity.this.multiActivity && Util.currentActivityIsPurchased(getApplicationContext()))
					{
						SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						
						AlertDialog alert = new AlertDialog.Builder(ReceiptActivity.this)
						.setTitle(R.string.dialog_already_purchased_activity_title)
						.setMessage(R.string.dialog_already_purchased_activity_remove)
						.setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton)
							{
							}
						})
						.show();
						
						alert.setCanceledOnTouchOutside(false);
						alert.setCancelable(false);
					}	
					else
					{						
						AlertDialog alert = new AlertDialog.Builder(ReceiptActivity.this)
						.setIcon(R.drawable.alert_dialog_icon)
						.setTitle(R.string.dialog_delete_activity_title)
						.setMessage(R.string.dialog_delete_activity)
						.setPositiveButton(R.string.alert_dialog_no,
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton)
							{
							}
						})
						.setNegativeButton(R.string.alert_dialog_yes,
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// Deletion removes the current tab's activity, then rebuilds tabs
								// and list.
								mAdapter.removeActivity(mAdapter.getCurrentActivityName());
								
								initLayout();
								initListview();
							}
						})											
						.show();	
						
						alert.setCanceledOnTouchOutside(false);
						alert.setCancelable(false);
					}
				}
			});

			tabHost.invalidate();
			
			SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// The last chosen activity is restored from preferences. If it is no longer present,
			// the first tab is selected and the current activity's name and number are stored
			// instead.
			String initActivity = defaultPreferences.getString("costcenter_label", "");
			int initActivityIndex = mAdapter.getActivityIndex(initActivity);
			if(initActivityIndex>=0)
			{
				tabHost.setCurrentTab(initActivityIndex);
			}
			else
			{
				tabHost.setCurrentTab(0);
				SharedPreferences.Editor prefsEditor = defaultPreferences.edit();
				prefsEditor.putString("costcenter_label", mAdapter.getCurrentActivityName());
				prefsEditor.putString("costcenter", mAdapter.getCurrentActivityNumber());
				prefsEditor.commit();
			}
			initLayout = false;
		}
		else
		{
			getResources().getConfiguration();
			// Inflate the view
			setContentView(R.layout.receiptscreen_nomultiactivity);
		}
		
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
			Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
			// The bottom padding uses the larger of the system bar and keyboard insets, so content
			// stays above the soft keyboard when it is open.
			int bottomPadding = Math.max(bars.bottom, imeInsets.bottom);
			v.setPadding(bars.left, bars.top, bars.right, bottomPadding);
			return insets;
		});

		BitmapFactory.decodeResource(getResources(), R.drawable.addreceipt_empty_normal);

		// Init the button
		ImageButton takePictureButton = (ImageButton)findViewById(R.id.take_picture);

		mAdapter.refreshPhotos();

		mAdapter.getCurrentActivityCount();

		takePictureButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ReceiptActivity.this);
				SharedPreferences.Editor editor = prefs.edit();
				// "uiname" is cleared before every new capture.
				editor.remove("uiname");
				editor.commit();
				
				takePicturePressed();
			}


		});
		
		takePictureButton.setOnFocusChangeListener(new View.OnFocusChangeListener() 
		{
		    public void onFocusChange(View v, boolean hasFocus) 
		    {
		    	if(hasFocus)
				{
		    		// hide the soft keyboard of the enforced view
		    		if(_enforcedSKView != null)
		    		{
			    		Util.hideSoftKeyboard(ReceiptActivity.this, _enforcedSKView);
			    		_enforcedSKView = null;
		    		}
		    		
		    		_focusListView = true;
				}
		    }
		});

		ImageButton submitButton = (ImageButton)findViewById(R.id.submit);
		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				submitReport(false);
			}
		});
		
		submitButton.setOnFocusChangeListener(new View.OnFocusChangeListener() 
		{
		    public void onFocusChange(View v, boolean hasFocus) 
		    {
		    	if(hasFocus)
				{
		    		// hide the soft keyboard of the enforced view
		    		if(_enforcedSKView != null)
		    		{
			    		Util.hideSoftKeyboard(ReceiptActivity.this, _enforcedSKView);
			    		_enforcedSKView = null;
		    		}
		    		
		    		_focusListView = true;
				}
		    }
		});
	}
	
	private void applyInputFilter(EditText et)
	{
		et.setInputType(InputType.TYPE_CLASS_TEXT);
		InputFilter filter = new InputFilter()
		{ 
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
			{
				String missingCharacters = ""; 
				
				// An empty String source, as in a deletion, is passed through unchanged.
				if(source.equals("")) { return source; }
				
				String o = source.toString();
				
				// keep only the characters in the allowed ranges
				for(int i = 0; i < source.length(); i++) 
				{
					String current = Character.valueOf((char)o.substring(i, i+1).codePointAt(0)).toString();

					// Each UTF-16 unit is tested on its own against this character class. Units
					// that match are kept and the others are dropped, so pasted text keeps only
					// its allowed characters. For example, with "a" and "b" allowed and "x" not,
					// "axb" becomes "ab".
					String regex = "[\\u4E00-\\u9FA5\\u0020-\\u0021\\u0023-\\u0026\\u0028-\\u003F\\u0041-\\u00A5\\u00C0-\\u03FF\\u0400-\\u04FF\\u0590-\\u074F\\u0E00-\\u0E5B\\u1100-\\u11FF\\u1700-\\u1715\\u20A0-\\u20C0\\u3130-\\u318E\\uA960-\\uA97C\\uAC00-\\uD7A3\\uD7B0-\\uD7FB\\u3040-\\u30FF]+";
					if (current.matches(regex))
					{
						missingCharacters = missingCharacters + current;
					}
				} 

				// The returned string replaces the inserted text. An empty result rejects the
				// whole insertion.
				return missingCharacters; 
			}
		};
		// setFilters replaces any filters already set on the field, including length limits from
		// the layout.
		et.setFilters(new InputFilter[] { filter });
	}	
	
	/**
	 * Returns true only if the camera permission is already held. Otherwise it starts a request
	 * with code 0 and returns false; the camera is then started from onRequestPermissionsResult
	 * case 0.
	 */
	public boolean checkCameraPermission()
	{		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
			return false;
		}
		return true;
	}
	/**
	 * Before Android 6.0 (API level 23), permissions are granted at install, so this returns true
	 * without asking. Otherwise it requests fine location with code 99 and returns false.
	 */
	public boolean checkLocationPermissionOld()
	{		
		int currentapiVersion = Build.VERSION.SDK_INT;
		if (currentapiVersion >= Build.VERSION_CODES.M)
		{
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED)
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
						99);
				return false;
			}
			else
			{
				return true;
			}
		}
		else
		{
			return true;
		}
	}
	/**
	 * Always returns true. The grant outcome arrives later in the launcher callback, not in this
	 * return value.
	 */
	public boolean checkLocationPermission()
	{
		ActivityResultLauncher<String[]> locationPermissionRequest =
			registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
						Boolean fineLocationGranted = null;
						// Map.getOrDefault is available only from API level 24, so older versions
						// use get and fall back to false.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
						{
							 fineLocationGranted = result.getOrDefault(
									Manifest.permission.ACCESS_FINE_LOCATION, false);
						}
						else
						{
							fineLocationGranted = result.get(Manifest.permission.ACCESS_FINE_LOCATION);
							if(fineLocationGranted == null && !result.containsKey(Manifest.permission.ACCESS_FINE_LOCATION))
								fineLocationGranted = false;
						}
						Boolean coarseLocationGranted = null;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
						{
							coarseLocationGranted = result.getOrDefault(
									Manifest.permission.ACCESS_COARSE_LOCATION, false);
						}
						else
						{
							coarseLocationGranted = result.get(Manifest.permission.ACCESS_COARSE_LOCATION);
							if(coarseLocationGranted == null && !result.containsKey(Manifest.permission.ACCESS_FINE_LOCATION))
								coarseLocationGranted = false;
						}
						if(fineLocationGranted != null && fineLocationGranted)
						{
							// Precise location access granted.
						}
						else if (coarseLocationGranted != null && coarseLocationGranted)
						{
							// Only approximate location access granted.
						}
						else
						{
							// No location access granted.
						}
					}
			);

		locationPermissionRequest.launch(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
									Manifest.permission.ACCESS_COARSE_LOCATION});
		locationCallback = new LocationCallback()
		{
			@Override
			public void onLocationResult(LocationResult locationResult)
			{
				if(locationResult == null) return;

				// Each location in the result is stored in turn, so the last one in the list
				// becomes mLastLocation and the current location in Util.
				for(Location location : locationResult.getLocations())
				{

					ReceiptActivity.this.mLastLocation = location;
					if(ReceiptActivity.this.mLastLocation != null)
					{
						Util.setCurrentLocation(ReceiptActivity.this.mLastLocation);
					}
				}
			}
		};
		return true;
	}
	
	public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		switch(requestCode)
		{
			case 0:
			{
				for(int i=0; i<grantResults.length; i++)
				{
					if(grantResults[0]!=PackageManager.PERMISSION_GRANTED )
					{
						return;
					}
				}
				
				// The request was granted, so start the CameraActivity
				if(checkBackgroundSaving())
				{
					Intent camera = new Intent(ReceiptActivity.this, CameraActivity.class);
					Util.writeLog("ReceiptActivity: Starting Camera (X)");
					// Request code 5 identifies the camera result in onActivityResult.
					startActivityForResult(camera, 5);
				}
				
				break;
			}
		}
	}
	
	/**
	 * Returns true and marks an activity as launched when no background save is running. Otherwise
	 * it shows dialog 11, records function 2 in backgroundFunction, and returns false so the
	 * caller does not launch.
	 */
	public boolean checkBackgroundSaving()
	{
		if(backgroundSaving==false)
		{
			_activityLaunched = true;
			return true;
		}
		else
		{
			showDialog(11);
			backgroundFunction = 2;

			return false;	
		}
	}
	
	public boolean checkBackgroundSavingPhoto()
	{
		return checkBackgroundSaving();
	}
	
}
