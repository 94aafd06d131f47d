/*
 * Collects a search query and a scope, then opens ThumbnailActivity on a SmugAlbum built to
 * describe the search. onCreate resolves the account (intent extra first, else the first entry of
 * the account file), pre-fills the query and restores the last scope from shared preferences. The
 * three radio buttons and the search button share the m_scope field, which the search click both
 * saves and copies into the album. As an IProgress, the activity keeps a dialog passed to
 * setProgress so stopProgress, also called from onPause, can dismiss it.
 */
package com.bravazo.photos2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.operations.SmugMug;
import com.bravazo.photos2.storage.Account;
import com.bravazo.photos2.storage.AccountFile;

import java.io.FileInputStream;

public class SearchActivity extends AppCompatActivity implements IProgress
{
	/**
	 * Obtained in onCreate from the resolved account; the search click reads its account back to
	 * pass on to ThumbnailActivity.
	 */
	private SmugMug m_smugMug = null;

	private MaterialDialog m_progressDialog = null;
	
	/**
	 * Search scope shared by the radio listeners and the search click: 0 for radio_all, 1 for
	 * radio_me, 2 for radio_contacts.
	 */
	private int m_scope = 0;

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

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		setContentView(R.layout.search);
		
		SDKHelper.homeUp(this);

		Account account = (Account)getIntent().getSerializableExtra("account");
		
		// With no account in the intent, fall back to the first account stored in the account
		// file. If reading fails, the error is only logged and account stays null when handed to
		// SmugMug.getInstance.
		if (account == null) {
			FileInputStream f = null;
	        try {
				f  = SDKHelper.openFileInput(this, AccountFile.FILENAME);
				account = (Account)AccountFile.read(f).get(0);
			} catch (Throwable e2) {
				SmugMug.log("Error opening account file '" + AccountFile.FILENAME + "'", e2);
			} finally {
				// The stream is closed whether or not the read succeeded; a failure to close is
				// printed and ignored.
				if (f != null) {
					try {
						f.close();
					} catch (Exception e3) {
						e3.printStackTrace();
					}
				}
			}
		}

		EditText et  = (EditText)findViewById(R.id.search);
		// A query passed in the intent is shown with the cursor after its last character, so
		// typing continues it.
		if (getIntent().getStringExtra("query") != null) {
			et.setText(getIntent().getStringExtra("query"));
			int length = et.getText().length();
			et.setSelection(length, length);
		}

        
		m_smugMug = SmugMug.getInstance(this, account);

		findViewById(R.id.cancel).setOnClickListener(new android.view.View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				SearchActivity.this.finish();
			}
		});
		

		// Keeps the keyboard closed when the screen opens, even if the search field takes focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		RadioButton rbAll = (RadioButton)findViewById(R.id.radio_all);
		rbAll.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				m_scope = 0;
				
			}
		});
		RadioButton rbMe = (RadioButton)findViewById(R.id.radio_me);
		rbMe.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				m_scope = 1;
				
			}
		});
		RadioButton rbContacts = (RadioButton)findViewById(R.id.radio_contacts);
		rbContacts.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				m_scope = 2;
				
			}
		});
		
		// The saved scope is loaded after the listeners are set. setChecked does not fire an
		// OnClickListener, so m_scope is assigned here directly. A stored value outside 0 to 2
		// checks no button but is still used as m_scope.
		m_scope = prefs.getInt("searchScope", 0);
		if (m_scope == 0)
			rbAll.setChecked(true);
		else if (m_scope == 1)
			rbMe.setChecked(true);
		else if (m_scope == 2)
			rbContacts.setChecked(true);
		Button search = (Button)findViewById(R.id.searchButton);
		search.setOnClickListener(new android.view.View.OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				// The scope is saved on every click, even when the query is blank and nothing is
				// opened.
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt("searchScope", m_scope);
				SDKHelper.commit(edit);

				EditText et  = (EditText)findViewById(R.id.search);
				// Only a query that is non-blank after trimming starts a search; the trimmed text
				// is used for both the tags and the id.
				if (!et.getText().toString().trim().equals("")) {

					SmugAlbum album = new SmugAlbum();
					album.put("tags", et.getText().toString().trim());
					album.put("search", true);
					album.put("scope", m_scope);
					// The id joins a prefix, the URI-encoded query and the scope digit. For
					// example, "red car" with scope 1 gives SEARCHred%20car1, so the same words
					// under different scopes get different ids.
					album.put("id", "SEARCH" + Uri.encode(et.getText().toString().trim()) + m_scope);
	
					Intent intent = new Intent();
					intent.setClass(SearchActivity.this, ThumbnailActivity.class);
					intent.putExtra("account", m_smugMug.getAccount());
					intent.putExtra("album", album);
				    // Request code 202 tags the result coming back from the thumbnail screen.
				    startActivityForResult(intent, 202);
				}
			}
		});
		
		search.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
			    // Hides the keyboard whenever the search button gains or loses focus.
			    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			    if (imm != null)
			    	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});

				
	}

	@Override
	public void stopProgress() 
	{
		// The dialog is dismissed at most once. It is cleared afterwards, so later calls such as
		// the one from onPause do nothing. Errors from dismiss are printed and ignored.
		if (m_progressDialog != null) {
			try {
				m_progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			m_progressDialog = null;
		}
	}
	@Override
	public void setProgress(MaterialDialog dialog) 
	{
		// Remembers the dialog for stopProgress to dismiss.
		m_progressDialog  = dialog;
	}	
	

	@Override
	protected void onPause()
	{
		// Any progress dialog is closed whenever the activity leaves the foreground.
		stopProgress();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
        // Handle menu item selection
        switch (item.getItemId()) 
        {
        case android.R.id.home:
        	// The toolbar's up arrow closes this screen.
        	finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }	
}
