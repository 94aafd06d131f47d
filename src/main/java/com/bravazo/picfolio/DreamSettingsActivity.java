/*
 * Settings screen for the screen saver. On legacy daydream systems it lets the user pick between
 * all albums and one chosen album. It stores the choice as "dreamscope" (0 or 1) and the chosen
 * album's id as "dreamalbum" in the default shared preferences, which DreamService reads when
 * dreaming starts. On other systems it hides the controls and shows a message. Any error during
 * setup is logged and the controls are hidden.
 */
package com.bravazo.picfolio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravazo.picfolio.adapters.AlbumListAdapter;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.operations.SnapAlbumOperations;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.picfolio.storage.AccountFile;
import com.bravazo.picfolio.tasks.GetAlbumImageAsyncTask;
import com.bravazo.picfolio.tasks.GetImageAsyncTask;
import com.bravazo.picfolio.tasks.SMBGetImageAsyncTask;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.tasks.GalleryBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.SMBThumbBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class DreamSettingsActivity extends SnapCompatLockActivity {
    /**
     * Mirrors the stored "dreamscope": 0 means all albums, 1 means a single album.
     */
    private int m_scope = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dream);

        try {
            ThumbBaseAsyncTask.getMaxThreads();
            SMBThumbBaseAsyncTask.getMaxThreads();
            GetAlbumImageAsyncTask.getMaxThreads();
            GetImageAsyncTask.getMaxThreads();
            SMBGetImageAsyncTask.getMaxThreads();
            GalleryBaseAsyncTask.getMaxThreads();
        } catch (Throwable e) {
        }


        SDKHelper.homeUp(this);

        boolean isLegacyDaydream = false;

        try {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            View mainLayout = findViewById(R.id.mainLayout);
            // "calibrate" is used as padding on every side, and on TV the value from
            // SDKHelper.scaleToDPI(this, 8) is added to the top only. Example: calibrate 10 with
            // an extra of 16 gives padding (10, 26, 10, 10).
            int baseSize = sharedPreferences.getInt("calibrate", 0);
            int extras = (SDKHelper.isTV(this) ? SDKHelper.scaleToDPI(this, 8) : 0);
            mainLayout.setPadding(baseSize, baseSize + extras, baseSize, baseSize);

            isLegacyDaydream = SharedConstants.isLegacyDaydream(this);

            // Returning here skips the line that hides "message", so the settings text set just
            // below stays visible.
            if (!isLegacyDaydream) {
                findViewById(R.id.layout).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.message)).setText(com.bravazo.photos2.R.string.app_screen_saver_settings);
                return;
            } else {
                Bravazo bravazo = Bravazo.INSTANCE;
                // With no existing singleton, one is built from the first stored account. With no
                // accounts the screen closes, and a missing account file lands in the catch below,
                // which hides the layout.
                if (bravazo == null) {
                    List<Account> accounts = AccountFile.read(this, sharedPreferences, SDKHelper.openFileInput(this, AccountFile.FILENAME));
                    if (accounts.size() == 0) {
                        finish();
                        return;
                    }
                    bravazo = Bravazo.getInstance(this, accounts.get(0));
                }
                final Spinner galleries = (Spinner) findViewById(R.id.galleries);
                RadioButton allAlbums = (RadioButton) findViewById(R.id.allAlbums);
                // Each radio click writes the scope at once. The spinner is enabled only for the
                // single-album scope.
                allAlbums.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        m_scope = 0;
                        galleries.setEnabled(false);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt("dreamscope", m_scope);
                        SDKHelper.commit(editor);
                    }
                });
                RadioButton singleAlbum = (RadioButton) findViewById(R.id.singleAlbum);
                singleAlbum.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        m_scope = 1;
                        galleries.setEnabled(true);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt("dreamscope", m_scope);
                        SDKHelper.commit(editor);
                    }
                });
                // A stored value other than 0 or 1 leaves both buttons unchecked and the spinner's
                // enabled state as the layout set it.
                m_scope = sharedPreferences.getInt("dreamscope", 0);
                if (m_scope == 0) {
                    allAlbums.setChecked(true);
                    galleries.setEnabled(false);
                } else if (m_scope == 1) {
                    singleAlbum.setChecked(true);
                    galleries.setEnabled(true);
                }

                // With no root albums, a message replaces the controls instead of showing an empty
                // spinner.
                SnapAlbum[] roots = bravazo.getRootAlbums(this, 0, false, LocalTabHelper.TYPE_SERVICE);
                if (roots.length == 0) {
                    findViewById(R.id.layout).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.message)).setText(R.string.screensaver_starting_folder);
                    return;
                }

                // Albums for which SnapAlbumOperations.isOtherAlbum returns true are left out of
                // the spinner.
                List<SnapAlbum> roots2 = new ArrayList<>();
                for (SnapAlbum album : roots) {
                    if (!SnapAlbumOperations.isOtherAlbum(album))
                        roots2.add(album);
                }
                final SnapAlbum[] roots3 = new SnapAlbum[roots2.size()];
                roots2.toArray(roots3);
                galleries.setAdapter(new AlbumListAdapter(this, bravazo, roots3, false, true));

                // Finds the saved album's index by id. sel stays -1 when nothing is saved or the
                // id is no longer among the listed roots.
                String id = sharedPreferences.getString("dreamalbum", null);
                int sel = -1;
                if (id != null) {
                    for (int i = 0; i < roots3.length; i++) {
                        if (id.equals(roots3[i].get("id"))) {
                            sel = i;
                            break;
                        }
                    }
                }

                // Each selection stores that album's id as "dreamalbum", whatever the current
                // scope, so the album is ready when the single-album option is chosen.
                galleries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        SnapAlbum item = (SnapAlbum) galleries.getItemAtPosition(i);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("dreamalbum", (String) item.get("id"));
                        SDKHelper.commit(editor);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                if (sel != -1)
                    galleries.setSelection(sel, false);
                else {
                    // Falls back to the first listed album when the saved id was not found.
                    galleries.setSelection(0, false);
                }

                // On TV the three controls get the focused drawable as background for D-pad use.
                if (SDKHelper.isTV(this)) {
                    allAlbums.setBackgroundDrawable(getResources().getDrawable(R.drawable.focused));
                    singleAlbum.setBackgroundDrawable(getResources().getDrawable(R.drawable.focused));
                    galleries.setBackgroundDrawable(getResources().getDrawable(R.drawable.focused));
                }
            }

            // Reached only on the legacy path once the album list is filled.
            findViewById(R.id.message).setVisibility(View.GONE);
        } catch (Throwable e) {
            Bravazo.log("", e);
            findViewById(R.id.layout).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up/Home button closes the screen; other items go to the superclass.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
