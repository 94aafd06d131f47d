/*
 * A Spinner that can hand clicks to a separate listener. When setMyOnClickListener has installed a
 * listener, performClick calls it instead of opening the dropdown. Otherwise the normal Spinner
 * behaviour applies. The constructors only forward to Spinner.
 */
package com.bravazo.picfolio;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.Spinner;

public class TVSpinner extends Spinner {
    public TVSpinner(Context context) {
        super(context);
    }

    public TVSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TVSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TVSpinner(Context context, int mode) {
        super(context, mode);
    }

    public TVSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // -1 lets the theme choose the spinner mode, as the three-argument constructor does.
        super(context, attrs, defStyleAttr, defStyleRes, -1);
    }

    public TVSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mode) {
        super(context, attrs, defStyleAttr, defStyleRes, mode);
    }

    public TVSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mode, Resources.Theme popupTheme) {
        super(context, attrs, defStyleAttr, defStyleRes, mode, popupTheme);
    }

    /**
     * Null until setMyOnClickListener is called, and passing null restores the default click.
     */
    private OnClickListener mMyClickListener;

    public void setMyOnClickListener(OnClickListener listener) {
        mMyClickListener = listener;
    }

    /**
     * Returning true reports the click as handled, and super.performClick is skipped, so the
     * built-in popup never opens while a listener is set.
     */
    @Override
    public boolean performClick() {
        if (mMyClickListener != null) {
            mMyClickListener.onClick(this);
            return true;
        } else {
            return super.performClick();
        }
    }
}
