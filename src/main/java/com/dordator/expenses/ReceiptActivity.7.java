package com.dordator.expenses;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ReceiptActivity extends FragmentActivity implements Runnable {
		
	PhotoAdapter mAdapter;
	private static int EXTRA_SPACE = 7;
	private Context mContext;
	boolean multiActivity;
	
	Dialog popup;

	public void manualReceiptAddGallery(View view) {
		popup.dismiss();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		// Clears any stored uiname before the picker opens.
		editor.remove("uiname");
		editor.commit();
		// Refreshes the list first, so the count checked against 60 matches the files currently on
		// disk.
		mAdapter.refreshPhotos();
		if (mAdapter.getCurrentActivityCount() < 60) {
			if (checkBackgroundSaving()) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// Request code 1 identifies this gallery pick when the result comes back.
				startActivityForResult(
						Intent.createChooser(intent, "Select Picture"),
						1);
			}
		} else {
			AlertDialog.Builder bld = new AlertDialog.Builder(this);
			bld.setTitle(R.string.dialog_too_many_receipts_title);
			bld.setMessage(getResources().getString(R.string.dialog_too_many_receipts));
			bld.setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			
			AlertDialog dlg = bld.show();
			dlg.setCanceledOnTouchOutside(false);
			// The dialog can only be closed with its OK button.
			dlg.setCancelable(false);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.manual_receipt_menu, menu);

		Util.showToast(this, R.string.add_expense);
	}

	public void onConnectionFailed(ConnectionResult box) {
	}

    public void onConnectionSuspended(int i) {
    	return;
    }
	
	class PhotoAdapter extends BaseAdapter {
		private Context mContext;
		private ReceiptActivity mActivity;
		private LayoutInflater mInflater;
		private Vector activityNames;
		private Vector activityNumbers;

		private ArrayList<Bitmap> mPhotos = new ArrayList<Bitmap>();
		private EditText editText = null;
		private File[] imagelist = null;
		private int currentPosition;
		private int currentActivityIdx = -1;
	    HashMap<String, List<CFObject>> allCfObjects = null;
		View rowView = null;
		ArrayList<View> listViews = new ArrayList<View>();

		public PhotoAdapter(ReceiptActivity activity, Context c) {
			allCfObjects =  new HashMap<String, List<CFObject>>();
			mContext = c;
			mActivity = activity;
			// When multiActivity is set, loadActivities already loads the photos. The loadPhotos
			// call after it loads them a second time.
			mInflater = LayoutInflater.from(mContext);
			if (mActivity.multiActivity)
				loadActivities();
			loadPhotos();
		}

		public Vector getNumbers() {
			return activityNumbers;
		}

		public Vector getNames() {
			return activityNames;
		}

		public boolean addLabel(String name, String number) {
			// Names must be unique; a duplicate returns false and creates nothing.
			int i = activityNames.indexOf(name);
			if (i >= 0)
				return false;

			// Dialog 2 stays up while the activity is created and both lists are reloaded.
			showDialog(2);
			Util.createActivity(mContext, name, number);
			loadActivities();
			loadPhotos();
			dismissDialog(2);
			return true;
		}

		public void setCurrentActivity(String name) {
			int i = activityNames.indexOf(name);
			if (i >= 0) {
				currentActivityIdx = i;
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(mContext);
				SharedPreferences.Editor editor = sp.edit();
				// The previous label and number are saved as "label_number" before they are
				// overwritten, so this line must stay first. An unknown name leaves the
				// preferences unchanged, but the photos are still reloaded.
				editor.putString("last_notespath", sp.getString("costcenter_label", "") + "_" + sp.getString("costcenter", ""));
				editor.putString("costcenter", (String) activityNumbers.elementAt(i));
				editor.putString("costcenter_label", name);
				editor.commit();
			}
			loadPhotos();
		}

		public int getActivityIndex(String name) {
			int i = activityNames.indexOf(name);
			return i;
		}

		public String getActivityName(String name) {
			int i = activityNames.indexOf(name);
			if (i < 0)
				return null;
			return (String) activityNames.elementAt(i);
		}

		public String getActivityNumber(String name) {
			int i = activityNames.indexOf(name);
			// An unknown name gives index -1, and elementAt throws ArrayIndexOutOfBoundsException.
			return (String) activityNumbers.elementAt(i);
		}

		public String getCurrentActivityName() {
			if (currentActivityIdx >= 0) {
				return (String) activityNames.elementAt(currentActivityIdx);
			} else {
				return "";
			}
		}

		public String getCurrentActivityNumber() {
			if (currentActivityIdx >= 0) {
				return (String) activityNumbers.elementAt(currentActivityIdx);
			} else {
				return "";
			}
		}

		public int getNumActivities() {
			return activityNumbers.size();
		}

		public void removeActivity(String name) {
			int i = activityNames.indexOf(name);
			if (i >= 0) {
				Util.deleteActivity(mContext, name, (String) activityNumbers.elementAt(i));
				activityNames = new Vector();
				activityNumbers = new Vector();
				Util.loadActivities(mContext, activityNames, activityNumbers);
				// After a removal, the first remaining activity becomes current.
				if (activityNames.size() > 0) {
					setCurrentActivity((String) activityNames.elementAt(0));
					loadPhotos();
				}
			}
		}

		public int getCurrentPosition() {
			return currentPosition;
		}

		public String[] getImageFiles() {
			String[] fileList = new String[imagelist.length];
			for (int i = 0; i < imagelist.length; i++) {
				fileList[i] = imagelist[i].getName();
			}
			return fileList;
		}

		public void deletePhotos() {
			// The files are deleted, but imagelist and mPhotos still list them until loadPhotos
			// runs again.
			for (int i = 0; i < imagelist.length; i++) {
				deleteReceipt(i);
			}
		}

		private void loadActivities() {
			activityNames = new Vector();
			activityNumbers = new Vector();

			Util.loadActivities(mContext, activityNames, activityNumbers);
			if (activityNames.size() > 0) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
				String name = sp.getString("costcenter_label", "");
				if (name.length() == 0) {
					setCurrentActivity((String) activityNames.elementAt(0));
					currentActivityIdx = 0;
				} else {
					// If the saved label is no longer in the list, setCurrentActivity does nothing
					// and the index stays at -1, so no photos are shown.
					setCurrentActivity(name);
				}
			} else {
				// This recurses through addLabel into loadActivities. It only ends if
				// Util.loadActivities then returns the newly created activity.
				addLabel("General", "");
				setCurrentActivity("General");
			}
		}

		private void loadPhotos() {
			File directory;
			String[] files;
			mPhotos = new ArrayList<Bitmap>();

			// get receipt images from the current activity's directory
			// or from the app's files directory
			if (mActivity.multiActivity) {
				// With no current activity, the list stays empty and unpadded, so getCount()
				// returns 0.
				if (currentActivityIdx < 0) {
					imagelist = new File[] {};
					return;
				}
				String filename = Util.getLocalFilename(mContext, "");
				// Drops the last character of the path built for an empty name, which is used as
				// the directory to list.
				directory = new File(filename.substring(0, filename.length() - 1));
			} else {
				directory = mContext.getFilesDir();
			}
			// accept only 18-character .png names that have a matching .DAT file;
			// other .png files are deleted
			files = directory.list(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					int length = name.length();
					if (name.endsWith(".png")) {
						if (length == 18) {
							String filename = dir.getPath()+ File.separator+ name.substring(0, name.length()- 4) + ".DAT";
							File file = new File(filename);
							if (!file.exists()) {
								new File(dir.getPath() + File.separator + name).delete();
								file.delete();
								return false;
							}
							return true;
						} else {
							new File(dir.getName()+File.separator+name).delete();
							return false;
						}
					}
					return false;
				}
			});
			if (files == null) {
				files = new String[] {};
			}
			Arrays.sort(files);

			// list image files in reverse sorted order
			imagelist = new File[files.length];
			for (int i = 0; i < files.length; i++) {
				imagelist[i] = new File(directory, files[files.length - i - 1]);
			}
			if (imagelist != null) {
				for (int i = 0; i < imagelist.length; i++) {
					long filesize = imagelist[i].length();
					// A file that cannot be decoded leaves a null slot, the same as padding.
					Bitmap bm = BitmapFactory.decodeFile(imagelist[i].getPath());
					mPhotos.add(bm);
				}

			} else {
				imagelist = new File[] {};
			}

			// pad the list with empty slots up to EXTRA_SPACE entries
			int numElts = mPhotos.size();
			// For example, 3 photos get 4 null slots, for a count of 7. With 9 photos no slots are
			// added and the count is 9.
			for (int i = 0; i < EXTRA_SPACE - numElts; i++) {
				mPhotos.add(null);
			}
		}

		public int getCount() {
			return mPhotos.size();
		}

		/**
		 * This counts only real image files, not the null padding slots. It is the count checked
		 * against the 60-receipt limit.
		 */
		public int getCurrentActivityCount() {
			return imagelist.length;
		}

		public Object getItem(int position) {
			// Returns the position itself, not a photo.
			return position;
		}


		public void deleteReceipt(int position) {
			// An out-of-range position is ignored.
			if (imagelist == null || position >= imagelist.length)
				return;

			String filename = imagelist[position].getPath();

			// delete the image file and its .DAT, .JPG and .ABI companions
			new File(filename).delete();
			// Companion files share the .png path with the extension swapped.
			new File(filename.replace(".png", ".DAT")).delete();

			try{
				new File(filename.replace(".png", ".JPG")).delete();
			}catch(Exception e){}

			try{
				new File(filename.replace(".png", ".ABI")).delete();
			}catch(Exception e){}

			if (imagelist.length == 1) {
				ImageButton takePictureButton = (ImageButton)mActivity.findViewById(R.id.take_picture);
			}
		}

		private List<CFObject> processDefXML(final String fileName,
				String lookfor) throws IOException, XmlPullParserException {
			if (allCfObjects.containsKey(lookfor)) {
				// Results are cached per lookfor, including an empty list, so later calls for the
				// same uiname never reread the file.
				return allCfObjects.get(lookfor);
			}
			
			String inTagBody = "";
			boolean inUiDefinition = false;
			boolean inUserInterface = false;
			boolean inFields = false;
			boolean inField = false;
			boolean inUiname = false;
			
			List<CFObject>	cfObjects = new ArrayList<CFObject>();
			CFObject	cfObject = null;
		
			boolean populateCfObject = false;
			boolean foundUiMakeFile = false;
			
            FileInputStream localFIS = ReceiptActivity.this.openFileInput(fileName);

            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(localFIS, null);
            parser.nextTag();

            while (parser.next() != XmlPullParser.END_DOCUMENT) {
            	int eventType = parser.getEventType();
                if (eventType == XmlPullParser.START_TAG) {
                	inTagBody = parser.getName();
                    if (!inUiDefinition) {
                    	if (inTagBody.equals("uidefinition")) {
	                    	inUiDefinition = true;
	                    }
                    }
                    else if (!inUserInterface) {
                		if (inTagBody.equals("userinterface"))
                			inUserInterface = true;
                	}
                	else {
                		if (inTagBody.equals("uiname"))
                			inUiname = true;
                	}
                	
                    if (!inFields) {
                    	if (inTagBody.equals("fields")) {
	                    	// A fields block is taken only before any uiname has been seen in this
	                    	// userinterface, or after the uiname matched lookfor. Each accepted
	                    	// block starts a new list, so the last accepted block wins.
	                    	if (!foundUiMakeFile || populateCfObject) {		                    	
	                    		cfObjects = new ArrayList<CFObject>();
	                    		inFields = true;
	                    	}
	                    }
                    }
	                else if (!inField) {
	                	if (inFields && inTagBody.equals("field")) {
	                		inField = true;
	                		cfObject = new CFObject();
	                	}
	                }
                	
                } else if (eventType == XmlPullParser.TEXT) {
                	if (inField) {
                		String value = parser.getText().trim();
	                	if (value.length() > 0) {
	                		// A non-numeric rowpos, pos or width throws NumberFormatException out
	                		// of this method. For width, a trailing percent sign is stripped
	                		// first, so "50%" gives 50.
	                		if (inTagBody.equals("title"))
	                			cfObject.title = parser.getText();
	                		else if (inTagBody.equals("field_name"))
		                		cfObject.field_name = parser.getText();
		                	else if (inTagBody.equals("type"))
		                		cfObject.type = parser.getText();
		                	else if (inTagBody.equals("rowpos") && !(value==null))
		                		cfObject.rowpos = Integer.parseInt(value);
		                	else if (inTagBody.equals("pos") && !(value==null))
		                		cfObject.pos = Integer.parseInt(value);
		                	else if (inTagBody.equals("width") && !(value==null))
		                		cfObject.width = Integer.parseInt(value.replace("%", ""));
		                	else if (inTagBody.equals("popup") && !(value==null))
		                		if ((value.equals("true")||value.equals("1")))
		                			cfObject.popup = true;
		                		else
		                			cfObject.popup = false;
		                	else if (inTagBody.equals("force_enter") && !(value==null))
		                		if ((value.equals("true")||value.equals("1")))
		                			cfObject.forceenter = true;
		                		else
		                			cfObject.forceenter = false;
		                	else if(inTagBody.equals("instructions"))
		                		cfObject.instructions = value;
		                	else if(inTagBody.equals("tooltip"))
		                		cfObject.tooltip = value;
		                	else if(inTagBody.equals("searchbox_title"))
		                		cfObject.searchboxtitle = value;
		                	else if(inTagBody.equals("searchbox")) 
							    if (value.equals("true"))
							    	cfObject.searchbox = true;
							    else
							    	cfObject.searchbox = false;
            		}
            	}
                else if (inUiname && inTagBody.equals("uiname")) {
                	// The uiname text must equal lookfor exactly, with no trimming. A non-matching
                	// uiname still sets foundUiMakeFile, which blocks the later fields of that
                	// userinterface.
                	if (parser.getText().equals(lookfor)) {
                		foundUiMakeFile = true;
                		populateCfObject = true;
                	}
                	else {
                		foundUiMakeFile = true;
                	}
                }
                } else if (eventType == XmlPullParser.END_TAG) {
                	inTagBody = parser.getName();
                	if (inField && inTagBody.equals("field")) {
                		inField = false;
                		if (cfObject!=null) {
                			cfObjects.add(cfObject);
                			cfObject = null;
                		}
                	}
            		if (inTagBody.equals("uiname"))
            			inUiname = false;
                	if (inTagBody.equals("fields")) {
                		inFields = false;
                	}
                	// Leaving a userinterface clears the match state, so the next userinterface is
                	// judged on its own uiname.
                	if (inTagBody.equals("userinterface")) {
                		inUserInterface = false;
                		inFields = false;
                		foundUiMakeFile = false;
                		populateCfObject = false;
                	}
                }
            }
	        // Fields are ordered by CFObject's natural order before being cached.
	        Collections.sort(cfObjects);
	        allCfObjects.put(lookfor, cfObjects);
	        return cfObjects;
		}	
	}
}
