/*
 * Groups albums into one list row per category (or per subcategory) and tracks which rows the user
 * has ticked. The constructor or setAlbums fills a category-id map and a sorted category list;
 * positions in that sorted list are the row positions used by getView, getAlbums and the selection
 * map. Selection is kept in memory as the set of selected positions. It is stored in
 * SharedPreferences per user as a comma-joined list of deselected category ids, so
 * loadDeselections has to run after the list is built for positions to line up.
 */
package com.bravazo.picfolio.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapCategory;
import com.bravazo.picfolio.operations.Bravazo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class CategoriesListAdapter extends BaseAdapter
{
	private Activity	m_parent	= null;
	/**
	 * Category id to the albums in that category, in the order they arrived.
	 */
	HashMap<String, List<SnapAlbum>>	m_map = new HashMap<String, List<SnapAlbum>>();
	/**
	 * One entry per distinct category id, sorted; its index is the row position.
	 */
	List<SnapCategory> m_alphaList = null;
	private boolean m_select = false;
	private Bravazo m_bravazo = null;
	/**
	 * Only the keys matter (the values are always null): a key present means that row is selected.
	 */
	private HashMap<Integer,Integer> m_selections = new HashMap<Integer,Integer>();
	private boolean m_subcategories = false;
	
	public CategoriesListAdapter(Activity parent, Bravazo bravazo, SnapAlbum[] albums)
	{
		this(parent, bravazo, albums, false, false);
	}
	public CategoriesListAdapter(Activity parent, Bravazo bravazo, SnapAlbum[] albums, boolean select, boolean subcategories)
	{
		m_parent = parent;
		m_alphaList = new ArrayList<SnapCategory>();
		m_bravazo = bravazo;
		m_subcategories = subcategories;
		
		// The first album seen for an id adds the category to m_alphaList, so duplicate categories
		// collapse into one row. In subcategory mode, albums with no subcategory are left out
		// here.
		for (int i = 0; i < albums.length; i++) {
			SnapCategory category = null;
			if (m_subcategories)
				category = (SnapCategory)albums[i].get("SubCategory");
			else
				category = (SnapCategory)albums[i].get("Category");
			if (category != null) {
				List<SnapAlbum> list = m_map.get(category.getId());
				if (list == null) {
					m_alphaList.add(category);
					list = new ArrayList<SnapAlbum>();
				}
				list.add(albums[i]);
				m_map.put(category.getId(), list);
			}
		}
		Collections.sort(m_alphaList);
		m_select = select;
		// In selection mode every row starts selected.
		if (m_select)
			for (int i = 0; i < m_alphaList.size(); i++)
				m_selections.put(i, null);
	}
	/**
	 * Rebuilds the grouping; unlike the constructor, in subcategory mode albums with no
	 * subcategory go under a shared placeholder category instead of being dropped. m_selections is
	 * not reset, so positions keep their old selection state.
	 */
	public void setAlbums(SnapAlbum[] albums)
	{
		m_map = new HashMap<String, List<SnapAlbum>>();
		m_alphaList = new ArrayList<SnapCategory>();

		for (int i = 0; i < albums.length; i++) {
			SnapCategory category = null;
			if (m_subcategories) {
				category = (SnapCategory)albums[i].get("SubCategory");
				if (category == null)
					category = new SnapCategory("991", "Albums without subcategory");
			}
			else
				category = (SnapCategory)albums[i].get("Category");
			if (category != null) {
				List<SnapAlbum> list = m_map.get(category.getId());
				if (list == null) {
					m_alphaList.add(category);
					list = new ArrayList<SnapAlbum>();
				}
				list.add(albums[i]);
				m_map.put(category.getId(), list);
			}
		}
		Collections.sort(m_alphaList);
	}
	
	@Override
	public int getCount()
	{
		return m_alphaList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return m_alphaList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is the category's hash code, not the position.
		return m_alphaList.get(position).hashCode();
	}
	public SnapAlbum[] getAlbums(int position)
	{
		SnapCategory category = (SnapCategory)m_alphaList.get(position);
		List<SnapAlbum> list = m_map.get(category.getId());
		SnapAlbum[] result = new SnapAlbum[list.size()];
		list.toArray(result);
		return result;
	}	
	/**
	 * Returns null in subcategory mode or when no album in the row has a subcategory. Otherwise
	 * albums without one are tagged in place with a shared placeholder subcategory, so a later
	 * subcategory grouping keeps them together.
	 */
	public SnapAlbum[] getSubCategoryAlbums(int position)
	{
		if (m_subcategories)
			return null;
		
		SnapCategory category = (SnapCategory)m_alphaList.get(position);
		List<SnapAlbum> list = m_map.get(category.getId());
		
		boolean hasSubcategories = false;
		Iterator<SnapAlbum> it = list.iterator();
		while (it.hasNext()) {
			SnapAlbum album = it.next();
			SnapCategory subCategory = (SnapCategory)album.get("SubCategory");
			if (subCategory != null) {
				hasSubcategories = true;
				break;
			}
		}
		if (hasSubcategories) {
			SnapCategory otherCategory = new SnapCategory("991", "Albums without subcategory");
			
			it = list.iterator();
			while (it.hasNext()) {
				SnapAlbum album = it.next();
				SnapCategory subCategory = (SnapCategory)album.get("SubCategory");
				if (subCategory == null) {
					album.put("SubCategory",  otherCategory);
				}
			}
		}
		else
			return null;
		
		SnapAlbum[] result = new SnapAlbum[list.size()];
		list.toArray(result);
		return result;
	}
	/**
	 * In subcategory mode, reads the parent "Category" from the first album of whichever list the
	 * HashMap iterator yields first; otherwise null.
	 */
	public SnapCategory getCategory()
	{
		if (m_subcategories && m_map.size() > 0) {
			List<SnapAlbum> list = m_map.values().iterator().next();
			if (list != null && list.size() > 0)
				return (SnapCategory)list.get(0).get("Category");
		}
		return null;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		SnapCategory category = (SnapCategory)m_alphaList.get(position);
		List<SnapAlbum> list = m_map.get(category.getId());

		View row = convertView;
		// Reuses a recycled row when given one; the row id is set to the position either way.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.album, null);
		}
		row.setId(position);
		CheckBox check = (CheckBox)row.findViewById(R.id.check);
		if (!m_select)
			check.setVisibility(View.GONE);
		else {
			// The checkbox only reflects state; clicks go to the row, which is expected to call
			// toggleSelection.
			check.setChecked(m_selections.containsKey(position));
			check.setClickable(false);
			check.setFocusable(false);
		}
		int count = list.size();

		ImageView iv = (ImageView) row.findViewById(R.id.albumimage);
		iv.setImageResource(R.drawable.ic_menu_gallery);

		// The thumbnail is a random image from the first album in the group; the gallery icon
		// stays if there is no file, decoding fails, or memory runs out.
		String albumid = (String) list.get(0).get("id");
		String thumbnail = m_bravazo.getRandomThumbnailFilename(m_parent, list.get(0));
		if (thumbnail != null) {
			try {
				Bitmap b = BitmapFactory.decodeFile(thumbnail);
				if (b != null) {
					iv.setImageBitmap(b);
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}

		TextView tv = (TextView) row.findViewById(R.id.albumtext);
		tv.setTextColor(0xffffffff);
		String displayname = category.getName();
		tv.setText(displayname);

		tv = (TextView) row.findViewById(R.id.albumsubtext);
		tv.setTextColor(0xffffffff);
		tv.setTextSize(12);
		// One album gives the fixed "1 gallery"; otherwise the resource's "#" is replaced, e.g. 3
		// albums gives the string with "3" in place of "#".
		if (count == 1)
			tv.setText(count + " gallery");
		else
			tv.setText(m_parent.getResources().getString(R.string.galleriescount).replace("#", (count + "")));

		tv = (TextView) row.findViewById(R.id.albumsubtext2);
		tv.setTextColor(0xffffffff);
		tv.setTextSize(12);
		// Sums mediaItemsCount over all albums in the group, e.g. albums with 4 and 6 items show
		// 10 photos.
		int totalcount = 0;
		Iterator<SnapAlbum> it = list.iterator();
		while (it.hasNext()) {
			SnapAlbum album = (SnapAlbum) it.next();
			int photoount = (Integer) album.get("mediaItemsCount");
			totalcount += photoount;
		}
		if (totalcount == 1)
			tv.setText(R.string.photocount);
		else
			tv.setText(m_parent.getResources().getString(R.string.photoscount).replace("#", (totalcount + "")));

		return row;
	}
	/**
	 * Marks every row selected; with apply true the now-empty deselection list is also saved.
	 */
	public void selectAll(boolean apply)
	{
		for (int i = 0; i < m_alphaList.size(); i++)
			m_selections.put(i, null);
		
		if (apply) {
			saveDeselections();
		}
	}
	public void deselectAll()
	{
		m_selections.clear();
		saveDeselections();
	}
	public void toggleSelection(int pos)
	{
		if (m_selections.containsKey(pos))
			m_selections.remove(pos);
		else
			m_selections.put(pos, null);
		saveDeselections();
	}
	/**
	 * Selecting all first means any category not named in storage, such as a new one, shows as
	 * selected.
	 */
	public void loadDeselections()
	{
		selectAll(false);
		load(m_parent, m_selections, m_alphaList);
	}
	/**
	 * Turns stored deselected ids back into positions by indexing alphaList, e.g. list [id "5", id
	 * "9"] with stored "9,12" removes position 1 and ignores "12" as it has no row.
	 */
	public static void load(Context context, HashMap<Integer,Integer> selections, List<SnapCategory> alphaList)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String currentUser = prefs.getString("currentUser", null);
		// The preference key is suffixed with the current user, so each user keeps separate
		// choices.
		String deselections = prefs.getString("syncCategories" + (currentUser == null ? "" : currentUser), "");
		if (deselections != null && deselections.length() > 0) {
			HashMap<String, Integer> hash = new HashMap<String, Integer>();
			int j = 0;
			Iterator<SnapCategory> it = alphaList.iterator();
			while (it.hasNext()) {
				SnapCategory cat = (SnapCategory)it.next();
				hash.put(cat.getId(), j);
				j++;
			}
			if (deselections.indexOf(',') == -1) {
				Integer index = hash.get(deselections);
				selections.remove(index);
			}
			else {
				StringTokenizer st = new StringTokenizer(deselections, ",");
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					Integer index = hash.get(token);
					if (index != null)
						selections.remove(index);
				}
			}
		}
	}
	/**
	 * Writes the ids of unselected rows in list order, e.g. rows with ids "5","9","12" where only
	 * "9" is unticked store "9"; all selected stores an empty string.
	 */
	public void saveDeselections()
	{
		String deselections = "";
		for (int i = 0; i < m_alphaList.size(); i++) {
			if (!m_selections.containsKey(i)) {
				String id = m_alphaList.get(i).getId();
				if (deselections.length() == 0)
					deselections = id;
				else
					deselections += "," + id;
			}
		}

		String currentUser = "";
		// first thing is get the user
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
		currentUser = prefs.getString("currentUser", null);
		
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("syncCategories" + (currentUser != null ? currentUser : ""), deselections);
		SDKHelper.commit(edit);
	}
}
