/*
 * Holds one album as a string-keyed property map, and callers read and write it through put and
 * get using the PROP_ constants as keys. Values are stored as given and cast by callers, so the
 * type of each entry depends on whoever fills it. Albums sort by title, ignoring case. The marker
 * constants name special kinds of album, and the SORT_ constants number the sort orders.
 */
package com.bravazo.picfolio.data;

import java.io.Serializable;
import java.util.HashMap;

public final class SmugAlbum implements Serializable, Comparable
{
    /**
     * Fixed so that serialized albums still read back after compatible changes to the class.
     */
    private static final long serialVersionUID = -6405256322107778503L;

    public static final String PROP_ID = "id";
    public static final String PROP_TITLE = "title";
    public static final String PROP_PUBLIC = "Public";
    public static final String PROP_PROTECTED = "Protected";
    public static final String PROP_SHARE = "Share";
    public static final String PROP_NICENAME = "NiceName";
    public static final String PROP_URL = "URL";
    public static final String PROP_KEYWORDS = "Keywords";
    public static final String PROP_COMMUNITY = "Community";
    public static final String PROP_DESCRIPTION = "Description";
    public static final String PROP_COMMENTS = "Comments";
    public static final String PROP_CLEAN = "Clean";
    public static final String PROP_PASSWORD = "Password";
    public static final String PROP_PASSWORDED = "Passworded";
    public static final String PROP_PASSWORDHINT = "PasswordHint";
    public static final String PROP_EXIF = "EXIF";
    public static final String PROP_PRINTABLE = "Printable";
    public static final String PROP_LARGES = "Larges";
    public static final String PROP_XLARGES = "XLarges";
    public static final String PROP_X2LARGES = "X2Larges";
    public static final String PROP_X3LARGES = "X3Larges";
    public static final String PROP_SQUARETHUMBS = "SquareThumbs";
    public static final String PROP_CANRANK = "CanRank";
    public static final String PROP_HIDEOWNER = "HideOwner";
    public static final String PROP_SORTDIRECTION = "SortDirection";
    public static final String PROP_FAMILYEDIT = "FamilyEdit";
    public static final String PROP_FRIENDEDIT = "FriendEdit";
    public static final String PROP_EXTERNAL = "External";
    public static final String PROP_POSITION = "Position";
    public static final String PROP_WATERMARK = "Watermark";
    public static final String PROP_SORTMETHOD = "SortMethod";
    public static final String PROP_WORLDSEARCHABLE = "WorldSearchable";
    public static final String PROP_SMUGSEARCHABLE = "SmugSearchable";
    public static final String PROP_CATEGORY = "Category";
    public static final String PROP_SUBCATEGORY = "SubCategory";
    public static final String PROP_LASTUPDATED = "LastUpdated";
    public static final String PROP_FILENAMES = "Filenames";
    public static final String PROP_WARTERMARKING = "Watermarking";
    public static final String PROP_GEOGRAPHY = "Geography";
    public static final String PROP_UNSHARPAMOUNT = "UnsharpAmount";
    public static final String PROP_UNSHARPRADIUS = "UnsharpRadius";
    public static final String PROP_UNSHARPSIGMA = "UnsharpSigma";
    public static final String PROP_UNSHARPTHRESHOLD = "UnsharpThreshold";
    public static final String PROP_COLORCORRECTION = "ColorCorrection";
    public static final String PROP_PROOFDAYS = "ProofDays";
    public static final String PROP_BACKPRINTING = "Backprinting";
    public static final String PROP_PACKAGINGBRANDING = "PackagingBranding";
    public static final String PROP_INTERCEPTSHIPPING = "InterceptShipping";
    public static final String PROP_ORIGINALS = "Originals";
    /**
     * Unlike most keys here, these three use lower camel case, so a lookup must match that
     * spelling exactly.
     */
    public static final String PROP_HIGHLIGHT = "coverPhotoBaseUrl";
    public static final String PROP_HIGHLIGHT_ID = "coverPhotoMediaItemId";
    public static final String PROP_IMAGECOUNT = "mediaItemsCount";
    public static final String PROP_HEADER = "Header";

    /**
     * Numeric codes for the album sort orders, 1 through 4.
     */
    public static final int SORT_DATE_TAKEN = 1;
    public static final int SORT_DATE_UPLOADED = 2;
    public static final int SORT_FILENAME = 3;
    public static final int SORT_TITLE = 4;

    /**
     * Names for special kinds of album; each one equals its own constant name.
     */
    public static final String CONTACTS = "CONTACTS";
    public static final String SEARCH = "SEARCH";
    public static final String RECENT = "RECENT";
    public static final String POSTS = "POSTS";
    public static final String INSTANTUPLOADS = "INSTANTUPLOADS";

    /**
     * Every stored value must itself be Serializable for the album to serialize, because the map
     * is an ordinary serialized field.
     */
    private HashMap<String,Object> m_data = null;

    public SmugAlbum() {
        m_data = new HashMap<String,Object>();
    }

    public void put(String name, Object value) {
        m_data.put(name, value);
    }

    public Object get(String name) {
        return m_data.get(name);
    }

    /**
     * An album counts as a contact album when any non-null value is stored under the lowercase key
     * "contact", not under CONTACTS.
     */
    public boolean isContact() {
        return (m_data.get("contact") != null);
    }

    /**
     * Likewise true when any non-null value is stored under the lowercase key "search".
     */
    public boolean isSearch() {
        return (m_data.get("search") != null);

    }

    /**
     * Compares lowercased titles, so "apple" sorts before "Banana". Returns 0 when the other
     * object is not an album or either title is null, so such albums tie with every other album.
     */
    @Override
    public int compareTo(Object object) {
        int rc = 0;
        if (object instanceof SmugAlbum) {
            String title1 = (String)get(PROP_TITLE);
            String title2 = (String)((SmugAlbum)object).get(PROP_TITLE);
            if (title1 != null && title2 != null) {
                return title1.toLowerCase().compareTo(title2.toLowerCase());
            }
        }
        return rc;
    }

    private static int getInt(String string) {
        if (string == null)
            return -1;
        // Parses the number before the first space, so "12 photos" gives 12. Null, text without a
        // space, or a non-numeric prefix each give -1.
        int pos = string.indexOf(' ');
        if (pos != -1) {
            string = string.substring(0, pos);
            try {
                return new Integer(string);
            } catch (Throwable t) {

            }
        }
        return -1;
    }
}
