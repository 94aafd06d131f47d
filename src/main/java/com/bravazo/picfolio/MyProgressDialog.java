/*
 * Builds and shows a MaterialDialog used as a progress dialog. It is titled with the app name,
 * shows the given message, cannot be cancelled and has a rounded-corner window background.
 */
package com.bravazo.picfolio;

import android.content.Context;
import android.os.Build;
import android.view.Window;

import com.afollestad.materialdialogs.MaterialDialog;

public class MyProgressDialog {

    public static MaterialDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {

        MaterialDialog progress = new MaterialDialog.Builder(context)
                .title(R.string.app_name)
                .content(message)
                .cancelable(false)
                .build();

        // Title styling and dimmed content are applied only on Android 6.0 (M) and later, since
        // TextView.setTextAppearance(int) needs that API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            progress.getTitleView().setTextAppearance(R.style.TitleTextAppearance);
            progress.getTitleView().setFocusable(false);
            progress.getContentView().setAlpha(.6f);
        }
        Window window = progress.getWindow();
        window.setBackgroundDrawableResource(R.drawable.dialog_corners);
        progress.show();
        return progress;
    }
}
