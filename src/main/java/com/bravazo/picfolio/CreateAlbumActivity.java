/*
 * Creates a new album, or edits the one passed as the "album" extra. In edit mode the title field
 * is pre-filled and the heading and button read as a save. In create mode the public checkbox is
 * restored from a per-user preference. Pressing the create button checks the title, remembers the
 * public choice, shows a progress dialog and starts CreateAlbumAsyncTask with this activity as its
 * IProgress. The dialog is passed to setProgress and dismissed through stopProgress, which also
 * runs on pause. The description, keywords and public fields are hidden, yet their values are
 * still read and sent with every request.
 */
package com.bravazo.picfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.picfolio.tasks.CreateAlbumAsyncTask;

public class CreateAlbumActivity extends SnapCompatLockActivity implements View.OnClickListener, IProgress
{
	private Button m_createButton = null;
	private EditText m_title = null;
	private EditText m_description = null;
	private EditText m_keywords = null;
	private CheckBox m_public = null;
	private MaterialDialog m_progressDialog = null;
	private Bravazo m_bravazo = null;
	/**
	 * Null means create mode and non-null means edit mode. The same value is passed to the async
	 * task so it can tell which one to perform.
	 */
	private SnapAlbum m_editAlbum = null;
			
    @Override
	public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	
    	Intent intent = getIntent();
    	if (intent != null)
    		m_editAlbum = (SnapAlbum)(intent.getSerializableExtra("album"));
    	
    	setContentView(R.layout.createalbum);

    	SDKHelper.homeUp(this);
    	
    	findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
    	
    	m_createButton = (Button)findViewById(R.id.create);
    	m_createButton.setOnClickListener(this);
    	
    	m_title = (EditText)findViewById(R.id.title);
    	m_description = (EditText)findViewById(R.id.description);
    	m_keywords = (EditText)findViewById(R.id.keywords);
    	m_public = (CheckBox)findViewById(R.id.isPublic);
    	// These views are hidden but kept. In edit mode they still receive the album's values, so
    	// onClick sends them back unchanged.
    	m_public.setVisibility(View.GONE);
    	m_keywords.setVisibility(View.GONE);
    	m_description.setVisibility(View.GONE);
    	
    	if (m_editAlbum != null)
    	{
    		String title = (String)m_editAlbum.get("title");
    		String description = (String)m_editAlbum.get("Description");
    		String keywords = (String)m_editAlbum.get("Keywords");
    		// "Public" is read as a Boolean, and a missing value counts as not public.
    		Object is = m_editAlbum.get("Public");
    		boolean isPublic = false;
    		if (is != null && (boolean)(Boolean)is)
    			isPublic = true;
    		
    		if (title != null)
    		{
    			m_title.setText(title);
    			// Places the cursor after the existing title so typing appends to it.
    			m_title.setSelection(title.length());
    		}
    		if (description != null)
    			m_description.setText(description);
    		if (keywords != null)
    			m_keywords.setText(keywords);
    		m_public.setChecked(isPublic);
    		TextView heading = (TextView)findViewById(R.id.heading);
    		heading.setText("Edit album:");
    		Button map = (Button)findViewById(R.id.create);
    		map.setText(R.string.menu_save);
    	}
    	else
    	{
        	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        	String currentUser = preferences.getString("currentUser", null);
        	if (currentUser == null)
        		currentUser = "";
        	// The preference key is scoped per user by appending the user name, for example
        	// "createAlbumPublicbob". With no current user the key is plain "createAlbumPublic".
        	if (preferences.getBoolean("createAlbumPublic" + currentUser, false) != false)
        		m_public.setChecked(true);
        	else
        		m_public.setChecked(false);    		
    	}
    	findViewById(R.id.descriptionLabel).setVisibility(View.GONE);
    	findViewById(R.id.keywordsLabel).setVisibility(View.GONE);
    	m_keywords.setVisibility(View.GONE);
    	
    	// The account comes from the launching intent, and the resulting instance is what onClick
    	// hands to the create task.
    	m_bravazo = Bravazo.getInstance(this, (Account)getIntent().getSerializableExtra("account"));
    }
    
	@Override
	public void stopProgress() 
	{
		if (m_progressDialog != null)
		{
			try
			{
				// Dismiss errors are only printed, so a dialog whose window is already gone cannot
				// crash the activity.
				m_progressDialog.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setProgress(MaterialDialog dialog) 
	{
		m_progressDialog = dialog;
	}

	@Override
	protected void onPause() 
	{	
		// The dialog is closed before pausing so it does not outlive the activity's window.
		stopProgress();
		super.onPause();
	}

	public void onClick(View view) 
	{
		String title = m_title.getText().toString();
		// A title made only of whitespace is rejected before anything is saved or started.
		if (title == null || title.trim().equals(""))
		{
			Constants.showError(this, R.string.error_notitle, Constants.DURATION_ERROR);
			return;
		}
		boolean isPublic = m_public.isChecked();
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	String currentUser = preferences.getString("currentUser", null);
    	if (currentUser == null)
    		currentUser = "";
    	SharedPreferences.Editor editor = preferences.edit();
    	// The public choice is stored before the task starts, so the next create screen begins
    	// with it even if this request fails.
    	editor.putBoolean("createAlbumPublic" + currentUser, m_public.isChecked());
    	SDKHelper.commit(editor);
		
		String creatingText = getResources().getString(R.string.creating);
		if (m_editAlbum != null)
			creatingText = "Saving...";
		// The dialog is kept in m_progressDialog so stopProgress can dismiss it when the task
		// calls back.
		m_progressDialog = MyProgressDialog.show(this, creatingText, creatingText, true, false);
	
		new CreateAlbumAsyncTask(this, m_bravazo, title, m_description.getText().toString().trim(), m_keywords.getText().toString().trim(), isPublic, m_editAlbum).execute();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
        switch (item.getItemId()) 
        {
	        case android.R.id.home:
	            // Respond to the action bar's Up/Home button
	            finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
        }
	}
}
