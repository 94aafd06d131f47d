// Stands in for takisoft datetimepicker's TimePickerDialog (not served); it hands on to Android's TimePicker.
package com.takisoft.datetimepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.takisoft.datetimepicker.widget.TimePicker;

/** A dialog with a TimePicker that reports the chosen time when OK is pressed. */
public class TimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {
	public interface OnTimeSetListener {
		void onTimeSet(TimePicker view, int hourOfDay, int minute);
	}

	private final TimePicker mTimePicker;
	private final OnTimeSetListener mListener;

	public TimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
		super(context);
		mListener = listener;
		mTimePicker = new TimePicker(context);
		mTimePicker.setIs24HourView(is24HourView);
		mTimePicker.setHour(hourOfDay);
		mTimePicker.setMinute(minute);
		setView(mTimePicker);
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);
	}

	public TimePicker getTimePicker() {
		return mTimePicker;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE && mListener != null) {
			mTimePicker.clearFocus();
			mListener.onTimeSet(mTimePicker, mTimePicker.getHour(), mTimePicker.getMinute());
		}
	}
}
