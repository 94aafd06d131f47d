// Stands in for lollipin's AppLockActivity (com.github.omadahealth:lollipin, not served).
package com.github.omadahealth.lollipin.lib.managers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.omadahealth.lollipin.lib.enums.KeyboardButtonEnum;

/**
 * The PIN screen (layout activity_pin_code): with extra "type" ENABLE_PINLOCK it asks for a new
 * 4-digit PIN twice and stores it; with UNLOCK_PIN it asks for the stored PIN before the app shows.
 */
public abstract class AppLockActivity extends Activity {
	private static final int PIN_LENGTH = 4;

	protected ImageView mFingerprintImageView;
	protected TextView mFingerprintTextView;
	protected TextView mForgotTextView;
	private TextView mStepTextView;
	private TextView mDotsTextView;
	private String mPin = "";
	private String mFirstPin = null;
	private int mType;
	private int mAttempts = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mType = getIntent().getIntExtra(AppLock.EXTRA_TYPE, AppLock.UNLOCK_PIN);
		setContentView(res("layout", "activity_pin_code"));
		mStepTextView = (TextView) findViewById(res("id", "pin_code_step_textview"));
		mDotsTextView = (TextView) findViewById(res("id", "pin_code_dots"));
		// The fingerprint views are looked up but never set up in this stub, unlike lollipin,
		// which offers fingerprint unlock on the PIN screen when the device supports it.
		mFingerprintImageView = (ImageView) findViewById(res("id", "pin_code_fingerprint_imageview"));
		mFingerprintTextView = (TextView) findViewById(res("id", "pin_code_fingerprint_textview"));
		mForgotTextView = (TextView) findViewById(res("id", "pin_code_forgot_textview"));
		mForgotTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showForgotDialog();
			}
		});
		AppLock appLock = LockManager.getInstance().getAppLock();
		if (appLock != null && appLock.getLogoId() != 0)
			((ImageView) findViewById(res("id", "pin_code_logo_imageview"))).setImageResource(appLock.getLogoId());
		for (final KeyboardButtonEnum key : KeyboardButtonEnum.values()) {
			String name = key == KeyboardButtonEnum.BUTTON_CLEAR ? "pin_code_button_clear" : "pin_code_button_" + key.getButtonValue();
			findViewById(res("id", name)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onKeyboardClick(key);
					onRippleAnimationEnd();
				}
			});
		}
		showStep();
	}

	public int getType() {
		return mType;
	}

	public void onKeyboardClick(KeyboardButtonEnum buttonEnum) {
		if (buttonEnum == KeyboardButtonEnum.BUTTON_CLEAR) {
			if (!mPin.isEmpty())
				mPin = mPin.substring(0, mPin.length() - 1);
		} else if (mPin.length() < PIN_LENGTH) {
			mPin += buttonEnum.getButtonValue();
		}
		showStep();
	}

	/** Acts on a full PIN once the key press has been shown. */
	public void onRippleAnimationEnd() {
		if (mPin.length() < PIN_LENGTH)
			return;
		String pin = mPin;
		mPin = "";
		AppLock appLock = LockManager.getInstance().getAppLock();
		if (mType == AppLock.ENABLE_PINLOCK) {
			if (mFirstPin == null) {
				mFirstPin = pin;
			} else if (mFirstPin.equals(pin)) {
				if (appLock == null) {
					LockManager.getInstance().enableAppLock(this, (Class) getClass());
					appLock = LockManager.getInstance().getAppLock();
				}
				appLock.setPasscode(pin);
				appLock.setLastActiveMillis();
				setResult(RESULT_OK);
				finish();
				return;
			} else {
				mFirstPin = null;
				onPinFailure(++mAttempts);
			}
		} else if (appLock != null && appLock.checkPasscode(pin)) {
			appLock.setLastActiveMillis();
			onPinSuccess(++mAttempts);
			setResult(RESULT_OK);
			finish();
			return;
		} else {
			onPinFailure(++mAttempts);
		}
		showStep();
	}

	@Override
	public void onBackPressed() {
		if (mType == AppLock.UNLOCK_PIN) {
			// the app stays locked: leave to the home screen
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.addCategory(Intent.CATEGORY_HOME);
			home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(home);
		} else {
			super.onBackPressed();
		}
	}

	private void showStep() {
		// This stub uses fixed English step texts, unlike lollipin, which takes them from its
		// string resources.
		String step = mType == AppLock.ENABLE_PINLOCK ? (mFirstPin == null ? "Choose a PIN" : "Confirm your PIN") : "Enter your PIN";
		if (mAttempts > 0 && mPin.isEmpty())
			step = "Wrong PIN. " + step;
		mStepTextView.setText(step);
		StringBuilder dots = new StringBuilder();
		for (int i = 0; i < PIN_LENGTH; i++)
			dots.append(i < mPin.length() ? '\u25CF' : '\u25CB');
		mDotsTextView.setText(dots);
	}

	private int res(String type, String name) {
		return getResources().getIdentifier(name, type, getPackageName());
	}

	public abstract void showForgotDialog();

	public abstract void onPinFailure(int attempts);

	public abstract void onPinSuccess(int attempts);
}
