/*
 * Shows past reports as a list of checkable rows and can download the report history. The history
 * lives in default SharedPreferences under "reporthistory" as newline-separated pairs of report ID
 * and title. Each row's checkbox state is stored as a boolean under that report's ID. On start a
 * thread posts DOWNLOAD_HISTORY to the handler, which asks the user. Confirming runs
 * RetrieveHistoryTask, which calls Util.getHistory in the background and sends a result code back.
 * On the main thread the handler then either rebuilds the list or clears the stored history and
 * shows an error dialog that closes the screen.
 */
package com.dordator.expenses;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.IOException;
import java.util.ArrayList;

public class HistoryActivity extends Activity {
	
	/**
	 * Bounds the note count on this class; the shown code does not read it.
	 */
	protected static final int MAX_NOTES = 256;
	private static final int SETTINGS_CALL = 0;
	
	final int RESULT_CLOSE_ALL = 50;
	
	HistoryAdapter mAdapter;
	ArrayList<String> pastReports;
	ArrayList<String> pastReportIDs;
	
	/**
	 * Message codes sent to handler by the startup thread and RetrieveHistoryTask; each value
	 * selects one case in handleMessage.
	 */
	final int RETRIEVE_DONE=0;
	final int HISTORY_DEACTIVATED=1;
	final int AUTH_FAILED=2;
	final int UNKNOWN_ERROR=3;
	final int DOWNLOAD_HISTORY=4;
	final int IO_FAILED=5;
	private String _errorMessage;
	private boolean _backKeyPressed = false;

    ListView2 lv = null;

    /**
     * Built with no Looper argument, so it is bound to the thread that creates the activity, the
     * main thread. Messages sent from background threads are therefore handled where dialogs and
     * list updates are allowed.
     */
    private Handler handler = new Handler() {
		@Override
        public void handleMessage(Message msg){
        	switch(msg.what) {
	        	case RETRIEVE_DONE:
	        		updateHistory();
	        		break;
	        	case HISTORY_DEACTIVATED:
					// Every failure case empties "reporthistory" before showing its dialog, so a
					// later updateHistory finds no stored reports.
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();	
					editor.putString("reporthistory","");
					editor.commit();
					// Skips the dialog when the activity is finishing or destroyed, since a dialog
					// cannot be shown on a window that is going away.
					if(!isFinishing() && !isDestroyed()) {
						AlertDialog dialog = new AlertDialog.Builder(HistoryActivity.this)
						.setIcon(R.drawable.alert_dialog_icon)
						.setTitle(R.string.dialog_history_deactivated_title)
						.setMessage(R.string.dialog_history_deactivated)
						.setNeutralButton(R.string.alert_dialog_ok,new DialogInterface.OnClickListener() {
		
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}})
						.show();
						// Only this dialog is also made non-cancelable, so Back cannot dismiss it
						// and OK, which finishes the activity, is the only way out.
						dialog.setCanceledOnTouchOutside(false);
						dialog.setCancelable(false);
					}
	        		break;
	        	case AUTH_FAILED:
					editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();	
					editor.putString("reporthistory","");
					editor.commit();
					if(!isFinishing() && !isDestroyed()) {
					new AlertDialog.Builder(HistoryActivity.this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.dialog_download_failed_title)
					.setMessage(R.string.dialog_download_failed)
					.setNeutralButton(R.string.alert_dialog_ok,new DialogInterface.OnClickListener() {
		
						public void onClick(DialogInterface dialog,
								int which) {
							finish();
						}})
					.show().setCanceledOnTouchOutside(false);
					}
	        		break;
	        	case UNKNOWN_ERROR:
					editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();	
					editor.putString("reporthistory","");
					editor.commit();
					if(!isFinishing() && !isDestroyed()) {
					new AlertDialog.Builder(HistoryActivity.this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setMessage(R.string.dialog_unknown_error)
					.setNeutralButton(R.string.alert_dialog_ok,new DialogInterface.OnClickListener() {
		
						public void onClick(DialogInterface dialog,
								int which) {
							finish();
						}})
					.show().setCanceledOnTouchOutside(false);
					}
	        		break;
	        	case DOWNLOAD_HISTORY:
					if(!isFinishing() && !isDestroyed()) {
						// The "no" text sits on the positive button, which only dismisses; the
						// "yes" text is on the negative button, and that button starts the
						// download.
						AlertDialog dialog = new AlertDialog.Builder(HistoryActivity.this)
						.setTitle(R.string.dialog_load_history_title)
						.setMessage(R.string.dialog_load_history)
						.setPositiveButton(R.string.alert_dialog_no,new DialogInterface.OnClickListener() {
		
							public void onClick(DialogInterface dialog,
									int which) {
							}})
						.setNegativeButton(R.string.alert_dialog_yes,new DialogInterface.OnClickListener() {
		
							public void onClick(DialogInterface dialog,
									int which) {
								loadHistory();
							}})
						.show();
						dialog.setCanceledOnTouchOutside(false);
						dialog.setCancelable(false);
					}
	        		
	        		break;
	        	case IO_FAILED:
					editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();	
					editor.putString("reporthistory","");
					editor.commit();
					if(!isFinishing() && !isDestroyed()) {
					new AlertDialog.Builder(HistoryActivity.this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.dialog_io_failed_title)
					.setMessage(R.string.dialog_io_failed)
					.setNeutralButton(R.string.alert_dialog_ok,new DialogInterface.OnClickListener() {
		
						public void onClick(DialogInterface dialog,
								int which) {
							finish();
						}})
					.show()
					.setCanceledOnTouchOutside(false);
					}
	        		break;
	        	}
        	}
	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Util.reloadBanner(this, "history");
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The locked orientation is requested on every API level except O.
    	if (Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.O) {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    	}
    	super.onCreate(savedInstanceState);
    	// Small and normal screens without a hardware keyboard get a fixed orientation; the second
    	// call replaces the first, so NOSENSOR is what stays requested. Large screens or keyboards
    	// leave orientation unspecified.
    	if ((getResources().getConfiguration().screenLayout&Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_LARGE &&
    			(getResources().getConfiguration().screenLayout&Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE &&
    			(getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS)) {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    	}
    	else {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    	}
        // Window features must be requested before setContentView, which comes later in this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setWindowAnimations(android.R.style.Animation_Toast);
	try {
	    pastReports = new ArrayList<String>();
	    pastReportIDs = new ArrayList<String>();
	    // The adapter constructor already reads the stored history through updateHistory;
	    // initListview, run after setContentView, attaches it to the list.
	    mAdapter = new HistoryAdapter(this, this);
	    setContentView(R.layout.historyscreen);

		View rootView = this.findViewById(android.R.id.content);
		ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, compat) -> {
	        // Get the insets for the System Bars (status bar and navigation bar)
			Insets systemBarInsets = compat.getInsets(WindowInsetsCompat.Type.systemBars());
	        // Get the insets for the Keyboard
	        Insets imeInsets = compat.getInsets(WindowInsetsCompat.Type.ime());
	        // Apply padding to the root view with the maximum of the system bar and keyboard insets at the bottom
	        view.setPadding(systemBarInsets.left, systemBarInsets.top, systemBarInsets.right, Math.max(systemBarInsets.bottom, imeInsets.bottom));

	        // Return the original compat so other Views can do whatever
	        // they need to do too.
	        return compat;
	    });
	    initListview();

        // Posting DOWNLOAD_HISTORY from a thread makes the handler run it after onCreate returns,
        // so the confirmation dialog opens once the window exists.
        new Thread() {
            @Override
            public void run() {
            	handler.sendEmptyMessage(DOWNLOAD_HISTORY);
             }
        }.start();
	} catch(Exception e) {
	}
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    }
    
    public void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
	/**
	 * Looks up the list again on each call and reattaches mAdapter, which makes the list query the
	 * adapter afresh. The null check covers calls made before the layout holding the list is set.
	 */
	public void initListview() {
	    lv = (ListView2) findViewById (R.id.history_list);
	    if(lv != null) {
	    lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    lv.setItemsCanFocus(true);
	    
	    lv.setCacheColorHint(0);
	    lv.setDivider(new ColorDrawable(0xc8c8c8c8));
	    lv.setDividerHeight(1);
	    lv.setEmptyView(findViewById(R.id.empty));
	    lv.setAdapter(mAdapter);
	}
	}

	/**
	 * Result code 1 tells the caller that the history screen was closed through this view.
	 */
	public void exitHistory(View view) {
		_backKeyPressed  = true;
		setResult(1);
		finish();
	}


	  
	public void onStop() {
		super.onStop();
		_backKeyPressed  = false;
	}

	public boolean onKeyDown (int keyCode, KeyEvent event) {
		if((keyCode == KeyEvent.KEYCODE_BACK)) {
			_backKeyPressed  = true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * On devices where ConfigurationCheck reports a permanent menu key, the menu request opens
	 * SettingsActivity instead; returning false keeps any options menu from showing.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		if(ConfigurationCheck.hasPermanentMenuKey(this)) {
			Intent intent = new Intent(this, SettingsActivity.class);
	        startActivityForResult(intent, SETTINGS_CALL);
		}
        return false;
    }

    
    public void loadHistory()
    {
    		new RetrieveHistoryTask().execute();
    }

	
	/**
	 * Rebuilds both lists from pairs of lines. For example "id1\nTitle A\nid2\nTitle B" gives IDs
	 * [id1, id2] and titles [Title A, Title B]. A trailing unpaired line is dropped, and a single
	 * line leaves both lists empty. An empty history skips the clearing, so the lists keep their
	 * previous contents.
	 */
	public void updateHistory() {
    	String _history = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("reporthistory", "");
		if(_history.length() > 0) {
			String[] _spl = _history.split("\n");
			this.pastReportIDs.clear();
			this.pastReports.clear();
			if(_spl.length > 1) {
				for(int i=0; i<_spl.length; i+=2) {
					if((i+1)<_spl.length) {
						this.pastReportIDs.add(_spl[i]);
						this.pastReports.add(_spl[i+1]);
					}
				}
			}
		}
		initListview();
	}

	public void showAlert(String aMessage) {
		new AlertDialog.Builder(this)
			.setTitle("Alert")
			.setMessage(aMessage)
			.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		      }
		    })
			.show().setCanceledOnTouchOutside(false);
	}

	/**
	 * A null or empty message is replaced with "Unknown Error" so the dialog never opens blank.
	 */
	public void showAlertAndExit(String aMessage) {
	  if(aMessage == null || aMessage.length()==0) {
		  aMessage = "Unknown Error";
	  }
	  new AlertDialog.Builder(this)
		.setTitle("DORDATOR Expenses Error")
		.setMessage(aMessage)
		.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		    	  finish();
		      }
		})
		.show().setCanceledOnTouchOutside(false);	    
	}

	class RetrieveHistoryTask extends AsyncTask<Void, Void, Void> {

		
        /**
         * The two specific exceptions are caught before IOException and Exception, so each still
         * gets its own message code.
         */
        protected Void doInBackground(Void... verified) {
        	
			try {
				Util.getHistory(HistoryActivity.this);
				handler.sendEmptyMessage(RETRIEVE_DONE);
			} catch (AuthenticationFailedException e) {
				handler.sendEmptyMessage(AUTH_FAILED);
			} catch (HistoryDeactivatedException e) {
				handler.sendEmptyMessage(HISTORY_DEACTIVATED);
			} catch (IOException e) {
				handler.sendEmptyMessage(IO_FAILED);
			} catch (Exception e) {
				handler.sendEmptyMessage(UNKNOWN_ERROR);
			}
			return null;
        }
            
	}
	
    
	class HistoryAdapter extends BaseAdapter {

		/**
		 * Rows added on top of a fixed 11, chosen in the constructor from the display height. A
		 * height of 800 px selects 14, giving getCount 25 rows.
		 */
		int extra_lines = 9;
		public HistoryAdapter(HistoryActivity notePadActivity, Context context) {
	        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	        Display display = windowManager.getDefaultDisplay();
	        int height = display.getHeight();
	    	if(height <= 480) {
	    		extra_lines = 7;
	    	} else if(height <= 640) {
	    		extra_lines = 9;
	    	} else if(height <= 960) {
	    		extra_lines = 14;
	    	} else {
	    		extra_lines = 21;
	    	}

			updateHistory();
		}

		public int getCount() {
			// Fixed number of rows; rows without a report stay invisible
			return extra_lines + 11; 
		}

		/**
		 * Positions beyond the stored reports fall into the catch and return "", which getView
		 * shows as an invisible row.
		 */
		public Object getItem(int position) {
			String _found="";
			try {
				_found = pastReports.get(position);
			} catch(Exception e) {
				_found = "";
			}
		    return _found; 
		}
		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
	            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = inflater.inflate(R.layout.history_row, null);
	        }
			final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.report_checked);
			// Tapping anywhere on the row toggles the checkbox, which fires its checked-change
			// listener and so saves the new state.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					boolean isChecked = checkBox.isChecked();
					checkBox.setChecked(!isChecked);		
				}});
			TextView title = (TextView) convertView.findViewById(R.id.report_text);
			String check = (String) getItem(position);

			if(check != null) {
			title.setText(check);
            }
			if(check.length()==0) {
				// a recycled row must not keep the listener of the report it showed before
				checkBox.setOnCheckedChangeListener(null);
				checkBox.setVisibility(View.INVISIBLE);
				title.setVisibility(View.INVISIBLE);
			} else {
				checkBox.setVisibility(View.VISIBLE);
				title.setVisibility(View.VISIBLE);
				// The ID is taken from the same position as the title, because updateHistory fills
				// both lists in pairs.
				final String reportID = pastReportIDs.get(position);
				
				checkBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
						preferences.putBoolean(reportID,isChecked);
						preferences.commit();
					}});
				
				// The listener is attached before the stored state is restored, so restoring also
				// writes the same value back under the report ID.
				boolean _checked = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(reportID, false);
				if(_checked==true) {
					checkBox.setChecked(true);
				} else {
					checkBox.setChecked(false);
				}
			}
			
			return convertView;
	    }

		
	}
	
}
