// Stands in for jaiselrahman FilePicker's Configurations (not served).
package com.jaiselrahman.filepicker.config;

import android.os.Parcel;
import android.os.Parcelable;

/** What the picker lists (images, videos, audios) and whether it asks for the storage permission first. */
public class Configurations implements Parcelable {
	/**
	 * Only these four options exist, whereas the library's Configurations also has setters such as
	 * setMaxSelection, setShowFiles and enableImageCapture.
	 */
	private final boolean checkPermission, showImages, showVideos, showAudios;

	private Configurations(boolean checkPermission, boolean showImages, boolean showVideos, boolean showAudios) {
		this.checkPermission = checkPermission;
		this.showImages = showImages;
		this.showVideos = showVideos;
		this.showAudios = showAudios;
	}

	public boolean isCheckPermission() {
		return checkPermission;
	}

	public boolean isShowImages() {
		return showImages;
	}

	public boolean isShowVideos() {
		return showVideos;
	}

	public boolean isShowAudios() {
		return showAudios;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeBooleanArray(new boolean[]{checkPermission, showImages, showVideos, showAudios});
	}

	public static final Creator<Configurations> CREATOR = new Creator<Configurations>() {
		@Override
		public Configurations createFromParcel(Parcel in) {
			boolean[] b = in.createBooleanArray();
			return new Configurations(b[0], b[1], b[2], b[3]);
		}

		@Override
		public Configurations[] newArray(int size) {
			return new Configurations[size];
		}
	};

	public static class Builder {
		private boolean checkPermission, showImages = true, showVideos = true, showAudios;

		public Builder setCheckPermission(boolean checkPermission) {
			this.checkPermission = checkPermission;
			return this;
		}

		public Builder setShowImages(boolean showImages) {
			this.showImages = showImages;
			return this;
		}

		public Builder setShowVideos(boolean showVideos) {
			this.showVideos = showVideos;
			return this;
		}

		public Builder setShowAudios(boolean showAudios) {
			this.showAudios = showAudios;
			return this;
		}

		public Configurations build() {
			return new Configurations(checkPermission, showImages, showVideos, showAudios);
		}
	}
}
