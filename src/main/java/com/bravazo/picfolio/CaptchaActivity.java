/*
 * Completes a login that needs a captcha. It reads the account and a CaptchaRequiredException from
 * the intent and shows the captcha image in a WebView, using a URL built from that exception. When
 * the button is pressed it checks the user, password and code fields. It then stores the code on
 * the same exception, saves the altLogin preference, shows a progress dialog and starts
 * LoginAsyncTask. The dialog is exposed through IProgress, so the task can replace or dismiss it,
 * and onPause dismisses it.
 */
package com.bravazo.picfolio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.exceptions.CaptchaRequiredException;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.picfolio.tasks.LoginAsyncTask;

public class CaptchaActivity extends Activity implements View.OnClickListener, IProgress {
	private Button m_loginButton = null;
	private EditText m_userIdField = null;
	private EditText m_passwordField = null;
	private EditText m_captchaField = null;
	private MaterialDialog m_progressDialog = null;
	private CaptchaRequiredException m_captchaInfo = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.captcha);
        
        // The soft keyboard starts hidden and appears only when a field is tapped.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        m_loginButton = (Button)findViewById(R.id.login);
        m_loginButton.setOnClickListener(this);
        
        m_userIdField = (EditText)findViewById(R.id.userid);
        m_passwordField = (EditText)findViewById(R.id.password);
        m_captchaField = (EditText)findViewById(R.id.code);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        ((CheckBox)findViewById(R.id.altLogin)).setChecked(prefs.getBoolean("altLogin", false));
        
		Intent i = getIntent();
		Account account = (Account)i.getSerializableExtra("account");
		if (account != null) {
    		m_userIdField.setText(account.getUser());
    		m_passwordField.setText(account.getPassword());
		}
		// From the login screen both fields stay editable. Otherwise the user field is locked to
		// the account's user and the password is cleared, so it must be typed again.
		if (i.getBooleanExtra("fromlogin", false)) {
			((TextView)findViewById(R.id.header)).setText("Google requires a captcha to complete this login.");
		}
		else {
    		m_userIdField.setEnabled(false);
    		m_passwordField.setText("");
		}
		
		// The captcha extra is required: the next line dereferences it.
		m_captchaInfo = (CaptchaRequiredException)i.getSerializableExtra("captcha");

    	// The image source is the fixed accounts path followed by the exception's URL, with
    	// surrounding whitespace trimmed.
    	String html = "<html><img border=0 src=\"https://www.google.com/accounts/" + m_captchaInfo.getUrl().trim() + "\"/></html>";
        ((WebView)findViewById(R.id.webview)).loadData(html, "text/html", "utf8");
    }

	public void stopProgress() {
        if (m_progressDialog != null) {
            try {
                m_progressDialog.dismiss();
            }
            catch (Exception e) {
            	e.printStackTrace();
            }
            m_progressDialog = null;
        }
    }
    
    public void setProgress(MaterialDialog dialog) {
    	m_progressDialog = dialog;
    }
		
	@Override
	protected void onPause() {
        stopProgress();
		super.onPause();
       
	}
    /**
     * Checks user, then password, then code; the first blank one shows its error and stops there,
     * and whitespace counts as blank. Example: user "bob" with password "  " shows
     * error_nopassword and no login starts.
     */
    public void onClick(View view) {
		String user = m_userIdField.getText().toString();
 		String password = m_passwordField.getText().toString();
 		String code = m_captchaField.getText().toString();
 		if (user != null && !user.trim().equals("")) {
 	 		if (password != null && !password.trim().equals("")) {
 	 	 		if (code != null && !code.trim().equals("")) {
 	 	 			// The answer is written onto the same exception object that is passed to
 	 	 			// LoginAsyncTask below.
 	 	 			m_captchaInfo.setCaptcha(code);
		    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		    		SharedPreferences.Editor edit = prefs.edit(); 
		    		edit.putBoolean("altLogin", ((CheckBox)findViewById(R.id.altLogin)).isChecked()); 
		            SDKHelper.commit(edit);
		    		
	    	 		String lt = getResources().getString(R.string.settings_account);
	    	 		String l = getResources().getString(R.string.loggingin);
	    	 		
	    			m_progressDialog = MyProgressDialog.show(this, lt, l, true, false);
	    			// The account is built from the typed fields, not from the intent's account.
	    			Account account = new Account(user, password);
	    			new LoginAsyncTask(this, account, true, m_captchaInfo).execute();
		    	}
	 	 		else {
		    		Constants.showError(this, R.string.error_nocode, Constants.DURATION_ERROR);
			 	}
	 		}
	 		else {
	    		Constants.showError(this, R.string.error_nopassword, Constants.DURATION_ERROR);
		 	}
 		}
 		else {
    		Constants.showError(this, R.string.error_nouser, Constants.DURATION_ERROR);
	 	}
    }
}
