/*
 * Screen for unlocking the app with an email address and a code. One button opens a mail chooser
 * with a fixed recipient and subject for requesting a code. The unlock button runs onClick, which
 * accepts the pair only when the address contains "@" and IAPUtils.confirmCode returns true. On
 * success it stores "purchased" as true in the default preferences and shows a confirmation whose
 * OK button returns RESULT_OK to the caller. Any other outcome shows an "Invalid Code" dialog and
 * leaves the preferences unchanged.
 */
package com.bravazo.photos2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.operations.SmugMug;

public class PriorUserActivity extends Activity implements View.OnClickListener, IProgress {
	private Button m_sendEmailButton = null;
	private Button m_unlockButton = null;
	private EditText m_email = null;
	private EditText m_code = null;
	private EditText m_keywords = null;
	private CheckBox m_public = null;
	private MaterialDialog m_progressDialog = null;
	private SmugMug m_smugMug = null;
	private SmugAlbum m_editAlbum = null;

	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      getIntent();
	      setContentView(R.layout.prioruser);
			findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			m_sendEmailButton = (Button)findViewById(R.id.sendEmail);
			m_sendEmailButton.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View view) {
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("plain/text");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, 
					    new String[]{"unlock@mail.example"});
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "pFolio Unlock Code");
					startActivity(Intent.createChooser(emailIntent, "Send email..."));
			    }
			});
			m_unlockButton = (Button)findViewById(R.id.unlockButton);
			m_unlockButton.setOnClickListener(this);
			m_email = (EditText)findViewById(R.id.email);
			m_code = (EditText)findViewById(R.id.unlock);
			// Stops the soft keyboard from opening on its own when the screen is shown.
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public void stopProgress() {
		if (m_progressDialog != null) {
			try {
				// Dismissal failures are printed and ignored; the field keeps the dialog
				// reference, so a later call dismisses the same dialog again.
				m_progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setProgress(MaterialDialog progressDialog) {
		m_progressDialog = progressDialog;
	}

	@Override
	protected void onPause() {
		stopProgress();
		super.onPause();
	}
	
	@Override
	public void onClick(View arg0)
	{
		final String email = m_email.getText().toString();
		final String code = m_code.getText().toString();

		
		SmugMug.log("User entered user: " + email);
		
		try {
			// The "@" test runs first and short-circuits, so confirmCode is called only for input
			// that contains "@".
			if (email.contains("@") && IAPUtils.confirmCode(email, code))
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("purchased", true);
				// apply writes the flag asynchronously, while the in-memory preferences see it at
				// once.
				edit.apply();
				AlertDialogWrapper.Builder ad = new AlertDialogWrapper.Builder(this);
				ad.setTitle("App Unlocked");
				ad.setMessage("Thank you!\n\nThe app has been unlocked.");
				ad.setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The caller gets RESULT_OK only after the user acknowledges this dialog;
						// leaving any other way finishes without setting a result.
						setResult(Activity.RESULT_OK);
						finish();
					}
				});
				ad.show();
			}
			else
			{
				AlertDialogWrapper.Builder ad = new AlertDialogWrapper.Builder(this);
				ad.setTitle("Invalid Code");
				ad.setMessage("The unlock code you entered is not valid.\n\nPlease review the email and code for accuracy.");
				ad.setNegativeButton(R.string.dialog_ok, null);
				ad.show();
			}
		} catch (Throwable t) {
			// Any Throwable from the check or the dialogs is only logged, leaving the screen open
			// with no message.
			SmugMug.log(t);
		}
	}
}
