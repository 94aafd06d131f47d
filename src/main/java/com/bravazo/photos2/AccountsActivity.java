/*
 * Lists the stored accounts and lets the user add one by opening AltLoginActivity for a result
 * with request code 201. When that activity reports success, the user moves on to
 * SelectAlbumActivity; any other result leaves the list in place. refresh() rebuilds the adapter
 * and picks the header text from its count. The progress dialog handed in through IProgress is
 * dismissed whenever the activity pauses.
 */
package com.bravazo.photos2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.photos2.adapters.AccountsAdapter;

public class AccountsActivity extends AppCompatListActivity implements IProgress
{
	/**
	 * Dialog handed in through setProgress; it is null until then, and stopProgress does nothing
	 * while it is null.
	 */
	private MaterialDialog m_progressDialog = null;
	
    @Override
	public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.accounts);

		SDKHelper.homeUp(this);

        Button add = (Button)findViewById(R.id.add);
        add.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AccountsActivity.this);
                String current = preferences.getString("currentUser", null);
                boolean autoupload = preferences.getBoolean("autoupload", false);
                // With no "currentUser" stored and auto upload switched on, a warning comes first
                // and the login opens only when OK is pressed; closing the warning any other way
                // opens nothing.
                if (current == null && autoupload)
                {
                    AlertDialogWrapper.Builder ad = new AlertDialogWrapper.Builder(AccountsActivity.this);
                    ad.setMessage("Auto uploads will not occur while the account is not the \"Default\" account.");
                    ad.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent intent = new Intent();
                            intent.setClass(AccountsActivity.this, AltLoginActivity.class);
                            // The "add" extra becomes AltLoginActivity's add flag, and 201 is the
                            // code onActivityResult checks for.
                            intent.putExtra("add", true);
                            startActivityForResult(intent, 201);
                        }
                    });
                    ad.show();
                }
                else
                {
                    Intent intent = new Intent();
                    intent.setClass(AccountsActivity.this, AltLoginActivity.class);
                    intent.putExtra("add", true);
                    startActivityForResult(intent, 201);
                }
            }
        });
		// disable fast scroll
		getListView().setFastScrollEnabled(false);
		SDKHelper.setFastScrollThumbColor(getListView(), getResources().getColor(R.color.accent));
		
		// Lets focusable views inside list rows take focus before the list itself does.
		getListView().setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

		refresh();
		
        // On TV the action bar takes the initial focus instead of the list.
        if (SDKHelper.isTV(this))
        {
            findViewById(R.id.actionbar).requestFocus();
        }

    }
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == Activity.RESULT_OK)
		{
			// Only a successful add (RESULT_OK with code 201) moves on; CLEAR_TOP closes any
			// activities above an existing SelectAlbumActivity in the task instead of stacking a
			// new one on top.
			if (requestCode == 201)
			{
				Intent intent = new Intent(this, SelectAlbumActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);	
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
    public void refresh()
    {
    	// A fresh adapter is built on every call, so calling refresh after the stored accounts
    	// change shows the new list.
    	setListAdapter(new AccountsAdapter(this));
    	// The normal header needs more than one entry: a count of 1 gets the empty-list text, and
    	// a count of 2 gets the account header.
    	if (getListAdapter().getCount() > 1)
    		((TextView)findViewById(R.id.headertext)).setText(R.string.account_header);
    	else
    		((TextView)findViewById(R.id.headertext)).setText(R.string.account_headerempty);
    }
    public void stopProgress()
	{
		if (m_progressDialog != null)
    	{
			try { m_progressDialog.dismiss(); } catch (Exception e) { e.printStackTrace(); }
    	}
	}

	@Override
	public void setProgress(MaterialDialog progressDialog)
	{
		m_progressDialog = progressDialog;
	}

    @Override
    protected void onPause()
    {
        // The dialog is dismissed before super.onPause so a shown dialog does not outlive the
        // visible activity.
        stopProgress();
        super.onPause();
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId())
		{
		// The home arrow enabled by SDKHelper.homeUp only finishes, which returns to whatever
		// started this activity.
		case android.R.id.home:
		{
			finish();
			return true;
		}
		}

		return super.onOptionsItemSelected(item);
	}
}
