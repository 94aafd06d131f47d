/*
 * Describes an album as a SnapImage, reading its properties by key through the inherited get. It
 * holds codes for sort modes, marker strings for special album kinds and the key names of album
 * properties. The instance methods classify the album from stored values: the keys "contact" and
 * "search" mark contact and search entries, and the id marks the recent and year views. getYear
 * can also derive the year from the id. defaultSort picks a starting sort mode from the service
 * and picker state, and compareTo orders albums by title.
 */
package com.bravazo.picfolio.data;

import android.content.Context;

import com.bravazo.picfolio.Constants;
import com.bravazo.sharedlibrary.LocalTabHelper;

import java.io.Serializable;

public final class SnapAlbum extends SnapImage implements Serializable, Comparable {

    private static final long serialVersionUID = -6405256322107778503L;
    /**
     * Sort mode codes. defaultSort returns one of SORT_DATE_TAKEN, SORT_DEFAULT or
     * SORT_LAST_MODIFIED.
     */
    public static final int SORT_NAME = 0;
    public static final int SORT_DATE_TAKEN = 1;
    public static final int SORT_DATE_UPLOADED = 2;
    public static final int SORT_FILENAME = 3;
    public static final int SORT_TITLE = 4;
    public static final int SORT_LAST_MODIFIED = 5;
    public static final int SORT_FILETYPE = 6;
    public static final int SORT_DEFAULT = 12;

    /**
     * Marker values: isRecent compares the id with RECENT, and isYear checks that the id starts
     * with YEAR.
     */
    public static final String POSTS = "POSTS";
    public static final String CONTACTS = "CONTACTS";
    public static final String SEARCH = "SEARCH";
    public static final String INSTANTUPLOADS = "INSTANTUPLOADS";
    public static final String RECENT = "RECENT";
    public static final String YEAR = "YEAR";

    /**
     * When LocalTabHelper reports the photos service, picker mode sorts by date taken and other
     * modes use SORT_DEFAULT. Any other service sorts by last modified.
     */
    public static int defaultSort(Context context) {
        if ( LocalTabHelper.isServicePhotos(context)) {
            if ( Constants.isPicker()) {
                return SORT_DATE_TAKEN;

            }
            return SnapAlbum.SORT_DEFAULT;
        }
        return SnapAlbum.SORT_LAST_MODIFIED;
    }
    /**
     * Property key names; PROP_ID and PROP_TITLE are the ones read by the methods below.
     */
    public static final String PROP_ID = "id";
    public static final String PROP_URL = "URL";
    public static final String PROP_POSITION = "Position";
    public static final String PROP_TITLE = "title";
    public static final String PROP_HIGHLIGHT = "coverPhotoBaseUrl";
    public static final String PROP_HIGHLIGHT_ID = "coverPhotoMediaItemId";
    public static final String PROP_IMAGECOUNT = "mediaItemsCount";
    public static final String PROP_SORTDIRECTION = "SortDirection";
    public static final String PROP_SORTMETHOD = "SortMethod";
    public static final String PROP_PUBLIC = "Public";
    public static final String PROP_SQUARETHUMBS = "SquareThumbs";
    public static final String PROP_PRINTABLE = "Printable";
    public static final String PROP_FILENAMES = "Filenames";
    public static final String PROP_KEYWORDS = "Keywords";
    public static final String PROP_COMMENTS = "Comments";
    public static final String PROP_CATEGORY = "Category";
    public static final String PROP_SUBCATEGORY = "SubCategory";
    public static final String PROP_WATERMARK = "Watermark";
    public static final String PROP_LASTUPDATED = "LastUpdated";
    public static final String PROP_LARGES = "Larges";
    public static final String PROP_XLARGES = "XLarges";
    public static final String PROP_X2LARGES = "X2Larges";
    public static final String PROP_X3LARGES = "X3Larges";
    public static final String PROP_ORIGINALS = "Originals";
    public static final String PROP_PASSWORD = "Password";
    public static final String PROP_PASSWORDHINT = "PasswordHint";
    public static final String PROP_WORLDSEARCHABLE = "WorldSearchable";
    public static final String PROP_SMUGSEARCHABLE = "SmugSearchable";
    public static final String PROP_EXTERNAL = "External";
    public static final String PROP_NICENAME = "NiceName";
    public static final String PROP_CLEAN = "Clean";
    public static final String PROP_PROTECTED = "Protected";
    public static final String PROP_HIDEOWNER = "HideOwner";
    public static final String PROP_DESCRIPTION = "Description";
    public static final String PROP_FAMILYEDIT = "FamilyEdit";
    public static final String PROP_FRIENDEDIT = "FriendEdit";
    public static final String PROP_HEADER = "Header";
    public static final String PROP_EXIF = "EXIF";
    public static final String PROP_BACKPRINTING = "Backprinting";
    public static final String PROP_INTERCEPTSHIPPING = "InterceptShipping";
    public static final String PROP_PACKAGINGBRANDING = "PackagingBranding";
    public static final String PROP_WARTERMARKING = "Watermarking";
    public static final String PROP_SHARE = "Share";
    public static final String PROP_CANRANK = "CanRank";
    public static final String PROP_PASSWORDED = "Passworded";
    public static final String PROP_GEOGRAPHY = "Geography";
    public static final String PROP_COMMUNITY = "Community";
    public static final String PROP_COLORCORRECTION = "ColorCorrection";
    public static final String PROP_UNSHARPRADIUS = "UnsharpRadius";
    public static final String PROP_UNSHARPAMOUNT = "UnsharpAmount";
    public static final String PROP_UNSHARPTHRESHOLD = "UnsharpThreshold";
    public static final String PROP_UNSHARPSIGMA = "UnsharpSigma";
    public static final String PROP_PROOFDAYS = "ProofDays";

    public boolean isContact() {
        // True whenever any value is stored under the key "contact"; the value itself is not
        // checked.
        return get("contact") != null;
    }

    public boolean isSearch() {
        return get("search") != null;
    }

    public boolean isAlbum() {
        return true;
    }

    public boolean isRecent() {
        return RECENT.equals(get(PROP_ID));
    }

    public boolean isYear() {
        // The cast expects the id to be stored as a String, and a missing id gives false.
        String id = (String) get(PROP_ID);
        return id != null && id.startsWith(YEAR);
    }

    /**
     * An Integer stored under "year" wins. Otherwise an id longer than seven characters is parsed
     * from index 4, so "YEAR2019" gives 2019. Shorter or missing ids give 0, and a non-numeric
     * remainder throws NumberFormatException.
     */
    public int getYear() {
        Integer year = (Integer) get("year");
        if (year != null) {
            return year.intValue();
        }
        String id = (String) get(PROP_ID);
        if (id != null && id.length() > 7) {
            return Integer.valueOf(id.substring(4));
        } else {
            return 0;
        }
    }

    /**
     * Compares lower-cased titles, so "beach" sorts after "Autumn". A missing title on either
     * side, or an argument that is not a SnapAlbum, counts as equal and returns 0.
     */
    public int compareTo(Object another) {
        if ( another instanceof SnapAlbum) {
            String left = (String)get(SnapAlbum.PROP_TITLE);
            String right = (String)((SnapAlbum)another).get(SnapAlbum.PROP_TITLE);
            if ( left != null && right != null) {
                return left.toLowerCase().compareTo(right.toLowerCase());
            }
        }
        return 0;
    }


    private static int getInt(String size) {
        int ret = -1;

        if (size == null) {
            return ret;
        }

        int space = size.indexOf(' ');
        if (space != -1) {
            String parse = size.substring(0, space);
            try {
                ret = new Integer(parse).intValue();
            } catch (Throwable t) {
            }
        }

        return ret;
    }
}
