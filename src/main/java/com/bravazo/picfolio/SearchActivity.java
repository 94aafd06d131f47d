/*
 * Search screen with a text field and a button. A non-blank query is wrapped in a SnapAlbum
 * flagged as a search and opened in ThumbnailActivity together with the current account. The
 * account comes from the intent extra, or else the first entry of the stored account file, and it
 * selects the Bravazo instance. A progress dialog handed in through setProgress is dismissed when
 * the screen pauses. The home button closes the screen.
 */
package com.bravazo.picfolio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.picfolio.storage.AccountFile;

public class SearchActivity extends SnapCompatLockActivity implements IProgress {

    private Bravazo 	m_bravazo = null;
    private MaterialDialog m_progressDialog = null;
    
	@Override
    public void onStart() {
  	  	super.onStart();
    }
    
	@Override
    public void onStop() {
  	  	super.onStop();
    }

	@Override
	public void onCreate(Bundle inBundle)
	{	  	
		super.onCreate(inBundle);
	    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		setContentView(R.layout.search);
	    SDKHelper.homeUp(this);

		Intent intent = getIntent();
		
		Account account = (Account)intent.getSerializableExtra("account");
    	try {
	    	if (account == null) {
				// Falls back to the first stored account. If reading fails, the error is logged
				// and account stays null when passed to Bravazo.getInstance below.
				account = (Account) AccountFile.read(this, sp, SDKHelper.openFileInput(this, AccountFile.FILENAME)).get(0);
	    	}	
    	} catch (Throwable t) {
			Bravazo.log("Error opening account file '" + AccountFile.FILENAME + "'", t);
    	}

		EditText search = (EditText)findViewById(R.id.search);
		
		// Prefills a query passed by the caller and places the cursor at its end.
		if (getIntent().getStringExtra("query") != null) {
			search.setText(getIntent().getStringExtra("query"));
			int pos = search.getText().length();
			search.setSelection(pos, pos);
		}

		m_bravazo = Bravazo.getInstance(this, account);
		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);		
		
		Button search_button = (Button)findViewById(R.id.searchButton);
		search_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		EditText search = (EditText)findViewById(R.id.search);

        		// Blank or whitespace-only input does nothing.
        		if (search.getText().toString().trim().equals(""))
        			return;
        		
    			final SnapAlbum album = new SnapAlbum();
    			album.put("query", search.getText().toString().trim());
    			album.put("search", true);
    			// The id is derived from the encoded query, e.g. "red car" becomes
    			// "SEARCH.red%20car".
    			album.put("id", "SEARCH." + Uri.encode(search.getText().toString().trim()));
    			Intent intent = new Intent();
    			intent.setClass(SearchActivity.this, ThumbnailActivity.class);
    			intent.putExtra("account", m_bravazo.getAccount());
    			intent.putExtra("album", album);
    			SearchActivity.this.startActivityForResult(intent, 202);
            }
        });
		// Hides the keyboard whenever the button gains or loses focus.
		search_button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    	if (imm != null)
		    		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		    }
		});
	}

    /**
     * Dismiss failures are only printed. The reference is cleared either way, so repeated calls do
     * nothing.
     */
    public void stopProgress() {
        if (m_progressDialog != null) {
            try {
                 m_progressDialog.dismiss();
            } catch (Exception e) {
            e.printStackTrace();
            }
            m_progressDialog = null;
        }
    }

    public void setProgress(MaterialDialog dialog) {
  	  	this.m_progressDialog = dialog;
    }
    
    protected void onPause() {
  	  	// Dismisses the dialog before the activity pauses.
  	  	stopProgress();
  	  	super.onPause();
    }
    
    protected void onResume() {
  	  	super.onResume();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
            finish();
            return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
