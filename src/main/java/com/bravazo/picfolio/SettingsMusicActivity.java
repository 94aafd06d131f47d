/*
 * Stores the picked audio files as one string preference: the list is written to a Parcel,
 * marshalled to bytes and Base64-encoded, and loadMusicFiles reverses those steps. Tapping the
 * preference with the music key opens the file picker limited to audio. A successful result
 * replaces the stored list and refreshes the count shown as that preference's summary.
 * loadMusicFiles is static, so other code can read the list with just a Context.
 */
package com.bravazo.picfolio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Base64;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.jaiselrahman.filepicker.activity.FilePickerActivity;
import com.jaiselrahman.filepicker.config.Configurations;
import com.jaiselrahman.filepicker.model.MediaFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Slideshow music: the switches the slideshow reads ("slideshowMusic", "musicRandom",
 * "slideshowMusicPause") and the audio files it plays, picked with the file picker and kept in
 * the "musicFiles" preference.
 */
public class SettingsMusicActivity extends AppCompatPreferenceActivity
{
	/**
	 * Request code checked in onActivityResult.
	 */
	private static final int PICK_MUSIC = 731;
	/**
	 * Serves both as the key of the tappable preference and as the key of the stored string.
	 */
	private static final String MUSIC_FILES = "musicFiles";

	/**
	 * The saved music files; empty when none were picked.
	 */
	public static List<MediaFile> loadMusicFiles(Context context)
	{
		String saved = PreferenceManager.getDefaultSharedPreferences(context).getString(MUSIC_FILES, null);
		if (saved == null)
			return new ArrayList<MediaFile>();
		// Must use the same Base64 flags as saveMusicFiles.
		byte[] bytes = Base64.decode(saved, Base64.DEFAULT);
		Parcel parcel = Parcel.obtain();
		try {
			parcel.unmarshall(bytes, 0, bytes.length);
			// unmarshall leaves the position at the end; without the rewind, createTypedArrayList
			// would read nothing.
			parcel.setDataPosition(0);
			return parcel.createTypedArrayList(MediaFile.CREATOR);
		} finally {
			// The parcel goes back to the pool even if reading fails.
			parcel.recycle();
		}
	}

	private static void saveMusicFiles(Context context, List<MediaFile> files)
	{
		Parcel parcel = Parcel.obtain();
		try {
			// writeTypedList writes a count and then each item, the layout that
			// createTypedArrayList expects.
			parcel.writeTypedList(files);
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putString(MUSIC_FILES, Base64.encodeToString(parcel.marshall(), Base64.DEFAULT));
			SDKHelper.commit(editor);
		} finally {
			parcel.recycle();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setTitle(R.string.music_title);
		setSupportActionBar((Toolbar) findViewById(R.id.actionbar));
		enableBackButton();
		addPreferencesFromResource(R.xml.settings_music);
		showCount();
	}

	private void showCount()
	{
		// The stored file count fills the summary's format argument, such as 3 for three files.
		findPreference(MUSIC_FILES).setSummary(getString(R.string.music_files_summary, loadMusicFiles(this).size()));
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference)
	{
		if (MUSIC_FILES.equals(preference.getKey())) {
			Intent intent = new Intent(this, FilePickerActivity.class);
			intent.putExtra(FilePickerActivity.CONFIGS, new Configurations.Builder()
					.setCheckPermission(true)
					.setShowImages(false)
					.setShowVideos(false)
					.setShowAudios(true)
					.build());
			startActivityForResult(intent, PICK_MUSIC);
			return true;
		}
		// Any other key falls through to the platform handling.
		return super.onPreferenceTreeClick(screen, preference);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == PICK_MUSIC && resultCode == RESULT_OK && data != null) {
			// A null list leaves the stored files unchanged; an empty list replaces them with
			// none.
			ArrayList<MediaFile> files = data.getParcelableArrayListExtra(FilePickerActivity.MEDIA_FILES);
			if (files != null) {
				saveMusicFiles(this, files);
				showCount();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
