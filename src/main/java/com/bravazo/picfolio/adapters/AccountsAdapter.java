/*
 * Lists the accounts for an accounts screen: "Default" first, then the names stored in the
 * "userAccounts" preference. Each row marks whether it is the current account, where an absent
 * "currentUser" means Default, and wires select, login and delete buttons. Select turns sync off
 * through SyncService, stores the chosen user and reopens SelectAlbumActivity. Login starts
 * AltLoginActivity for a result, and delete confirms, shows a progress dialog on the parent and
 * runs DeleteAccountAsyncTask.
 */
package com.bravazo.picfolio.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.AccountsActivity;
import com.bravazo.picfolio.AltLoginActivity;
import com.bravazo.picfolio.MyProgressDialog;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.SelectAlbumActivity;
import com.bravazo.picfolio.SyncService;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.AccountFile;
import com.bravazo.picfolio.tasks.DeleteAccountAsyncTask;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Accounts Adapter
 */
public class AccountsAdapter extends BaseAdapter {
	private AccountsActivity m_parent = null;
	private List<String> m_accounts = null;

	public AccountsAdapter(AccountsActivity parent) {
		m_parent = parent;
		
		m_accounts = new ArrayList<String>();
		
		m_accounts.add("Default");
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
		String userAccounts = prefs.getString("userAccounts", null);
		if (userAccounts != null) {
			// StringTokenizer treats each of the characters <, & and > as a separator on its own,
			// and adjacent separators produce no empty names.
			StringTokenizer tokenizer = new StringTokenizer(userAccounts, "<&&>");
			while (tokenizer.hasMoreElements()) {
				String name = tokenizer.nextToken();
				m_accounts.add(name);
			}
		}
	}

	@Override
	public int getCount() {
		return m_accounts.size();
	}

	@Override
	public Object getItem(int position) {
		return m_accounts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return (m_accounts.get(position).hashCode());
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
		final String currentuser = prefs.getString("currentUser", null);
		final String user = m_accounts.get(position);
			
	    final View row;
		// convertView is ignored; every call inflates a new row, so the click listeners always
		// capture this position's user.
		row = ((LayoutInflater)m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.account, null);
	    row.setId(position);

	    TextView text = (TextView)row.findViewById(R.id.user);
	    text.setTextColor(Color.WHITE);
	    text.setTextSize(20);
	    text.setText(user);
	    
	    // The current account shows the selected icon and cannot be deleted. Other accounts hide
	    // the login button, and Default never offers delete.
	    if (user.equals(currentuser) || (currentuser == null && user.equals("Default"))) {
	    	ImageView image = (ImageView)row.findViewById(R.id.image);
	    	image.setImageResource(R.drawable.accountselected);
	    	row.findViewById(R.id.delete).setVisibility(View.GONE);
	    }
	    else {
	    	row.findViewById(R.id.login).setVisibility(View.GONE);
	    	ImageView image = (ImageView)row.findViewById(R.id.image);
	    	image.setImageResource(R.drawable.account);
	    	if (user.equals("Default")) {
	    		row.findViewById(R.id.delete).setVisibility(View.GONE);
	    	}
	    }
		
	    Button select = (Button)row.findViewById(R.id.select);
	    select.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
			    intent.setClass(m_parent, SyncService.class);
			    // The "forceoff" extra is sent to SyncService before the stored account changes.
			    intent.putExtra("forceoff", true);
			    m_parent.startService(intent);

				// The previous value is read before the edit, where null means Default was active.
				// Choosing Default removes the key instead of storing "Default".
				String current = prefs.getString("currentUser", null);
				SharedPreferences.Editor edit = prefs.edit();
				if (!user.equals("Default"))
					edit.putString("currentUser", user);
				else
					edit.remove("currentUser");
				SDKHelper.commit(edit);
				
				boolean autoupload = prefs.getBoolean("autoupload", false);
				// Whenever the previous account was Default and autoupload is on, the notice
				// appears first and the album screen opens only after OK.
				if (current == null && autoupload) {
					MaterialDialog.Builder ad = new MaterialDialog.Builder(m_parent);
					ad.content("Auto uploads will not occur while the account is not the \"Default\" account.");
					ad.positiveText(R.string.dialog_ok).onPositive(new MaterialDialog.SingleButtonCallback() {
						
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							Intent data = new Intent(m_parent, SelectAlbumActivity.class);
							// CLEAR_TOP reuses an existing SelectAlbumActivity in the task and
							// finishes the activities above it.
							data.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							m_parent.startActivity(data);
						}
					});
					ad.show();
				}
				else {
					Intent data = new Intent(m_parent, SelectAlbumActivity.class);
					data.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					m_parent.startActivity(data);
				}
			}
		});

	    Button login = (Button)row.findViewById(R.id.login);
	    login.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
			    intent.setClass(m_parent, AltLoginActivity.class);
			    
			    try {
			    	// The first entry read from the account file is passed as the "account" extra.
			    	// If the file is missing or cannot be read, the error is logged and the
			    	// activity still starts without the extra.
			    	FileInputStream stream = SDKHelper.openFileInput(m_parent, AccountFile.FILENAME);
			    	List<?> accounts = AccountFile.read(m_parent, prefs, stream);
			    	intent.putExtra("account", (Serializable)accounts.get(0));
			    }
			    catch (FileNotFoundException e) {
			    	Bravazo.log("Account file "+AccountFile.FILENAME+" was not found.");
			    }
			    catch (Throwable t) {
			    	Bravazo.log("Error opening account file '" + AccountFile.FILENAME+"'", t);
			    }
				
				m_parent.startActivityForResult(intent, 201);
			}
		});
	    
	    Button delete = (Button)row.findViewById(R.id.delete);
	    delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				MaterialDialog.Builder ad = new MaterialDialog.Builder(m_parent);
				ad.content(R.string.account_askdeletelogin);
				ad.positiveText(R.string.dialog_yes).onPositive(new MaterialDialog.SingleButtonCallback() {
					
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						String del = m_parent.getResources().getString(R.string.account_remove);
						String ing = m_parent.getResources().getString(R.string.account_removefiles);
						// The progress dialog is handed to the parent through setProgress before
						// the delete task starts, so the parent holds it while the task runs.
						MaterialDialog progressDialog = MyProgressDialog.show(m_parent,  del, ing, true, false);
						m_parent.setProgress(progressDialog);
						
						new DeleteAccountAsyncTask(m_parent, user).execute();
					}
				});
				ad.negativeText(R.string.dialog_no);
				ad.show();
			}
		});
	    
	    return(row);
	}
}
