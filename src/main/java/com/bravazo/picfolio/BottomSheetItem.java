/*
 * Builds a horizontal row in code with an icon, then a label, then a switch, sized in dp converted
 * to pixels by the display density. When the view is inflated from XML, the constructor reads the
 * framework src and text attributes itself and passes them to setImageResource and setText. The
 * switch stays gone until setSwitchListener shows it.
 */
package com.bravazo.picfolio;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

/**
 * One row of a bottom sheet: an icon, a label and an optional switch. In layouts the icon and
 * label come from android:src and android:text.
 */
public class BottomSheetItem extends LinearLayout {
	/**
	 * Order matters: index 0 is read as the icon resource and index 1 as the text.
	 */
	private static final int[] ATTRS = {android.R.attr.src, android.R.attr.text};

	private ImageView	mIcon;
	private TextView	mText;
	private Switch		mSwitch;

	public BottomSheetItem(Context context) {
		this(context, null);
	}

	public BottomSheetItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setClickable(true);
		setFocusable(true);
		// 16 dp on the sides and 12 dp top and bottom; at density 2.0 that is 32 and 24 pixels.
		int pad = dp(16);
		setPadding(pad, dp(12), pad, dp(12));

		mIcon = new ImageView(context);
		LayoutParams iconParams = new LayoutParams(dp(24), dp(24));
		iconParams.setMarginEnd(pad);
		addView(mIcon, iconParams);

		mText = new TextView(context);
		mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		// Width 0 with weight 1 gives the label all the space between the icon and the switch.
		addView(mText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		mSwitch = new Switch(context);
		mSwitch.setVisibility(View.GONE);
		addView(mSwitch, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
			// A missing src yields 0, which leaves no icon.
			setImageResource(a.getResourceId(0, 0));
			CharSequence text = a.getText(1);
			if (text != null)
				setText(text);
			a.recycle();
		}
	}

	private int dp(int value) {
		// Rounds to the nearest pixel: 24 dp is 36 at density 1.5 and 63 at 2.625.
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	public void setText(CharSequence text) {
		mText.setText(text);
	}

	/**
	 * 0 clears the icon.
	 */
	public void setImageResource(int resId) {
		mIcon.setImageResource(resId);
	}

	/**
	 * Shows the switch in the given state; the listener hears only later changes.
	 */
	public void setSwitchListener(CompoundButton.OnCheckedChangeListener listener, boolean checked) {
		// Detaching the old listener first keeps setChecked from reporting the initial state to
		// either listener.
		mSwitch.setOnCheckedChangeListener(null);
		mSwitch.setChecked(checked);
		mSwitch.setOnCheckedChangeListener(listener);
		mSwitch.setVisibility(View.VISIBLE);
	}
}
