package com.bridenia.mitmi.friends;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

/**
 * Asks for a date, starting at the given one (today when it is -1), and hands it to the listener.
 * Made again by the system (after a rotation), it hands the date to its EditProfile's listener.
 */
public class DatePickerFragment extends DialogFragment {

	private int year = -1, month = -1, day = -1;
	private DatePickerDialog.OnDateSetListener listener;

	public DatePickerFragment() {
	}

	public DatePickerFragment(int year, int month, int day, DatePickerDialog.OnDateSetListener listener) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (year < 0) {
			Calendar today = Calendar.getInstance();
			year = today.get(Calendar.YEAR);
			month = today.get(Calendar.MONTH);
			day = today.get(Calendar.DAY_OF_MONTH);
		}
		if (listener == null)
			listener = ((EditProfile) getActivity()).dateListener;
		return new DatePickerDialog(getActivity(), listener, year, month, day);
	}
}
