/*
 * Holds an album's properties in a string-keyed map, with the PROP_ constants naming the keys that
 * put and get use. compareTo orders albums by title, ignoring case, and treats albums that lack a
 * title as equal. The album is serializable, so every stored value must be serializable as well
 * for writing it out to succeed.
 */
package com.bravazo.photos2.data;

import java.io.Serializable;
import java.util.HashMap;

public final class SmugAlbum implements Serializable, Comparable {
	public static final String PROP_CATEGORY = "Category";
	public static final String PROP_COMMENTS = "Comments";
	public static final String PROP_DESCRIPTION = "Description";
	public static final String PROP_EXTERNAL = "External";
	public static final String PROP_FILENAMES = "Filenames";
	public static final String PROP_ID = "id";
	public static final String PROP_IMAGECOUNT = "ImageCount";
	public static final String PROP_KEYWORDS = "Keywords";
	public static final String PROP_LARGES = "Larges";
	public static final String PROP_LASTUPDATED = "LastUpdated";
	public static final String PROP_POSITION = "Position";
	public static final String PROP_PRINTABLE = "Printable";
	public static final String PROP_PROTECTED = "Protected";
	public static final String PROP_PUBLIC = "Public";
	public static final String PROP_SMUGSEARCHABLE = "SmugSearchable";
	public static final String PROP_SORTDIRECTION = "SortDirection";
	public static final String PROP_SORTMETHOD = "SortMethod";
	public static final String PROP_SQUARETHUMBS = "SquareThumbs";
	public static final String PROP_SUBCATEGORY = "SubCategory";
	public static final String PROP_TITLE = "Title";
	public static final String PROP_URL = "URL";
	public static final String PROP_WORLDSEARCHABLE = "WorldSearchable";
	public static final String PROP_X2LARGES = "X2Larges";
	public static final String PROP_X3LARGES = "X3Larges";
	public static final String PROP_XLARGES = "XLarges";
	public static final String PROP_EXIF = "EXIF";
	public static final String PROP_CLEAN = "Clean";
	public static final String PROP_NICENAME = "NiceName";
	public static final String PROP_PROOFDAYS = "ProofDays";
	public static final String PROP_SHARE = "Share";
	public static final String PROP_ORIGINALS = "Originals";
	public static final String PROP_CANRANK = "CanRank";
	public static final String PROP_HEADER = "Header";
	public static final String PROP_GEOGRAPHY = "Geography";
	public static final String PROP_WARTERMARKING = "Watermarking";
	public static final String PROP_UNSHARPAMOUNT = "UnsharpAmount";
	public static final String PROP_UNSHARPRADIUS = "UnsharpRadius";
	public static final String PROP_UNSHARPSIGMA = "UnsharpSigma";
	public static final String PROP_UNSHARPTHRESHOLD = "UnsharpThreshold";
	public static final String PROP_WATERMARK = "Watermark";
	public static final String PROP_PASSWORD = "Password";
	public static final String PROP_PASSWORDED = "Passworded";
	public static final String PROP_PASSWORDHINT = "PasswordHint";
	public static final String PROP_BACKPRINTING = "Backprinting";
	public static final String PROP_PACKAGINGBRANDING = "PackagingBranding";
	public static final String PROP_COLORCORRECTION = "ColorCorrection";
	public static final String PROP_HIGHLIGHT = "Highlight";
	public static final String PROP_HIDEOWNER = "HideOwner";
	public static final String PROP_COMMUNITY = "Community";
	public static final String PROP_FAMILYEDIT = "FamilyEdit";
	public static final String PROP_FRIENDEDIT = "FriendEdit";
	public static final String PROP_INTERCEPTSHIPPING = "InterceptShipping";
	public static final String POSTS = "POSTS";
	public static final String INTERESTING = "INTERESTINGNESS";
	public static final String SEARCH = "SEARCH";
	public static final String CONTACTS = "CONTACTS";
	public static final String INSTANTUPLOADS = "INSTANTUPLOADS";
	public static final int SORT_DATE_TAKEN = 1;
	public static final int SORT_DATE_UPLOADED = 2;
	public static final int SORT_FILENAME = 3;
	public static final int SORT_TITLE = 4;
	/**
	 * A fixed serialVersionUID keeps serialized albums readable across compatible class changes.
	 */
	private static final long serialVersionUID = -6405256322107778503L;
	/**
	 * Values are stored as Object, so callers cast them on get. A value that isn't Serializable
	 * makes writing the album fail with NotSerializableException.
	 */
	private HashMap<String, Object>m_data = null;
	
	public SmugAlbum() {
		super();
		m_data = new HashMap<String, Object>();
	}
	
	public void put(String key, Object data) {
		m_data.put(key, data);
	}
	public Object get(String key) {
		return m_data.get(key);
	}

	/**
	 * True only when a non-null value is stored under the lowercase key "contact".
	 */
	public boolean isContact() {
		return m_data.get("contact") != null;
	}
	/**
	 * True only when a non-null value is stored under the lowercase key "search".
	 */
	public boolean isSearch() {
		return m_data.get("search") != null;
	}

	/**
	 * me and him stay -1 here, so the last branch decides, comparing lower-cased titles. For
	 * "alps" and "Beach", "alps" compared with "beach" is negative, so alps sorts first. A missing
	 * title on either side, or an argument that isn't a SmugAlbum, gives 0.
	 */
	@Override
	public int compareTo(Object o) {
		if (o instanceof SmugAlbum) {
			String mytitle = (String)get(PROP_TITLE);
			String othertitle = (String)((SmugAlbum)o).get(PROP_TITLE);
			
			if (mytitle != null && othertitle != null) {
				int me = -1;
				int him = -1;
				
				if (me != -1 && him != -1) {
					if (me < him)
						return -1;
					else if (me > him)
						return 1;
					else
						return mytitle.toLowerCase().compareTo(othertitle.toLowerCase());
				}
				else if (me != -1 && him == -1)
					return -1;
				else if (me == -1 && him != -1)
					return 1;
				else
					return mytitle.toLowerCase().compareTo(othertitle.toLowerCase());
			}
			else
				return 0;
		}
		else
			return 0;
	}
	
	/**
	 * Reads the number before the first space of a title: "12 Summer" gives 12. A null title, a
	 * title with no space such as "Summer", and a non-numeric prefix such as "Summer Trip" all
	 * give -1.
	 */
	private static int getInt(String title) {
		int ret = -1;
		if (title != null) {
			int i = title.indexOf(' ');
			
			if (i != -1) {
				String q = title.substring(0, i);
				
				try {
					ret = Integer.valueOf(q);
				}
				catch (Throwable t) {}
			}
		}
		return ret;
	}
}
