/*
 * Lets the user choose what the DreamService screensaver plays and stores each choice in default
 * shared preferences as soon as it is made. The two radio buttons write "dreamscope" (0 for all
 * albums, 1 for one album) and enable the album spinner only in the single-album case. The spinner
 * writes the chosen album's id to "dreamalbum". onCreate loads the first stored account, lists its
 * albums without the other albums, and restores both saved settings into the controls.
 */
package com.bravazo.photos2;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.bravazo.photos2.adapters.AlbumListAdapter;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.operations.SmugAlbumOperations;
import com.bravazo.photos2.operations.SmugMug;
import com.bravazo.photos2.storage.Account;
import com.bravazo.photos2.storage.AccountFile;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class DreamSettingsActivity extends AppCompatActivity {
    /**
     * Current scope as saved under "dreamscope": 0 means all albums and 1 means a single album.
     */
    private int m_scope = 0;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.dream);

        SDKHelper.homeUp(this);

        try {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            FileInputStream fis = SDKHelper.openFileInput(this, AccountFile.FILENAME);
            List<?> accounts = AccountFile.read(fis);
            Account account = (Account) accounts.get(0);
            SmugMug smugMug = SmugMug.getInstance(this, account);

            final Spinner galleries = (Spinner) findViewById(R.id.galleries);
            RadioButton allAlbums = (RadioButton) findViewById(R.id.allAlbums);
            // Each button saves its scope at once rather than when the screen is left, so
            // DreamService sees the change the next time it starts.
            allAlbums.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    m_scope = 0;
                    galleries.setEnabled(false);

                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("dreamscope", m_scope);
                    SDKHelper.commit(edit);
                }
            });

            RadioButton singleAlbum = (RadioButton) findViewById(R.id.singleAlbum);
            singleAlbum.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    m_scope = 1;
                    galleries.setEnabled(true);

                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("dreamscope", m_scope);
                    SDKHelper.commit(edit);
                }
            });

            // Scope values other than 0 and 1 leave both buttons unchecked and the spinner's
            // enabled state untouched.
            m_scope = prefs.getInt("dreamscope", 0);
            if (m_scope == 0) {
                allAlbums.setChecked(true);
                galleries.setEnabled(false);
            }
            else if (m_scope == 1) {
                singleAlbum.setChecked(true);
                galleries.setEnabled(true);
            }

            SmugAlbum[] initialAlbums = smugMug.getAlbums(this, 0, false);
            List<SmugAlbum> list = new ArrayList<SmugAlbum>();
            // This filter must match the one in DreamService so that spinner positions and stored
            // ids refer to the same album list.
            for (SmugAlbum album : initialAlbums) {
                if (!SmugAlbumOperations.isOtherAlbum(album)) {
                    list.add(album);
                }
            }
            final SmugAlbum[] albums = new SmugAlbum[list.size()];
            list.toArray(albums);

            AlbumListAdapter albumAdapter = new AlbumListAdapter(this, smugMug, albums, false, true);
            galleries.setAdapter(albumAdapter);
            String id = prefs.getString("dreamalbum", null);
            // Position stays -1 when nothing was saved or when the saved id is not among the
            // filtered albums. For example, an id that matches the third album gives position 2.
            int position = -1;
            if (id != null) {
                int count = 0;
                for (SmugAlbum album : albums) {
                    if (id.equals(album.get("id"))) {
                        position = count;
                        break;
                    }
                    count++;
                }
            }
            galleries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    // The stored value is the album's "id" field, which DreamService compares
                    // against each album's id when it starts.
                    SmugAlbum album = (SmugAlbum) galleries.getItemAtPosition(arg2);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("dreamalbum", (String) album.get("id"));
                    SDKHelper.commit(edit);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            // Without a saved match the spinner falls back to the first album. Passing false skips
            // the selection animation.
            if (position != -1)
                galleries.setSelection(position, false);
            else
                galleries.setSelection(0, false);

            // The message view is hidden only when setup succeeds. On any failure the catch hides
            // the settings layout instead and leaves the message visible.
            View v = findViewById(R.id.message);
            v.setVisibility(View.GONE);
        }
        catch (Throwable e) {
            SmugMug.log("", e);
            View v = findViewById(R.id.layout);
            v.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button in the action bar closes this screen.
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
}
