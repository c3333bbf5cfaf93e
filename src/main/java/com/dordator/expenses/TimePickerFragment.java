package com.dordator.expenses;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Time picker for a time TextView. It starts at the time the view shows (now if that cannot be
 * read) and writes the picked time back as 24-hour "H:mm", or "H:m" when the view shows a one-digit
 * minute as receipt rows do.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

	private TextView view;

	public void setView(View v) {
		if (v instanceof TextView)
			view = (TextView) v;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		if (view != null) {
			String[] parts = view.getText().toString().trim().split(":");
			if (parts.length == 2) {
				try {
					hour = Integer.parseInt(parts[0]);
					minute = Integer.parseInt(parts[1]);
				} catch (NumberFormatException e) {
				}
			}
		}
		return new TimePickerDialog(requireActivity(), this, hour, minute, DateFormat.is24HourFormat(requireActivity()));
	}

	@Override
	public void onTimeSet(TimePicker picker, int hour, int minute) {
		if (view == null)
			return;
		String[] parts = view.getText().toString().trim().split(":");
		boolean padded = !(parts.length == 2 && parts[1].length() == 1);
		view.setText(hour + ":" + (padded && minute < 10 ? "0" + minute : "" + minute));
	}
}
