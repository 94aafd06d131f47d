// Stands in for jaiselrahman FilePicker's MediaFile (not served).
package com.jaiselrahman.filepicker.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/** One picked MediaStore item. */
public class MediaFile implements Parcelable {
	/**
	 * Only the Uri and name are kept, whereas the library's MediaFile also carries path, size and
	 * mime type.
	 */
	private final Uri mUri;
	private final String mName;

	public MediaFile(Uri uri, String name) {
		mUri = uri;
		mName = name;
	}

	public Uri getUri() {
		return mUri;
	}

	public String getName() {
		return mName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mUri, flags);
		dest.writeString(mName);
	}

	public static final Creator<MediaFile> CREATOR = new Creator<MediaFile>() {
		@Override
		public MediaFile createFromParcel(Parcel in) {
			return new MediaFile(in.<Uri>readParcelable(Uri.class.getClassLoader()), in.readString());
		}

		@Override
		public MediaFile[] newArray(int size) {
			return new MediaFile[size];
		}
	};
}
