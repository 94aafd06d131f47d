/*
 * Collects a user id and password, rejects blank values, saves the alternate-login checkbox to the
 * default shared preferences, shows a progress dialog and starts a LoginAsyncTask with a new
 * Account. An Account passed in the intent prefills both fields, and the checkbox starts from the
 * saved preference. The dialog is kept in m_progressDialog so stopProgress, run on pause and
 * exposed through IProgress, can dismiss it.
 */
package com.bravazo.photos2;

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
import com.bravazo.photos2.storage.Account;
import com.bravazo.photos2.tasks.LoginAsyncTask;

public class LoginActivity extends Activity implements View.OnClickListener, IProgress {
    private Button      m_loginButton           = null;
    private EditText    m_userIdField           = null;
    private EditText    m_passwordField         = null;
    private MaterialDialog        m_progressDialog        = null;

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        m_loginButton = (Button) findViewById(R.id.login);
        m_loginButton.setOnClickListener(this);

        m_userIdField = (EditText) findViewById(R.id.userid);
        m_passwordField = (EditText) findViewById(R.id.password);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        CheckBox alt = (CheckBox) findViewById(R.id.altLogin);
        // Restored from the "altLogin" key, false when unset; the same key is written on every
        // login attempt that passes validation.
        alt.setChecked(prefs.getBoolean("altLogin", false));

        Intent intent = getIntent();
        Account account = (Account) intent.getSerializableExtra("account");
        if (account != null) {
            m_userIdField.setText(account.getUser());
            m_passwordField.setText(account.getPassword());
        }

        Button altlaunch = (Button) findViewById(R.id.altlaunch);
        altlaunch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, AltLoginActivity.class));
            }
        });
        // The button is hidden right after its listener is set, so it is not shown on this screen.
        altlaunch.setVisibility(View.GONE);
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

    protected void onPause() {
        stopProgress();
        super.onPause();
    }

    /**
     * Registered only on the login button. Whitespace-only input counts as empty, but the password
     * is sent untrimmed, so leading or trailing spaces are kept.
     */
    public void onClick(View arg0) {
        final String user = m_userIdField.getText().toString();
        final String password = m_passwordField.getText().toString();

        if (user == null || user.trim().equals("")) {
            Constants.showError(this, R.string.error_nouser, Constants.DURATION_ERROR);
            return;
        }
        if (password == null || password.trim().equals("")) {
            Constants.showError(this, R.string.error_nopassword, Constants.DURATION_ERROR);
            return;
        }

        // The checkbox choice is saved before logging in, so it persists even if the login later
        // fails.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("altLogin", ((CheckBox)findViewById(R.id.altLogin)).isChecked());
        SDKHelper.commit(editor);

        String title = this.getResources().getString(R.string.settings_account);
        String login = this.getResources().getString(R.string.loggingin);
        // Stored in the field so stopProgress can dismiss it when the task ends or the activity
        // pauses.
        m_progressDialog = MyProgressDialog.show(this, title, login, true, false);

        Account account = new Account(user, password);
        new LoginAsyncTask(this, account, true, null).execute();
    }

}
