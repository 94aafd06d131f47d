/*
 * Shows SyncService's upload queue in a fragment bound to the service. Binding happens in
 * onCreateView and unbinding in onDestroyView. The connection hands back a SyncServiceBinder, and
 * this fragment registers itself as its listener. uploadsChanged comes from the service and is
 * moved to the UI thread, where refresh rebuilds the list adapter from the service's current data.
 */
package com.bravazo.picfolio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.bravazo.picfolio.adapters.UploadingListAdapter;
import com.bravazo.picfolio.data.UploadData;
import com.bravazo.picfolio.databinding.UploadingBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * The uploads tab of UploaderActivity: SyncService's upload queue with each item's progress and
 * status. Cancel stops all uploads, Clear drops finished and failed items, Retry queues the
 * failed ones again.
 */
public class UploadingActivity extends Fragment implements UploadServiceListener
{
	private UploadingBinding m_binding = null;
	/**
	 * Null until the connection arrives and after a disconnect, so every button and public method
	 * checks it first.
	 */
	private SyncServiceBinder m_service = null;

	private final ServiceConnection m_connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			m_service = (SyncServiceBinder) service;
			// The first refresh shows the queue as it is at bind time, since no change event may
			// follow.
			m_service.setUploadServiceListener(UploadingActivity.this);
			refresh();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			m_service = null;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		m_binding = UploadingBinding.inflate(inflater, container, false);
		m_binding.cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_service != null)
					m_service.cancel();
			}
		});
		m_binding.clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_service == null)
					return;
				for (UploadData data : m_service.getUploadData()) {
					if (data.m_status == UploadData.STATE_COMPLETE || data.m_status == UploadData.STATE_FAILED)
						m_service.cancel(data);
				}
			}
		});
		m_binding.retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_service == null)
					return;
				ArrayList<UploadData> failed = new ArrayList<UploadData>();
				for (UploadData data : m_service.getUploadData()) {
					if (data.m_status == UploadData.STATE_FAILED) {
						// Resetting status, error and progress makes the failed items start over
						// when they are passed to the service again.
						data.m_status = UploadData.STATE_NEW;
						data.m_error = null;
						data.m_progress = 0;
						failed.add(data);
					}
				}
				if (failed.size() > 0) {
					Intent intent = new Intent(getActivity(), SyncService.class);
					intent.putExtra("UploadData", failed);
					getActivity().startService(intent);
				}
			}
		});
		// An empty list until the service connects and refresh replaces the adapter.
		m_binding.list.setAdapter(new UploadingListAdapter(this, new ArrayList<UploadData>()));
		m_binding.nophotos.setVisibility(View.VISIBLE);
		// BIND_AUTO_CREATE creates the service if it is not running; it is paired with
		// unbindService in onDestroyView.
		getActivity().bindService(new Intent(getActivity(), SyncService.class), m_connection, Context.BIND_AUTO_CREATE);
		return m_binding.getRoot();
	}

	@Override
	public void onDestroyView()
	{
		if (m_service != null)
			m_service.clear();
		m_service = null;
		getActivity().unbindService(m_connection);
		m_binding = null;
		super.onDestroyView();
	}

	private void refresh()
	{
		// A posted refresh can run after onDestroyView has cleared the binding.
		if (m_binding == null || m_service == null)
			return;
		List<UploadData> uploads = m_service.getUploadData();
		ListView list = m_binding.list;
		int first = list.getFirstVisiblePosition();
		View top = list.getChildAt(0);
		// Keeps the scroll position across the adapter swap, e.g. first visible row 5 with its top
		// at -20 and padding 0 is restored to row 5 at offset -20.
		int offset = top != null ? top.getTop() - list.getPaddingTop() : 0;
		list.setAdapter(new UploadingListAdapter(this, uploads));
		list.setSelectionFromTop(first, offset);
		m_binding.nophotos.setVisibility(uploads.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void uploadsChanged()
	{
		// Service callbacks may arrive off the UI thread or after the fragment has detached, when
		// getActivity is null.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			});
		}
	}

	public ListView getListView()
	{
		// Null once the view has been destroyed.
		return m_binding != null ? m_binding.list : null;
	}

	public void cancel(UploadData data)
	{
		if (m_service != null)
			m_service.cancel(data);
	}

	public void setStatusListener(UploadData data, UploadListener listener)
	{
		if (m_service != null)
			m_service.setListener(data, listener);
	}
}
