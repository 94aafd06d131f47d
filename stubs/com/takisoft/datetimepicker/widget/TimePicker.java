// Stands in for takisoft datetimepicker's TimePicker (not served); it is Android's TimePicker.
package com.takisoft.datetimepicker.widget;

import android.content.Context;

/** Android's TimePicker under the library's name. */
public class TimePicker extends android.widget.TimePicker {
	public TimePicker(Context context) {
		super(context);
	}
}
