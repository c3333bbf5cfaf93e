package com.dordator.expenses;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Date picker for a date TextView. It starts at the date the view shows (today if that cannot be
 * read) and writes the picked date back in the view's own format: "d-MMM-yy" in receipt rows,
 * "d-MMM yy" in the popup. Day and year are not zero-padded, as the rows and the popup write them.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	private TextView view;

	public void setView(View v) {
		if (v instanceof TextView)
			view = (TextView) v;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar cal = Calendar.getInstance();
		if (view != null)
			readDate(view.getText().toString(), cal);
		return new DatePickerDialog(requireActivity(), this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onDateSet(DatePicker picker, int year, int month, int day) {
		if (view == null)
			return;
		// The popup separates month and year by a space, the rows by a dash.
		String separator = view.getText().toString().indexOf(' ') != -1 ? " " : "-";
		view.setText(day + "-" + new DateFormatSymbols().getShortMonths()[month] + separator + year % 100);
	}

	// "5-Mar-24" or "5-Mar 24"; leaves cal unchanged when the text is not such a date
	private static void readDate(String text, Calendar cal) {
		String[] parts = text.trim().split("[- ]");
		if (parts.length != 3)
			return;
		String[] months = new DateFormatSymbols().getShortMonths();
		for (int m = 0; m < 12; m++) {
			if (months[m].equalsIgnoreCase(parts[1])) {
				try {
					int day = Integer.parseInt(parts[0]);
					int year = Integer.parseInt(parts[2]);
					cal.set(year < 100 ? 2000 + year : year, m, day);
				} catch (NumberFormatException e) {
				}
				return;
			}
		}
	}
}
