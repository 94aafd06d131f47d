/*
 * Lists contacts with a star toggle and keeps the starred set in a position-keyed map that is
 * saved as a comma-separated id list under the "syncContacts" preference. The constructor loads
 * the saved set, moves starred contacts to the front and renumbers the set, so positions stay
 * consistent with the reordered array. Each star tap calls toggleSelection, which saves at once,
 * and setAlbums carries the set over to a new array by id. An empty list is replaced by one
 * placeholder entry marked "only" that getView renders as a message. Row icons load
 * asynchronously, with the task tied to each row cancelled on reuse.
 */
package com.bravazo.picfolio.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.tasks.GetBuddyIconAsyncTask;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class ContactListAdapter extends BaseAdapter {
	private Activity		m_parent = null;
	private Bravazo 		m_bravazo = null;
	private SnapAlbum[]	m_contacts = null;
	/**
	 * Keys are positions in m_contacts of starred contacts; every value put is null, so the map
	 * acts as a set and must be remapped whenever m_contacts is reordered or replaced.
	 */
	private HashMap<Integer, Integer> m_selections = new HashMap<Integer, Integer>();
	private HashMap<Integer,SoftReference<ICancelTask>> m_viewTaskMap = new HashMap<Integer,SoftReference<ICancelTask>>();
	
	// Constructor
	public ContactListAdapter(Activity parent, Bravazo picasa, SnapAlbum[] contacts) {
		m_parent = parent;
		m_bravazo = picasa;
		m_contacts = contacts;
		// Saved ids are matched against the incoming order, so loading has to happen before the
		// reorder below.
		loadSelections();
		List<SnapAlbum> mustHaves = new ArrayList<SnapAlbum>();
		List<SnapAlbum> nada = new ArrayList<SnapAlbum>();
		// Split the contacts into selected and unselected ones
		for (int i = 0; i < contacts.length; i++) {
			// Example: contacts [A, B, C] with B and C saved give mustHaves [B, C] and nada [A].
			if (m_selections.containsKey(i))
				mustHaves.add(contacts[i]);
			else
				nada.add(contacts[i]);
		}
		// Clear off the old indexes and construct a new HashMap
		m_selections.clear();
		// Starred contacts now fill positions 0 to n-1; the example gives keys 0 and 1 and final
		// order [B, C, A].
		for (int i = 0; i < mustHaves.size(); i++)
			m_selections.put(i, null);
		// Append the unselected contacts after the selected ones
		mustHaves.addAll(nada);
		m_contacts = mustHaves.toArray(m_contacts);
		// The placeholder keeps getCount at 1 so the list can show the no-contacts message.
		if (m_contacts.length == 0) {
			m_contacts = new SnapAlbum[1];
			m_contacts[0] = new SnapAlbum();
			m_contacts[0].put("only", true);
		}
	}

	public void setAlbums(SnapAlbum[] albums) {
		// Starred contacts are carried over by id, since positions differ in the new array.
		List<Object> selectedIds = new ArrayList<Object>();
		for (Integer index : m_selections.keySet())
			if (index != null)
				selectedIds.add(m_contacts[index].get("id"));
		m_contacts = albums;
		m_selections.clear();
		// Starred ids absent from the new array are dropped; nothing is saved here.
		for (int i = 0; i < albums.length; i++)
			if (selectedIds.contains(albums[i].get("id")))
				m_selections.put(i, null);
	}

	public int getCount() {
        return m_contacts.length;
    }

	public Object getItem(int position) {
        return m_contacts[position];
    }

    @Override
    public long getItemId(int position) {
    	return m_contacts[position].hashCode();
    }

	public View getView(final int position, View convertView, ViewGroup parent) 
    {
    	if (convertView != null) {
	    	// A recycled row's earlier icon load is cancelled and unregistered before the row is
	    	// rebound.
	    	SoftReference<ICancelTask> oldRef = m_viewTaskMap.remove(convertView.hashCode());
	    	if (oldRef != null) {
	    		ICancelTask oldTask = oldRef.get();
	    		if (oldTask != null)
	    			oldTask.cancel(false);
	    	}
    	}
    	final SnapAlbum contact = (SnapAlbum)m_contacts[position];
		if (convertView == null) {
	        LayoutInflater inflater = (LayoutInflater) m_parent.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	        convertView = inflater.inflate(R.layout.contact, null);
		}
		convertView.setId(position);
		
		ImageView imgV = (ImageView)convertView.findViewById(R.id.selectionimage);
		if (m_selections.containsKey(position))
			imgV.setImageResource(R.drawable.star_on);
		else
			imgV.setImageResource(R.drawable.star_off);
		// The listener captures this row's position; after toggling, the star is redrawn from the
		// map rather than flipped.
		imgV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSelection(position);
				ImageView iv = (ImageView)v;
				if (m_selections.containsKey(position))
					iv.setImageResource(R.drawable.star_on);
				else
					iv.setImageResource(R.drawable.star_off);
			}});
		
		ImageView contactImgV = (ImageView)convertView.findViewById(R.id.contactimage);
		WindowManager wm = (WindowManager) m_parent.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		contactImgV.setImageBitmap(null);

		// The placeholder is recognised by its "only" key while it is the single entry; the star
		// and icon are hidden for it.
		if (getCount() == 1 && contact.get("only") != null) {
			TextView tv = (TextView)convertView.findViewById(R.id.contactname);
			tv.setText("You currently do not have any contacts. Use the Follow button on Picasa to add a contact.");
			tv =(TextView)convertView.findViewById(R.id.contactsubtext);
			tv.setVisibility(View.GONE);
			convertView.findViewById(R.id.selectionimage).setVisibility(View.GONE);
			convertView.findViewById(R.id.contactimage).setVisibility(View.GONE);
		}
		else {
			String contactId = (String)contact.get("id");
			String name = (String)contact.get("name");
			TextView tmpTV = (TextView)convertView.findViewById(R.id.contactname);
			tmpTV.setTextColor(Color.WHITE);
			tmpTV.setText(name);
			TextView tv =(TextView)convertView.findViewById(R.id.contactsubtext);
			tv.setTextColor(Color.WHITE);
			tv.setTextSize(12);
			tv.setVisibility(View.GONE);
		}
		
		ICancelTask task = new GetBuddyIconAsyncTask(m_parent, m_bravazo, contactImgV, (String)contact.get("thumbnail"), true);
    	// put returns any task still registered for this view, which is cancelled so only the
    	// newest load remains.
    	SoftReference<ICancelTask> oldRef = m_viewTaskMap.put(convertView.hashCode(), new SoftReference<ICancelTask>(task));
    	if (oldRef != null) {
    		ICancelTask oldTask = oldRef.get();
    		if (oldTask != null)
    			oldTask.cancel(false);
    	}
    	task.execute();

		return convertView;
	}
	
	/**
	 * Persisting is optional here, so callers can star everything in memory without overwriting
	 * the saved list.
	 */
	public void selectAll(boolean doPersist) {
		for (int i = 0; i < m_contacts.length; i++)
			m_selections.put(i, null);
		if (doPersist) {
			saveSelections();
		}
	}
	
	public void deselectAll() {
		m_selections.clear();
		saveSelections();
	}
	
	/**
	 * Every toggle rewrites the whole saved list immediately.
	 */
	public void toggleSelection(int index) {
		if (m_selections.containsKey(index))
			m_selections.remove(index);
		else
			m_selections.put(index, null);
		saveSelections();
	}
	
	public void loadSelections() {
		load(m_parent, m_selections, m_contacts);
	}
	
	/**
	 * Static, taking any context and array, so the saved list can be mapped onto an arbitrary
	 * contact array.
	 */
	public static void load(Context parent, HashMap<Integer, Integer> selections, SnapAlbum[] contacts) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parent);
        String contactIds = prefs.getString("syncContacts", "");
        if (contactIds != null && contactIds.length() > 0) {
	        HashMap<String, Integer> ids = new HashMap<String, Integer>();
	        // Maps each id to its position; with duplicate ids the later position wins.
	        int i = 0;
	        for (SnapAlbum contact : contacts)
	        	ids.put((String)contact.get("id"), i++);
	        
	        if (contactIds.indexOf(',') == -1) 
	        	selections.put(ids.get(contactIds), null);
	        else {
	        	StringTokenizer tokens = new StringTokenizer(contactIds, ",");
		        while (tokens.hasMoreTokens()) {
		        	// Only ids present in the current array become selections.
		        	Integer index = ids.get(tokens.nextToken());	// the contact might not exist anymore in the new query
		        	if (index != null)
		        		selections.put(index, null);
		        }
	        }
        }
	}
	
	public void saveSelections() {
		// Ids are joined in position order; selections {0, 2} over ids x, y, z give "x,z", and no
		// selections give an empty string.
		String tmp = "";
		for (int i = 0; i < m_contacts.length; i++) {
			if (m_selections.containsKey(i)) {
				String id = (String)m_contacts[i].get("id");
				if (tmp.length() == 0)
					tmp = String.valueOf(id);
				else
					tmp += "," + id;
			}
		}
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
        Editor prefsEditor = prefs.edit();
        prefsEditor.putString("syncContacts", tmp);
        SDKHelper.commit(prefsEditor);
	}
}
