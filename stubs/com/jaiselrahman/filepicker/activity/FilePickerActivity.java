// Stands in for jaiselrahman FilePicker's FilePickerActivity (not served).
package com.jaiselrahman.filepicker.activity;

import android.Manifest;
import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jaiselrahman.filepicker.config.Configurations;
import com.jaiselrahman.filepicker.model.MediaFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the MediaStore files of the kinds that the Configurations extra CONFIGS asks for, to pick
 * several of; "Done" returns them as the parcelable list extra MEDIA_FILES.
 */
public class FilePickerActivity extends ListActivity {
	public static final String MEDIA_FILES = "MEDIA_FILES";
	public static final String CONFIGS = "CONFIGS";

	private final ArrayList<MediaFile> mFiles = new ArrayList<>();
	private Configurations mConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Configurations c = getIntent().getParcelableExtra(CONFIGS);
		mConfig = c != null ? c : new Configurations.Builder().build();
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		ArrayList<String> missing = new ArrayList<>();
		if (mConfig.isCheckPermission() && Build.VERSION.SDK_INT >= 23)
			for (String p : permissions())
				if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
					missing.add(p);
		if (missing.isEmpty())
			load();
		else
			requestPermissions(missing.toArray(new String[0]), 1);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		for (int r : grantResults)
			if (r != PackageManager.PERMISSION_GRANTED) {
				finish();
				return;
			}
		load();
	}

	private List<String> permissions() {
		ArrayList<String> p = new ArrayList<>();
		if (Build.VERSION.SDK_INT < 33)
			p.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		else {
			if (mConfig.isShowImages()) p.add(Manifest.permission.READ_MEDIA_IMAGES);
			if (mConfig.isShowVideos()) p.add(Manifest.permission.READ_MEDIA_VIDEO);
			if (mConfig.isShowAudios()) p.add(Manifest.permission.READ_MEDIA_AUDIO);
		}
		return p;
	}

	/** Lists the files of the kinds the configuration asks for. */
	private void load() {
		ArrayList<String> names = new ArrayList<>();
		ArrayList<Uri> collections = new ArrayList<>();
		if (mConfig.isShowImages()) collections.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		if (mConfig.isShowVideos()) collections.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		if (mConfig.isShowAudios()) collections.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		for (Uri collection : collections) {
			try (Cursor c = getContentResolver().query(collection,
					new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME},
					null, null, MediaStore.MediaColumns.DISPLAY_NAME)) {
				while (c != null && c.moveToNext()) {
					mFiles.add(new MediaFile(ContentUris.withAppendedId(collection, c.getLong(0)), c.getString(1)));
					names.add(c.getString(1));
				}
			}
		}
		// Only display names appear, in a plain multiple-choice list, whereas the library shows a
		// grid of thumbnails.
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, android.R.string.ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != 1)
			return super.onOptionsItemSelected(item);
		ArrayList<MediaFile> picked = new ArrayList<>();
		SparseBooleanArray checked = getListView().getCheckedItemPositions();
		// Any number of rows may be checked and returned, whereas the library can cap the
		// selection through its configuration.
		for (int i = 0; i < mFiles.size(); i++)
			if (checked.get(i))
				picked.add(mFiles.get(i));
		setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(MEDIA_FILES, picked));
		finish();
		return true;
	}
}
