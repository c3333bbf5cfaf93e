package com.dordator.expenses;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import java.io.IOException;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ReceiptActivity extends FragmentActivity implements Runnable
{
	private Context mContext;

	class PhotoAdapter extends BaseAdapter
	{
		private Context mContext;
		private LayoutInflater mInflater;

		// Saves the edited field value into the receipt's XML file
		class DropDownWatcher implements TextWatcher
		{
			Context c;
			int position;
			String tag;

			public DropDownWatcher( Context c, String tag, int position )
			{
				this.c = c;
				this.position = position;
				this.tag = tag;
			}

			@Override
			public void onTextChanged( CharSequence text, int start, int before, int count )
			{
				// Uses the position captured when the watcher was built, so the write always goes
				// to that imagelist entry.
				String name = imagelist[position].getName();
				// Drops the last four characters of the file name, which assumes a four-character
				// extension: "r12.jpg" becomes "r12". A name shorter than four characters throws
				// here.
				String xmlfile = name.substring( 0, name.length() - 4 );
				HashMap<String, String> values = new HashMap<>();
				// Only this one tag is passed per keystroke, so each change writes a single-entry
				// map.
				values.put( tag, text.toString() );
				try
				{
					Util.writeXML( c, xmlfile, values );
				}
				catch ( IOException e )
				{
				}
			}

			@Override
			public void afterTextChanged( Editable editable )
			{
			}

			@Override
			public void beforeTextChanged( CharSequence text, int start, int count, int after )
			{
			}
		}

		class DropDownClickListener implements View.OnClickListener
		{
			Context c;
			int position;
			String tag;
			String inst;
			String tip;
			boolean search;
			String searchtitle;
			String uiname;
			String filename;

			public DropDownClickListener( Context c, String uiname, String tag, String inst, String tip, boolean search, String searchtitle, int position, String filename )
			{
				this.c = c;
				this.position = position;
				this.tag = tag;
				this.inst = inst;
				this.tip = tip;
				this.search = search;
				this.searchtitle = searchtitle;
				this.uiname = uiname;
				this.filename = filename;
			}

			@Override
			public void onClick( View view )
			{
				ReceiptActivity.this.launchDropDownScreen( view, uiname, tag, inst, tip, search, searchtitle, filename );
			}
		}

		// Saves the checkbox state ("On"/"Off") into the receipt's XML file
		class CheckboxWatcher implements CompoundButton.OnCheckedChangeListener
		{
			Context c;
			int position;
			String tag;

			public CheckboxWatcher( Context c, String tag, int position )
			{
				this.c = c;
				this.position = position;
				this.tag = tag;
			}

			@Override
			public void onCheckedChanged( CompoundButton button, boolean checked )
			{
				String name = imagelist[position].getName();
				// Same name-to-base rule as in DropDownWatcher: "r12.jpg" becomes "r12".
				String xmlfile = name.substring( 0, name.length() - 4 );
				HashMap<String, String> values = new HashMap<>();
				// Stored as the strings "On" and "Off", which the checkbox branch of getRowView
				// reads back.
				if ( checked )
					values.put( tag, "On" );
				else
					values.put( tag, "Off" );
				try
				{
					Util.writeXML( c, xmlfile, values );
				}
				catch ( IOException e )
				{
				}
			}
		}

		/**
		 * Builds one receipt row, adding a view for each CFObject in list order. data holds the
		 * saved values keyed by field_name, position is handed to every listener, and xmlfile goes
		 * to the drop-down screen.
		 */
		public View getRowView( int position, FileData fd, HashMap<String, String> data, List<CFObject> cfobj, String xmlfile )
		{
			// With a null parent, the layout params on the inflated root are not applied.
			RelativeLayout rowView = (RelativeLayout) mInflater.inflate( R.layout.receipt_row_init, null );
			LinearLayout lcf = rowView.findViewById( R.id.LayoutCF );

			try
			{
				Iterator iter = cfobj.iterator();
				// Objects with rowpos above 1 collect in last_row. The next object with rowpos 1
				// or less in the same pos appends itself and attaches the group to lcf. So within
				// a pos, the rowpos 1 entry must come after the others, or the group is never
				// attached.
				int last_pos = 0;
				LinearLayout last_row = null;

				while ( iter.hasNext() )
				{
					CFObject object = (CFObject) iter.next();
					// objects sharing a position are stacked in one row
					if ( object.pos != last_pos )
					{
						last_row = null;
					}
					last_pos = object.pos;

					// Each type is tested on its own, so a type matching none of these adds
					// nothing.
					if ( object.type.equals( "std_notes" ) )
					{
						RelativeLayout sfNotes = (RelativeLayout)mInflater.inflate( R.layout.sf_notes, null );
						lcf.addView( sfNotes );
						// Searches all of lcf, so it finds the first cf_receipt_label present.
						TextView textView = lcf.findViewById( R.id.cf_receipt_label );
						if ( textView != null )
						{
							// The title goes through cfReplaceTags only when fd is given;
							// otherwise the label keeps its layout text.
							if ( object.title != null && fd != null )
								textView.setText( Util.cfReplaceTags( object.title, fd ) );
						}
						RelativeLayout lnotes = lcf.findViewById( R.id.LinearLayout17 );
						// width is a percentage turned into a weight on a zero-width view: 40
						// gives 0.4, so beside a 60 it takes 40% of the row.
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.WRAP_CONTENT, object.width / 100.0F );
						lnotes.setLayoutParams( lp );
					}

					if ( object.type.equals( "std_outofpocket" ) )
					{
						LinearLayout sfOutOfPocket = (LinearLayout) mInflater.inflate( R.layout.sf_outofpocket, null );
						lcf.addView( sfOutOfPocket );

						LinearLayout lop = (LinearLayout) sfOutOfPocket.findViewById( R.id.LinearLayout03 );
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.WRAP_CONTENT, object.width / 100.0F );
						lop.setLayoutParams( lp );
					}

					if ( object.type.equals( "drop-down" ) )
					{
						TextView textView = null;
						LinearLayout sfDropDown = null;

						// Up to three drop-down variants per container, each with its own slot id.
						// The first id not yet present picks which layout to inflate, so the ids
						// in one container stay distinct.
						if ( last_row == null )
						{
							if ( lcf.findViewById( R.id.LinearLayoutDropDown1 ) == null )
							{
								sfDropDown = (LinearLayout)mInflater.inflate( R.layout.cf_dropdown, null );
								textView = sfDropDown.findViewById( R.id.dropdown_title );
							}
							else if ( lcf.findViewById( R.id.LinearLayoutDropDown2 ) == null )
							{
								sfDropDown = (LinearLayout)mInflater.inflate( R.layout.cf_dropdown2, null );
								textView = sfDropDown.findViewById( R.id.dropdown_title2 );
							}
							else if ( lcf.findViewById( R.id.LinearLayoutDropDown3 ) == null )
							{
								sfDropDown = (LinearLayout)mInflater.inflate( R.layout.cf_dropdown3, null );
								textView = sfDropDown.findViewById( R.id.dropdown_title3 );
							}
						}
						else
						{
							if ( last_row.findViewById( R.id.LinearLayoutDropDown1 ) == null )
							{
								sfDropDown = (LinearLayout)mInflater.inflate( R.layout.cf_dropdown, null );
								textView = sfDropDown.findViewById( R.id.dropdown_title );
							}
							else if ( last_row.findViewById( R.id.LinearLayoutDropDown2 ) == null )
							{
								sfDropDown = (LinearLayout)mInflater.inflate( R.layout.cf_dropdown2, null );
								textView = sfDropDown.findViewById( R.id.dropdown_title2 );
							}
							else if ( last_row.findViewById( R.id.LinearLayoutDropDown3 ) == null )
							{
								sfDropDown = (LinearLayout)mInflater.inflate( R.layout.cf_dropdown3, null );
								textView = sfDropDown.findViewById( R.id.dropdown_title3 );
							}
						}

						// textView stays null when all three slots are taken, and so does
						// sfDropDown. The findViewWithTag call below then throws, and the catch at
						// the end stops building the remaining fields.
						if ( textView != null )
						{
							if ( object.title != null )
							{
								textView.setText( object.title );
							}
						}

						String uiname = "";
						TextView tview = null;

						// uiname falls back to an empty string when the receipt data has no uiname
						// entry.
						if ( data.containsKey( "uiname" ) )
						{
							uiname = (String) data.get( "uiname" );
						}

						tview = (TextView) sfDropDown.findViewWithTag( "dropdown_text" );
						if ( tview != null )
						{
							// Retagged per field, so a field named cost is tagged "cost_text".
							tview.setTag( object.field_name + "_text" );
							// A missing value gives null, which the TextView shows as empty.
							tview.setText( data.get( object.field_name ) );
							// The watcher is attached after setText, so filling in the stored
							// value does not write it back.
							tview.addTextChangedListener( new DropDownWatcher( mContext, object.field_name, position ) );
							// The text and the button share the same listener settings, so either
							// one opens the same drop-down screen.
							tview.setOnClickListener( new DropDownClickListener( mContext, uiname, object.field_name, object.instructions, object.tooltip, object.searchbox, object.searchboxtitle, position, xmlfile ) );
						}

						ImageButton ibtn = (ImageButton) sfDropDown.findViewWithTag( "dropdown_button" );
						if ( ibtn != null )
						{
							ibtn.setOnClickListener( new DropDownClickListener( mContext, uiname, object.field_name, object.instructions, object.tooltip, object.searchbox, object.searchboxtitle, position, xmlfile ) );
						}

						LinearLayout sf = null;

						// Stacked entries hide their own titles, and so does the entry that closes
						// the stack.
						if ( object.rowpos > 1 )
						{
							if ( textView != null )
								textView.setVisibility( TextView.GONE );

							if ( last_row == null )
								last_row = new LinearLayout( mContext );
							last_row.addView( sfDropDown );
						}
						else
						{
							if ( last_row != null )
							{
								if ( textView != null )
									textView.setVisibility( TextView.GONE );
								last_row.addView( sfDropDown );
								lcf.addView( last_row );
								LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
								// Vertical, so the grouped entries stack one above another inside
								// a single weighted cell.
								last_row.setOrientation( LinearLayout.VERTICAL );
								last_row.setLayoutParams( layoutParams );
								sf = last_row;
							}
							else
							{
								lcf.addView( sfDropDown );
								// Takes the slot id of the variant just inflated, highest first,
								// and looks it up through lcf so the width lands on that slot.
								if ( sfDropDown.findViewById( R.id.LinearLayoutDropDown3 ) != null )
									sf = (LinearLayout) lcf.findViewById( R.id.LinearLayoutDropDown3 );
								else if ( sfDropDown.findViewById( R.id.LinearLayoutDropDown2 ) != null )
										sf = (LinearLayout) lcf.findViewById( R.id.LinearLayoutDropDown2 );
								else
									sf = (LinearLayout) lcf.findViewById( R.id.LinearLayoutDropDown1 );
							}
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.WRAP_CONTENT, object.width / 100.0F );
							// Top-left gravity keeps cells of different heights aligned at their
							// tops.
							lp.gravity = Gravity.TOP | Gravity.LEFT;
							sf.setLayoutParams( lp );
						}
					}

					if ( object.type.equals( "date" ) )
					{
						LinearLayout linearLayout = null;

						// Only two date variants exist; a third date in the same container leaves
						// linearLayout null, and the next lookup throws.
						if ( last_row == null )
						{
							if ( lcf.findViewById( R.id.LinearLayoutDate1 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_date, null );
							}
							else if ( lcf.findViewById( R.id.LinearLayoutDate2 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_date2, null );
							}
						}
						else
						{
							if ( last_row.findViewById( R.id.LinearLayoutDate1 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_date, null );
							}
							else if ( last_row.findViewById( R.id.LinearLayoutDate2 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_date2, null );
							}
						}

						TextView textView = (TextView) linearLayout.findViewWithTag( "date_text" );
						if ( textView != null )
						{
							String text = data.get( object.field_name );
							// With no stored value, today's date is shown. Calendar.MONTH is
							// zero-based, which matches the index into getShortMonths. The day is
							// not padded, and year % 100 drops a leading zero: a year ending in 07
							// shows as 7.
							if ( text == null )
							{
								Calendar now = Calendar.getInstance();
								int nyear = now.get( Calendar.YEAR );
								int nmonth = now.get( Calendar.MONTH );
								String nmonthtext = new DateFormatSymbols().getShortMonths()[nmonth];
								int nday = now.get( Calendar.DAY_OF_MONTH );
								textView.setText( nday + "-" + nmonthtext + "-" + nyear % 100 );
							}
							else
								textView.setText( text );
							// Added after the default is set, so today's date is not saved until
							// the user edits the field.
							textView.addTextChangedListener( new DropDownWatcher( mContext, object.field_name, position ) );
							textView.setTag( object.field_name + "_text" );
						}

						LinearLayout sf = null;

						if ( object.rowpos > 1 )
						{
							if ( last_row == null )
								last_row = new LinearLayout( mContext );
							last_row.addView( linearLayout );
						}
						else
						{
							if ( last_row != null )
							{
								last_row.addView( linearLayout );
								lcf.addView( last_row );
								LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
								last_row.setOrientation( LinearLayout.VERTICAL );
								last_row.setLayoutParams( layoutParams );
								sf = last_row;
							}
							else
							{
								lcf.addView( linearLayout );
								if ( linearLayout.findViewById( R.id.LinearLayoutDate2 ) != null )
									sf = (LinearLayout) lcf.findViewById( R.id.LinearLayoutDate2 );
								else
									sf = (LinearLayout) lcf.findViewById( R.id.LinearLayoutDate1 );
							}
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.WRAP_CONTENT, object.width / 100.0F );
							lp.gravity = Gravity.TOP | Gravity.LEFT;
							sf.setLayoutParams( lp );
						}
					}

					if ( object.type.equals( "time" ) )
					{
						LinearLayout linearLayout = null;

						// Like dates, two time slots per container; a third leaves linearLayout
						// null.
						if ( last_row == null )
						{
							if ( lcf.findViewById( R.id.LinearLayoutTime1 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_time, null );
							}
							else if ( lcf.findViewById( R.id.LinearLayoutTime2 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_time2, null );
							}
						}
						else
						{
							if ( last_row.findViewById( R.id.LinearLayoutTime1 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_time, null );
							}
							else if ( last_row.findViewById( R.id.LinearLayoutTime2 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_time2, null );
							}
						}

						TextView textView = (TextView) linearLayout.findViewWithTag( "time_text" );
						if ( textView != null )
						{
							String text = data.get( object.field_name );
							if ( text == null )
							{
								Calendar now = Calendar.getInstance();
								int nhour = now.get( Calendar.HOUR_OF_DAY );
								int nminute = now.get( Calendar.MINUTE );
								// Neither part is zero-padded, so 9 hours 5 minutes shows as
								// "9:5".
								textView.setText( nhour + ":" + nminute );
							}
							else
								textView.setText( text );
							// Added after the default is set, so the current time is not saved
							// until edited.
							textView.addTextChangedListener( new DropDownWatcher( mContext, object.field_name, position ) );
							textView.setTag( object.field_name + "_text" );
						}

						LinearLayout sf = null;

						if ( object.rowpos > 1 )
						{
							if ( last_row == null )
								last_row = new LinearLayout( mContext );
							last_row.addView( linearLayout );
						}
						else
						{
							if ( last_row != null )
							{
								last_row.addView( linearLayout );
								lcf.addView( last_row );
								LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
								last_row.setOrientation( LinearLayout.VERTICAL );
								last_row.setLayoutParams( layoutParams );
								sf = last_row;
							}
							else
							{
								lcf.addView( linearLayout );
								if ( linearLayout.findViewById( R.id.LinearLayoutTime2 ) != null )
									sf = (LinearLayout) lcf.findViewById( R.id.LinearLayoutTime2 );
								else
									sf = (LinearLayout) lcf.findViewById( R.id.LinearLayoutTime1 );
							}
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.WRAP_CONTENT, object.width / 100.0F );
							lp.gravity = Gravity.TOP | Gravity.LEFT;
							sf.setLayoutParams( lp );
						}
					}

					if ( object.type.equals( "text" ) )
					{
						TextView textView = null;
						LinearLayout linearLayout = null;

						// Two text slots per container; a third leaves linearLayout null and the
						// tag lookup below throws.
						if ( last_row == null )
						{
							if ( lcf.findViewById( R.id.LinearLayoutText1 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_text, null );
								textView = (TextView) linearLayout.findViewById( R.id.text_title );
							}
							else if ( lcf.findViewById( R.id.LinearLayoutText2 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_text2, null );
								textView = (TextView) linearLayout.findViewById( R.id.text_title2 );
							}
						}
						else
						{
							if ( last_row.findViewById( R.id.LinearLayoutText1 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_text, null );
								textView = (TextView) linearLayout.findViewById( R.id.text_title );
							}
							else if ( last_row.findViewById( R.id.LinearLayoutText2 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_text2, null );
								textView = (TextView) linearLayout.findViewById( R.id.text_title2 );
							}
						}

						if ( textView != null )
						{
							if ( object.title != null )
							{
								textView.setText( object.title );
							}
						}

						TextView tview = (TextView) linearLayout.findViewWithTag( "text_text" );
						if ( tview != null )
						{
							tview.setText( data.get( object.field_name ) );
							tview.addTextChangedListener( new DropDownWatcher( mContext, object.field_name, position ) );
							tview.setTag( object.field_name + "_text" );
						}

						LinearLayout sf = null;

						if ( object.rowpos > 1 )
						{
							if ( textView != null )
								textView.setVisibility( TextView.GONE );

							if ( last_row == null )
								last_row = new LinearLayout( mContext );
							last_row.addView( linearLayout );
						}
						else
						{
							if ( last_row != null )
							{
								if ( textView != null )
									textView.setVisibility( TextView.GONE );
								last_row.addView( linearLayout );
								lcf.addView( last_row );
								LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
								last_row.setOrientation( LinearLayout.VERTICAL );
								last_row.setLayoutParams( layoutParams );
								sf = last_row;
							}
							else
							{
								lcf.addView( linearLayout );
								if ( linearLayout.findViewById( R.id.LinearLayoutText2 ) != null )
									sf = (LinearLayout) lcf.findViewById( R.id.LinearLayoutText2 );
								else
									sf = (LinearLayout) lcf.findViewById( R.id.LinearLayoutText1 );
							}
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.WRAP_CONTENT, object.width / 100.0F );
							lp.gravity = Gravity.TOP | Gravity.LEFT;
							sf.setLayoutParams( lp );
						}
					}

					if ( object.type.equals( "amount" ) )
					{
						TextView textView = null;
						LinearLayout linearLayout = null;

						// Two amount slots per container, chosen the same way as text slots.
						if ( last_row == null )
						{
							if ( lcf.findViewById( R.id.LinearLayoutAmount1 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_amount, null );
								textView = (TextView) linearLayout.findViewById( R.id.amount_title );
							}
							else if ( lcf.findViewById( R.id.LinearLayoutAmount2 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_amount2, null );
								textView = (TextView) linearLayout.findViewById( R.id.amount_title2 );
							}
						}
						else
						{
							if ( last_row.findViewById( R.id.LinearLayoutAmount1 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_amount, null );
								textView = (TextView) linearLayout.findViewById( R.id.amount_title );
							}
							else if ( last_row.findViewById( R.id.LinearLayoutAmount2 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_amount2, null );
								textView = (TextView) linearLayout.findViewById( R.id.amount_title2 );
							}
						}

						if ( textView != null )
						{
							if ( object.title != null )
							{
								textView.setText( object.title );
							}
						}

						TextView tview = (TextView) linearLayout.findViewWithTag( "amount_text" );
						if ( tview != null )
						{
							tview.setText( data.get( object.field_name ) );
							tview.addTextChangedListener( new DropDownWatcher( mContext, object.field_name, position ) );
							tview.setTag( object.field_name + "_text" );
						}

						LinearLayout sf = null;

						if ( object.rowpos > 1 )
						{
							if ( textView != null )
								textView.setVisibility( TextView.GONE );

							if ( last_row == null )
								last_row = new LinearLayout( mContext );
							last_row.addView( linearLayout );
						}
						else
						{
							if ( last_row != null )
							{
								if ( textView != null )
									textView.setVisibility( TextView.GONE );
								last_row.addView( linearLayout );
								lcf.addView( last_row );
								LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
								last_row.setOrientation( LinearLayout.VERTICAL );
								last_row.setLayoutParams( layoutParams );
								sf = last_row;
							}
							else
							{
								lcf.addView( linearLayout );
								if ( linearLayout.findViewById( R.id.LinearLayoutAmount2 ) != null )
									sf = (LinearLayout) lcf.findViewById( R.id.LinearLayoutAmount2 );
								else
									sf = (LinearLayout) lcf.findViewById( R.id.LinearLayoutAmount1 );
							}
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.WRAP_CONTENT, object.width / 100.0F );
							lp.gravity = Gravity.TOP | Gravity.LEFT;
							sf.setLayoutParams( lp );
						}
					}

					if ( object.type.equals( "checkbox" ) )
					{
						TextView textView = null;
						LinearLayout linearLayout = null;

						// Two checkbox slots per container, chosen the same way as text slots.
						if ( last_row == null )
						{
							if ( lcf.findViewById( R.id.LinearLayoutCheckbox1 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_checkbox, null );
								textView = (TextView) linearLayout.findViewById( R.id.checkbox_title );
							}
							else if ( lcf.findViewById( R.id.LinearLayoutCheckbox2 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_checkbox2, null );
								textView = (TextView) linearLayout.findViewById( R.id.checkbox_title2 );
							}
						}
						else
						{
							if ( last_row.findViewById( R.id.LinearLayoutCheckbox1 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_checkbox, null );
								textView = (TextView) linearLayout.findViewById( R.id.checkbox_title );
							}
							else if ( last_row.findViewById( R.id.LinearLayoutCheckbox2 ) == null )
							{
								linearLayout = (LinearLayout) mInflater.inflate( R.layout.cf_checkbox2, null );
								textView = (TextView) linearLayout.findViewById( R.id.checkbox_title2 );
							}
						}

						if ( textView != null )
						{
							if ( object.title != null )
							{
								textView.setText( object.title );
							}
						}

						CheckBox cbox = (CheckBox) linearLayout.findViewWithTag( "checkbox_box" );
						if ( cbox != null )
						{
							String val = data.get( object.field_name );
							if ( val != null )
							{
								// Only the exact string "On" checks the box; any other value,
								// including "on", leaves it unchecked.
								if ( val.equals( "On" ) )
									cbox.setChecked( true );
								else
									cbox.setChecked( false );
							}
							else
								cbox.setChecked( false );

							// Set after the initial setChecked calls, so restoring the saved state
							// does not write it back.
							cbox.setOnCheckedChangeListener( new CheckboxWatcher( mContext, object.field_name, position ) );
							cbox.setTag( object.field_name + "_text" );
						}

						LinearLayout sf = null;

						if ( object.rowpos > 1 )
						{
							if ( textView != null )
								textView.setVisibility( TextView.GONE );

							if ( last_row == null )
								last_row = new LinearLayout( mContext );
							last_row.addView( linearLayout );
						}
						else
						{
							if ( last_row != null )
							{
								if ( textView != null )
									textView.setVisibility( TextView.GONE );
								last_row.addView( linearLayout );
								lcf.addView( last_row );
								LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
								last_row.setOrientation( LinearLayout.VERTICAL );
								last_row.setLayoutParams( layoutParams );
								sf = last_row;
							}
							else
							{
								lcf.addView( linearLayout );
								if ( linearLayout.findViewById( R.id.LinearLayoutCheckbox2 ) != null )
									sf = (LinearLayout) lcf.findViewById( R.id.LinearLayoutCheckbox2 );
								else
									sf = (LinearLayout) lcf.findViewById( R.id.LinearLayoutCheckbox1 );
							}
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.WRAP_CONTENT, object.width / 100.0F );
							lp.gravity = Gravity.TOP | Gravity.LEFT;
							sf.setLayoutParams( lp );
						}
					}
				}
			}
			catch ( Exception e )
			{
				Log.d( "X:", e.getMessage() );
			}

			// keep the row left-to-right even under an RTL locale
			if ( ReceiptActivity.this.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL )
				rowView.setLayoutDirection( View.LAYOUT_DIRECTION_LTR );
			return rowView;
		}
	}
}
