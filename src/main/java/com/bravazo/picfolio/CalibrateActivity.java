package com.bravazo.picfolio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;

/**
 * TV overscan calibration: the arrow keys (or the two buttons) move a frame inward or outward
 * until it fits the screen, and Done stores the inset in pixels as the "calibrate" preference
 * that every screen pads its sides with. Any exit answers CALIBRATE_RESULT, so the first-run
 * flow goes on to the start wizard.
 */
public class CalibrateActivity extends SnapCompatLockActivity
{
	public static final int CALIBRATE_REQUEST = 1201;
	public static final int CALIBRATE_RESULT = 1202;

	private int m_padding = 0;
	private int m_step = 1;
	private int m_max = 0;
	private View m_frame = null;

	public static void startActivity(Activity activity)
	{
		activity.startActivityForResult(new Intent(activity, CalibrateActivity.class), CALIBRATE_REQUEST);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calibrate);
		setTitle(R.string.calibrate_title);
		setResult(CALIBRATE_RESULT);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		m_padding = prefs.getInt("calibrate", 0);
		m_step = Math.max(1, SDKHelper.scaleToDPI(this, 2));
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		m_max = Math.min(metrics.widthPixels, metrics.heightPixels) / 4;
		m_frame = findViewById(R.id.calibrateLayout);
		update();

		findViewById(R.id.calibrateSmaller).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				change(1);
			}
		});
		findViewById(R.id.calibrateLarger).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				change(-1);
			}
		});
		findViewById(R.id.calibrateDone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_LEFT:
				change(-1);
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				change(1);
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * direction 1 moves the frame inward (more padding), -1 outward.
	 */
	private void change(int direction)
	{
		m_padding = Math.max(0, Math.min(m_max, m_padding + direction * m_step));
		update();
	}

	private void update()
	{
		m_frame.setPadding(m_padding, m_padding, m_padding, m_padding);
	}

	private void save()
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putInt("calibrate", m_padding);
		SDKHelper.commit(editor);
		finish();
	}
}
