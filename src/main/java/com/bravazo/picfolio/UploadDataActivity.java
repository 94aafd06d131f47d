/*
 * Edits the metadata for a batch of uploads that arrives in the starting intent. It fills a
 * spinner with the account's writable albums, preselects the album recorded in the first upload
 * entry and prefills the caption from that entry. Save copies the caption, keywords and chosen
 * album onto every entry, stores the album id per current user in default shared preferences, and
 * returns the list as the result. The create button opens album creation with request code 204,
 * and when an album is reported created the spinner is rebuilt with it selected.
 */
package com.bravazo.picfolio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravazo.picfolio.adapters.AlbumListAdapter;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.UploadData;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.SnapAlbumOperations;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.sharedlibrary.LocalTabHelper;

import java.util.ArrayList;
import java.util.List;

public class UploadDataActivity extends SnapCompatLockActivity implements View.OnClickListener {

	/**
	 * Only the first entry is read to prefill the screen, while Save writes to every entry and
	 * sends this same list back.
	 */
	private ArrayList<UploadData> m_uploadData = null;
    private ArrayList<UploadData> m_presets = null;
	/**
	 * Read from the "account" extra, used to get the Bravazo instance and forwarded to the
	 * album-creation screen.
	 */
	private Account m_account = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Every setup step sits inside this try, so a failure is logged and the activity stays
		// open with whatever was set up before it.
		try {
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.uploaddata);
			setTitle("");
			SDKHelper.homeUp(this);

			final View cancelButton = findViewById(R.id.cancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
	
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
			Intent intent = getIntent();
			m_account = (Account)intent.getSerializableExtra("account");
			m_uploadData = (ArrayList<UploadData>)intent.getSerializableExtra("UploadData");
			try {
				final Bravazo bravazo = Bravazo.getInstance(this, m_account);
				SnapAlbum[] tempAlbums = Bravazo.filterAlbums(bravazo.getAlbums(this, 0, false, true, false, true, LocalTabHelper.TYPE_SERVICE));
			    tempAlbums = Bravazo.filterAlbums(tempAlbums);
				
				List<SnapAlbum> list = new ArrayList<SnapAlbum>();
				boolean found = false;
				// Only writable albums are offered, and found records whether one of them already
				// has either of the two default upload titles.
				for (SnapAlbum album : tempAlbums) {
					if (SnapAlbumOperations.isWritableAlbum(album)) {
						list.add(album);
						if ("pFolio Uploads".equals(album.get("title")) || "pixFolio Uploads".equals(album.get("title")))
							found = true;
					}
				}
				// If neither title exists, a placeholder album whose id and title are both
				// "pixFolio Uploads" is appended last, so the default upload album is always
				// offered.
				if (!found) {
					SnapAlbum album = new SnapAlbum();
					album.put("id", "pixFolio Uploads");
					album.put("title", "pixFolio Uploads");
					list.add(album);
				}
				
				tempAlbums = new SnapAlbum[list.size()];
				list.toArray(tempAlbums);
				
				final SnapAlbum[] albums = tempAlbums;
				final Spinner spinner = (Spinner) findViewById(R.id.galleries);
				AlbumListAdapter adapter = new AlbumListAdapter(this, bravazo, albums, false, true);
				spinner.setAdapter(adapter);
				spinner.setPrompt(getResources().getString(R.string.sets));
				
				// An album is chosen when its id equals the first entry's album, or when the
				// entry's title is one of the two default names and the album has that same title.
				// For example, title "pFolio Uploads" with no id match picks the first album
				// titled "pFolio Uploads"; with no match at all, item 0 is selected.
				int tosel = -1;
				if (m_uploadData.get(0).m_album != null) {
					int i = 0;
					for (SnapAlbum album : albums) {
						if (m_uploadData.get(0).m_album.equals(album.get("id"))) {
							tosel = i;
							break;
						}
						else if ((m_uploadData.get(0).m_albumTitle.equals("pFolio Uploads") && "pFolio Uploads".equals(album.get("title"))) ||
								 (m_uploadData.get(0).m_albumTitle.equals("pixFolio Uploads") && "pixFolio Uploads".equals(album.get("title")))) {
							tosel = i;
							break;
						}
						i++;
					}
				}

				if (tosel != -1)
					spinner.setSelection(tosel, false);
				else
					spinner.setSelection(0, false);

			} catch (UserException e) {
				// The spinner is then left without an adapter, so Save returns early because no
				// item is selected.
				Constants.showError(this, e.getResourceText(), Constants.DURATION_ERROR);
			}

			CheckBox usePreset = findViewById(R.id.usePreset);
			usePreset.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				}
			});
			
	        final ImageButton create = findViewById(R.id.create);
	        create.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final Intent createAlbumIntent = new Intent(UploadDataActivity.this, CreateAlbumActivity.class);
					createAlbumIntent.putExtra("account", m_account);
					createAlbumIntent.putExtra("refresh", true);
					// The result for code 204 is handled in onActivityResult.
					startActivityForResult(createAlbumIntent, 204);
				}
	        });

			// The keywords field is hidden but still read on Save, so keywords prefilled from the
			// first entry are written back to every entry.
			findViewById(R.id.keywords).setVisibility(View.GONE);
			findViewById(R.id.keywordsLabel).setVisibility(View.GONE);
			usePreset.setVisibility(View.GONE);
			findViewById(R.id.presetLayout).setVisibility(View.GONE);
			
			View saveButton = findViewById(R.id.save);
			saveButton.setOnClickListener(this);

			if (m_uploadData.get(0).m_caption != null) {
				EditText caption = (EditText)findViewById(R.id.caption);
				caption.setText(m_uploadData.get(0).m_caption);
				// Puts the cursor after the prefilled caption.
				caption.setSelection(m_uploadData.get(0).m_caption.length());
			}
			if (m_uploadData.get(0).m_keywords != null) {
				TextView keywords = (TextView)findViewById(R.id.keywords);
				keywords.setText(m_uploadData.get(0).m_keywords);
			}

			findViewById(R.id.gallery).setVisibility(View.GONE);
			findViewById(R.id.galleriesLabelTop).setVisibility(View.GONE);

		} catch (Throwable t) {
			Bravazo.log("UserDataActivity Exception", t);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.save) {
			TextView captionText = findViewById(R.id.caption);
			String caption = captionText.getText().toString();
			TextView keywordsText = findViewById(R.id.keywords);
			String keywords = keywordsText.getText().toString();
			Spinner spinner = findViewById(R.id.galleries);
			SnapAlbum album = (SnapAlbum) spinner.getSelectedItem();
			if (album == null)
				return;
			// The key is "UploadGallery" plus the current user, or just "UploadGallery" when no
			// user is stored.
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			String username = sharedPreferences.getString("currentUser", null);
			if (username == null)
				username = "";
			SharedPreferences.Editor ed = sharedPreferences.edit();
			ed.putString("UploadGallery" + username, (String)album.get("id"));
			SDKHelper.commit(ed);

			for (UploadData data : m_uploadData) {
				// Empty caption or keywords are stored as null rather than as an empty string.
				if (caption.equals(""))
					data.m_caption = null;
				else
					data.m_caption = caption;
				if (keywords.equals(""))
					data.m_keywords = null;
				else
					data.m_keywords = keywords;
				data.m_album = (String)album.get("id");
				data.m_albumTitle = (String)album.get("title");
			}
			
			Intent intent = new Intent();
        	intent.putExtra("UploadData", m_uploadData);
        	setResult(Activity.RESULT_OK, intent);
        	finish();
		}
	}

    public void savePreset(String key) {
	}
	
	public void loadPresets() {
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The rebuild keeps writable albums but adds no placeholder. selected is the position
		// among them of the last album whose title matches the new one, or 0. For example,
		// writable albums A, New, B with title "New" give 1.
		if (requestCode == 204 && resultCode == Constants.RESULT_CREATED) {
			try {
				Bravazo bravazo = Bravazo.getInstance(this, m_account);
				SnapAlbum[] tempAlbums = Bravazo.filterAlbums(bravazo.getAlbums(this, 0, false, true, false, true, LocalTabHelper.TYPE_SERVICE));
			    tempAlbums = Bravazo.filterAlbums(tempAlbums);
			    String title = data.getStringExtra("title");
			    int index = 0;
			    int selected = 0;
				List<SnapAlbum> list = new ArrayList<SnapAlbum>();
				for (SnapAlbum album : tempAlbums) {
					if (SnapAlbumOperations.isWritableAlbum(album)) {
						list.add(album);
						if (album.get("title").equals(title))
							selected = index;
						index++;
					}
				}
				tempAlbums = new SnapAlbum[list.size()];
				list.toArray(tempAlbums);

				final SnapAlbum[] albums = tempAlbums;
				AlbumListAdapter adapter = new AlbumListAdapter(this, bravazo, albums, false, true);
				final Spinner spinner1 = (Spinner) findViewById(R.id.galleries);
				spinner1.setAdapter(adapter);
				spinner1.setSelection(selected);

			} catch (UserException e) {
				Bravazo.log("exception", e);
			}
		}
		// Every result, handled or not, is also passed to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
    	case android.R.id.home:
    		finish();
    		return true;
    	default:
    		break;
    	}
    	return super.onOptionsItemSelected(item);
    }

}
