/*
 * Builds and shows a MaterialDialog progress dialog in one call, passing null instead of an empty
 * title.
 */
package com.bravazo.photos2;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

public class MyProgressDialog {
	public static MaterialDialog show(Context context, CharSequence title,
			CharSequence message, boolean indeterminate, boolean cancelable) {
		if (title != null && title.length() == 0)
			title = null;
		
		
    	return new MaterialDialog.Builder(context)
    			.title(title)
    			.content(message)
    			.progress(indeterminate, 0)
    			.cancelable(cancelable)
    			.show();
	}
}
