package com.dordator.expenses;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TabHost;
import androidx.fragment.app.FragmentActivity;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class ReceiptActivity extends FragmentActivity implements Runnable
{	
	private Context mContext;
		
	boolean multiActivity=false;

	
	TabHost tabHost;

	
	class ItemSelector implements AdapterView.OnItemSelectedListener
	{
		private int _lastSelected=-1;

		public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) 
		{
			// In multi-activity mode the first selection of row 0 that comes without a touch sends
			// focus to the tabs instead of a notes field.
			if (multiActivity && pos==0 && _lastSelected==-1 && !_listViewTouched)
			{
				_lastSelected=0;
								
				tabHost.getTabWidget().requestFocus();
				
				_listViewTouched=false;
				
				return;				
			}
			else if (pos==1 && _focusListView && !_listViewTouched)
			{
				_focusListView=false;
				
				parent.setSelection(0);
				_lastSelected=0;				
				
				_listViewTouched=false;				
				return;
			}
			
			// Rows may take focus only while a row is selected; onNothingSelected switches back to
			// FOCUS_BEFORE_DESCENDANTS.
			parent.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);		
		
			EditText e=(EditText) v.findViewById(R.id.receipt_notes);
			if (e!=null)
			{
				if (!e.hasFocus())
					e.requestFocus();
			}
			
			_lastSelected=pos;
			// A touch counts for one selection only, so every path through this method clears the
			// flag.
			_listViewTouched=false;
		}

		public void onNothingSelected(AdapterView<?> arg0) 
		{		
			arg0.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		}		
	}
	
	boolean _listViewTouched=false;
	boolean _focusListView=false;
					
	class PhotoAdapter extends BaseAdapter
	{
		private Context mContext;
		private ArrayList<Bitmap> mPhotos = new ArrayList<Bitmap>();
		private ReceiptActivity mActivity; //for receipt notes
		
		/**
		 * Saves only when the focused view is a notes field, and stores it under currentPosition,
		 * the last row whose notes gained focus.
		 */
		public void writeNote()
		{
			if (mActivity!=null)
			{
				View et1=mActivity.getCurrentFocus();
				
				if (et1!=null && et1.getId()==R.id.receipt_notes)
				{
					String imageFileName=imagelist[currentPosition].getName();
					// The file name must end in a four-character suffix such as ".jpg"; "r12.jpg"
					// gives the prefix "r12", and a shorter name throws
					// StringIndexOutOfBoundsException.
					String imagePrefix=imageFileName.substring(0,imageFileName.length()-".jpg".length());					
			
					String notes=((EditText)et1).getText().toString();					
					
					try
					{
						Util.writeData(mContext,imagePrefix,notes, false, true);
					}
					catch (Exception e)
					{
					}					
				}
			}
		}

		public void clearPhotos()
        {
            mPhotos.clear();
            notifyDataSetChanged();
        }


		public void refreshPhotos()
        {
            // The list is emptied first, so loading starts from nothing.
            mPhotos.clear();
            loadPhotos();
            notifyDataSetChanged();
            }

		@Override
		public long getItemId(int position)
		{
			// The id is the row index, so ids change when rows are deleted.
			return position;
		}
		
		class ReceiptClickListener implements View.OnClickListener
		{
			private int position;
			private PhotoAdapter mAdapter;
			private Context mContext;

			ReceiptClickListener(Context c, PhotoAdapter adapter, int pos)
			{
				position=pos;
				mContext=c;
				mAdapter=adapter;
			}

			@Override
			public void onClick(final View vv)
			{
				PreferenceManager.getDefaultSharedPreferences(mContext);				

				boolean activityPurchased=Util.currentActivityIsPurchased(mContext);
				
				// Receipts of a purchased activity are not deleted; the user only gets a message.
				if (activityPurchased)
				{
					AlertDialog b=new AlertDialog.Builder(mContext)
					.setTitle(R.string.dialog_already_purchased_activity_title)
					.setMessage(R.string.dialog_already_purchased_activity_remove)
					.setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface di, int w)
						{
							//do nothing
						}
					}).show();
					
					// The dialog closes only through its button.
					b.setCanceledOnTouchOutside(false);
					b.setCancelable(false);						
				}
				else
				{		
					
				
					AlertDialog b=new AlertDialog.Builder(mContext)
			        .setTitle(getResources().getString(R.string.delete_receipt_title))
			        .setMessage(getResources().getString(R.string.delete_receipt))
			        .setNegativeButton(getResources().getString(R.string.alert_dialog_yes), new DialogInterface.OnClickListener()
					{					
						public void onClick(DialogInterface arg0, int arg1)
						{
						    // Focus moves off the row before the receipt is deleted and the list
						    // is reloaded.
						    vv.getRootView().requestFocus(); 					
						    
						    PhotoAdapter.this.deleteReceipt(position);
						    PhotoAdapter.this.refreshPhotos();
						}
					})
			        .setPositiveButton(getResources().getString(R.string.alert_dialog_no), new DialogInterface.OnClickListener()
					{					
						public void onClick(DialogInterface arg0, int arg1)
						{
						}
					}).show();
					
					b.setCanceledOnTouchOutside(false);
					b.setCancelable(false);					
				}				
			
			}
		}
		
		class DropDownWatcher implements TextWatcher
		{
			Context context;
			int position;
			String tag;
			
			public DropDownWatcher(Context activity,String XMLTag, int pos)
			{
				context=activity;
				position=pos;
				tag=XMLTag;
			}

			public void afterTextChanged(Editable arg0)
			{
			}

			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3)
			{				
			}

			/**
			 * Writes on every change, as a one-entry map keyed by this field's XML tag.
			 */
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3)
			{
	            String imageFileName=imagelist[position].getName();
	            imageFileName = imageFileName.substring(0,imageFileName.length()-".jpg".length());	            

	            HashMap<String,String> data=new HashMap<String,String>();	            
	            
	            String receiptStr=arg0.toString();
	            
	            data.put(tag, receiptStr);
				
			    try
				{
					Util.writeXML(context,imageFileName,data);
				} 
			    catch (IOException e)
				{
				}
			}
		}
		
		class DropDownClickListener implements View.OnClickListener
		{
			Context context;
			int position;
			String tag;
			String tip;
			String inst;
			boolean search;
			String searchtitle;
			String uiname;
			String filename;
			
			public DropDownClickListener(Context activity, String UIName, String XMLTag, String hintInstructions, String hintText, boolean generateSearchLink, String customSearchTitle, int pos, String f)
			{
				context=activity;
				position=pos;
				tag=XMLTag;
				
				inst=hintInstructions;
				tip=hintText;
				search=generateSearchLink;
				searchtitle=customSearchTitle;
				
				uiname=UIName;
				
				filename=f;
			}
			
			public void onClick(View v)
			{
				launchDropDownScreen(v,uiname,tag,inst,tip,search,searchtitle,filename);
			}
		}		
		
		class OOPChangeListener implements CheckBox.OnCheckedChangeListener
		{
			private int position;
			private Context mContext;			
			
			OOPChangeListener(Context c, int pos)
			{
				position=pos;
				mContext=c;				
			}
			
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
			{
				// Checks the position against the current list, which may have been reloaded after
				// this listener was made.
				if (imagelist!=null && position < imagelist.length)
				{
					String imageFileName=imagelist[position].getName();
					String imagePrefix=imageFileName.substring(0,imageFileName.length()-".jpg".length());					
					
					CheckBox cb=(CheckBox) buttonView;
					
					try
					{
						// Passes null notes, so only the checkbox state is written.
						Util.writeData(mContext,imagePrefix,null,cb.isChecked(), true);
					}
					catch (Exception e)
					{
					}
				}
			}			
		}
		
		
		class CheckboxWatcher implements CompoundButton.OnCheckedChangeListener
		{
			Context context;
			int position;
			String tag;
			
			public CheckboxWatcher(Context activity,String XMLTag, int pos)
			{
				context=activity;
				position=pos;
				tag=XMLTag;
			}

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1)
			{				
				String imageFileName=imagelist[position].getName();
	            imageFileName = imageFileName.substring(0,imageFileName.length()-".jpg".length());	            

	            HashMap<String,String> data=new HashMap<String,String>();	            
	            
	            // The state is stored as the text "On" or "Off".
	            if (arg1==true)
	            	data.put(tag, "On");
	            else
	            	data.put(tag, "Off");
				
			    try
				{
					Util.writeXML(context,imageFileName,data);
				} 
			    catch (IOException e)
				{
				} 
			}
		}		
		
		/**
		 * Set when a notes field gains focus; it stays 0 until one does.
		 */
		private int currentPosition=0;
		
		class NotesFocusChangedListener implements View.OnFocusChangeListener
		{
			private int position;
			private Context mContext;			
			
			NotesFocusChangedListener(Context c, int pos)
			{
				position=pos;
				mContext=c;				
			}
			
			public void onFocusChange(View view, boolean focused)
			{
				if (focused==false)
				{
					// save the notes once the field loses focus
					if (imagelist!=null && position < imagelist.length)
					{
						String imageFileName=imagelist[position].getName();
						String imagePrefix=imageFileName.substring(0,imageFileName.length()-".jpg".length());					
				
						String notes=((EditText)view).getText().toString();					
						
						PreferenceManager.getDefaultSharedPreferences(mContext);									
						try
						{
							Util.writeData(mContext,imagePrefix,notes, false, true);
						}
						catch (Exception e)
						{
						}
					}
				}
				else 
				{
					// Lets writeNote know which receipt the focused notes field belongs to.
					currentPosition=position;
				}
			}			
		}		
		
		/**
		 * Stays null until the receipt files have been listed; the listeners that check for it
		 * skip saving until then.
		 */
		private File[] imagelist=null;
	}
		
	PhotoAdapter mAdapter;
}
