/*
 * Collects picked photos and videos into a prepare list, lets the user check, edit or remove them,
 * and hands the whole list to SyncService on Upload. The same container shows either the inflated
 * prepare layout or the UploadingActivity fragment. The two are swapped by showPreparing and
 * showUploading. Every list or check change must be followed by changed(), which redraws the rows
 * and, through the adapter override, the buttons. Results come back through onActivityResult:
 * picks add items, edits replace them.
 */
package com.bravazo.picfolio;

import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.bravazo.picfolio.adapters.UploadPreparingListAdapter;
import com.bravazo.picfolio.data.UploadData;
import com.bravazo.picfolio.databinding.Upload2Binding;
import com.bravazo.picfolio.databinding.UploadprepareBinding;
import com.bravazo.picfolio.operations.Bravazo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Manual upload. The prepare tab lists the photos picked for upload (caption and target album
 * are edited in UploadDataActivity); Upload hands them to SyncService and shows the uploads tab
 * (UploadingActivity). Extras: "pickPhotos" opens the picker at once, "TAB" 1 opens the uploads
 * tab. The target album defaults to the "UploadGallery" + current user preference.
 */
public class UploaderActivity extends SnapCompatLockActivity
{
	/**
	 * Request codes that tell the picker result from the editor result in onActivityResult.
	 */
	private static final int EDIT_REQUEST = 301;
	private static final int PICK_REQUEST = 302;
	/**
	 * The fragment manager restores this tagged fragment after recreation, so the tag is looked up
	 * before adding to avoid a second copy.
	 */
	private static final String UPLOADING_TAG = "uploading";

	private Upload2Binding m_binding = null;
	private UploadprepareBinding m_prepare = null;
	/**
	 * Shared by reference with the prepare adapter and saved across recreation; only this list is
	 * restored.
	 */
	private ArrayList<UploadData> m_uploads = new ArrayList<UploadData>();
	/**
	 * Checked items, a subset of m_uploads that the adapter also adds to and removes from; it is
	 * not saved, so checks start empty after recreation.
	 */
	private final Set<UploadData> m_checked = new HashSet<UploadData>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_binding = Upload2Binding.inflate(getLayoutInflater());
		setContentView(m_binding.getRoot());
		SDKHelper.homeUp(this);
		setTitle(R.string.menu_uploads);
		m_binding.progressLayout.setVisibility(View.GONE);

		// The unchecked cast holds because onSaveInstanceState stores an ArrayList under this key.
		if (savedInstanceState != null && savedInstanceState.getSerializable("UploadData") != null)
			m_uploads = (ArrayList<UploadData>) savedInstanceState.getSerializable("UploadData");

		m_binding.uploadbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickPhotos();
			}
		});

		// The uploads tab wins when asked for by the TAB extra, or when its fragment survived a
		// rotation.
		if (getIntent().getIntExtra("TAB", 0) == 1 || getSupportFragmentManager().findFragmentByTag(UPLOADING_TAG) != null)
			showUploading();
		else
			showPreparing();
		// Opening the picker only when there is no saved state keeps a rotation from opening it
		// again.
		if (savedInstanceState == null && getIntent().getBooleanExtra("pickPhotos", false))
			pickPhotos();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable("UploadData", m_uploads);
	}

	private void showUploading()
	{
		// Clearing m_prepare makes changed() a no-op and lets showPreparing inflate afresh later.
		m_prepare = null;
		m_binding.fragmentContainer.removeAllViews();
		if (getSupportFragmentManager().findFragmentByTag(UPLOADING_TAG) == null)
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new UploadingActivity(), UPLOADING_TAG).commit();
	}

	private void showPreparing()
	{
		Fragment uploading = getSupportFragmentManager().findFragmentByTag(UPLOADING_TAG);
		// The removal is committed now, not queued, so the fragment's view is gone before the
		// prepare layout is inflated into the same container.
		if (uploading != null)
			getSupportFragmentManager().beginTransaction().remove(uploading).commitNowAllowingStateLoss();
		// Already showing: rebinding would only reset the listeners.
		if (m_prepare != null)
			return;
		m_binding.fragmentContainer.removeAllViews();
		m_prepare = UploadprepareBinding.inflate(getLayoutInflater(), m_binding.fragmentContainer, true);
		// Overriding notifyDataSetChanged means every redraw, including one from a row's check
		// box, also refreshes the buttons.
		m_prepare.list.setAdapter(new UploadPreparingListAdapter(this, m_uploads, m_checked) {
			@Override
			public void notifyDataSetChanged() {
				super.notifyDataSetChanged();
				updateButtons();
			}
		});
		m_prepare.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A one-item list, so a row tap and the bulk buttons all go through edit.
				ArrayList<UploadData> one = new ArrayList<UploadData>();
				one.add(m_uploads.get(position));
				edit(one);
			}
		});
		m_prepare.upload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upload();
			}
		});
		m_prepare.cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		m_prepare.editStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				edit(m_uploads);
			}
		});
		m_prepare.removeStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_uploads.clear();
				m_checked.clear();
				changed();
			}
		});
		m_prepare.editmultiple.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copied into a list for the intent; its order follows HashSet iteration, not the
				// screen order.
				edit(new ArrayList<UploadData>(m_checked));
			}
		});
		m_prepare.remove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Matches by equals, so every checked item is removed from the list.
				m_uploads.removeAll(m_checked);
				m_checked.clear();
				changed();
			}
		});
		m_prepare.selectall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_checked.addAll(m_uploads);
				changed();
			}
		});
		m_prepare.deselectall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_checked.clear();
				changed();
			}
		});
		updateButtons();
	}

	private void changed()
	{
		// After showUploading the prepare views are gone, so list changes are only kept in
		// m_uploads.
		if (m_prepare != null)
			((UploadPreparingListAdapter) m_prepare.list.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * The single-item buttons show while nothing is checked, the multiple-item ones otherwise.
	 */
	private void updateButtons()
	{
		// Needs m_prepare to be set; it is only reached from showPreparing and the adapter of a
		// live prepare layout.
		boolean empty = m_uploads.isEmpty();
		m_prepare.nophotos.setVisibility(empty ? View.VISIBLE : View.GONE);
		m_prepare.selectlayout.setVisibility(empty ? View.GONE : View.VISIBLE);
		m_prepare.multiplelayout.setVisibility(m_checked.isEmpty() ? View.GONE : View.VISIBLE);
		m_prepare.singlelayout.setVisibility(m_checked.isEmpty() ? View.VISIBLE : View.GONE);
		m_prepare.upload.setEnabled(!empty);
	}

	private void pickPhotos()
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// The wildcard type with EXTRA_MIME_TYPES narrows the picker to images and videos;
		// CATEGORY_OPENABLE asks for URIs that can be opened and queried, as add() does.
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(intent, PICK_REQUEST);
	}

	private void edit(List<UploadData> items)
	{
		// Guards Edit all on an empty list and Edit with nothing checked.
		if (items.isEmpty())
			return;
		Intent intent = new Intent(this, UploadDataActivity.class);
		intent.putExtra("UploadData", new ArrayList<UploadData>(items));
		if (Bravazo.INSTANCE != null)
			intent.putExtra("account", Bravazo.INSTANCE.getAccount());
		startActivityForResult(intent, EDIT_REQUEST);
	}

	private void upload()
	{
		if (m_uploads.isEmpty())
			return;
		Intent intent = new Intent(this, SyncService.class);
		// A copy, because m_uploads is cleared two lines later.
		intent.putExtra("UploadData", new ArrayList<UploadData>(m_uploads));
		startService(intent);
		// Tells the caller that uploads were started even if the user leaves from the uploads tab.
		setResult(RESULT_OK);
		m_uploads.clear();
		m_checked.clear();
		showUploading();
	}

	private void add(Uri uri)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String user = prefs.getString("currentUser", null);
		UploadData data = new UploadData();
		data.m_url = uri.toString();
		// The album preference key ends in the current user, e.g. "UploadGalleryu1" for user "u1",
		// or is just "UploadGallery" when no user is set.
		data.m_album = prefs.getString("UploadGallery" + (user == null ? "" : user), "pixFolio Uploads");
		// Only the default album gets a visible title here; any other album shows an empty title
		// until edited.
		data.m_albumTitle = "pixFolio Uploads".equals(data.m_album) ? data.m_album : "";
		Cursor cursor = null;
		try {
			// Size comes from OpenableColumns.SIZE; when the provider gives no row or throws, the
			// item is still added with its size left unset.
			cursor = getContentResolver().query(uri, new String[] {OpenableColumns.SIZE}, null, null, null);
			if (cursor != null && cursor.moveToFirst())
				data.m_size = cursor.getLong(0);
		} catch (Throwable t) {
			Bravazo.log("", t);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		// Relies on UploadData's equals, so picking a photo that is already listed does not add a
		// second entry.
		if (!m_uploads.contains(data))
			m_uploads.add(data);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker or editor leaves the list untouched.
		if (resultCode != RESULT_OK || data == null)
			return;
		if (requestCode == PICK_REQUEST) {
			// Multi-select results arrive as ClipData and a single pick as getData, so both are
			// read.
			ClipData clip = data.getClipData();
			if (clip != null) {
				for (int i = 0; i < clip.getItemCount(); i++)
					add(clip.getItemAt(i).getUri());
			} else if (data.getData() != null) {
				add(data.getData());
			}
			// The upload button lives on the outer layout and is reachable from the uploads tab,
			// so the prepare tab is brought back before the new items are shown.
			showPreparing();
			changed();
		} else if (requestCode == EDIT_REQUEST) {
			// Edited copies replace the originals found by equals; items removed from the list
			// meanwhile are dropped.
			ArrayList<UploadData> edited = (ArrayList<UploadData>) data.getSerializableExtra("UploadData");
			for (UploadData item : edited) {
				int index = m_uploads.indexOf(item);
				if (index >= 0)
					m_uploads.set(index, item);
			}
			// Checks are cleared because the checked set may still hold the replaced objects.
			m_checked.clear();
			changed();
		}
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
