/*
 * Collects a user id and password, optionally prefilled from an Account passed as the "account"
 * extra, and starts a LoginAsyncTask with them. The alternate-login checkbox is restored from
 * preferences when the screen opens and saved only when a login is attempted. Before the task
 * starts, a progress dialog is shown and kept so that stopProgress, called through IProgress or
 * from onPause, can dismiss it.
 */
package com.bravazo.picfolio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.picfolio.tasks.LoginAsyncTask;

public class LoginActivity extends Activity implements View.OnClickListener, IProgress
    {
    private Button                m_loginButton     = null;
    private EditText              m_userIdField     = null;
    private EditText              m_passwordField   = null;
    private MaterialDialog        m_progressDialog  = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        m_loginButton = (Button) findViewById(R.id.login);
        m_loginButton.setOnClickListener(this);

        m_userIdField =(EditText) findViewById(R.id.userid);
        m_passwordField =(EditText) findViewById(R.id.password);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        CheckBox altLogin = (CheckBox)findViewById(R.id.altLogin);
        // The checkbox starts unchecked when the "altLogin" preference has never been written.
        altLogin.setChecked(prefs.getBoolean("altLogin", false));
        Account account = (Account) getIntent().getSerializableExtra("account");
        if (account != null)
        	{
        	m_userIdField.setText(account.getUser());
        	m_passwordField.setText(account.getPassword());
        	}
        
        Button altLaunch = (Button) findViewById(R.id.altlaunch);
        altLaunch.setOnClickListener(new View.OnClickListener()
        	{
			@Override
			public void onClick(View v)
				{
				startActivity(new Intent(LoginActivity.this, AltLoginActivity.class));
				}
        	});
        // The button is hidden; its listener opens AltLoginActivity only if the button is made
        // visible again.
        altLaunch.setVisibility(View.GONE);
        }

	@Override
	public void stopProgress()
		{
		if (m_progressDialog != null)
			{
			try
				{
				m_progressDialog.dismiss();
				}
			catch(Exception e)
				{
				e.printStackTrace();
				}
			m_progressDialog = null;
			}
		}

	@Override
	public void setProgress(MaterialDialog progress)
		{
		m_progressDialog = progress;
		}

	@Override
	protected void onPause()
		{
		stopProgress();
		super.onPause();
		}


	@Override
    public void onClick(View view)
        {
        String userId = m_userIdField.getText().toString();
        String password = m_passwordField.getText().toString();
        // Input made only of spaces counts as empty, so "   " shows the no-user error and no task
        // starts.
        if (userId == null || userId.trim().equals(""))
            {
            Constants.showError(LoginActivity.this, R.string.error_nouser, Constants.DURATION_ERROR);
            return;
            }
        if (password == null || password.trim().equals(""))
            {
            Constants.showError(LoginActivity.this, R.string.error_nopassword, Constants.DURATION_ERROR);
            return;
            }
        // The checkbox state is committed before the task runs, so it is kept even if the login
        // then fails.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor edit = prefs.edit();
        CheckBox altLogin = (CheckBox)findViewById(R.id.altLogin);
        edit.putBoolean("altLogin", altLogin.isChecked());
        SDKHelper.commit(edit);

        // Assigning the dialog to the field lets stopProgress dismiss it later from the task or
        // from onPause.
        m_progressDialog = MyProgressDialog.show(LoginActivity.this, getResources().getString(R.string.settings_account), getResources().getString(R.string.loggingin), true, false);
        Account account = new Account(userId, password);
        LoginAsyncTask task = new LoginAsyncTask(LoginActivity.this, account, true, null);
        task.execute();
        }
    }
