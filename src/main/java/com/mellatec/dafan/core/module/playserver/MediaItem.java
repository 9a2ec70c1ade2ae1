package com.mellatec.dafan.core.module.playserver;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the play list: an id and a local path or URL. Parcelable, so a whole list can be
 * handed to PlayService through IPlayService.
 */
public class MediaItem implements Parcelable {

	private int id;
	private String path;

	public MediaItem() {
	}

	private MediaItem(Parcel in) {
		id = in.readInt();
		path = in.readString();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The field order must match the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(path);
	}

	public static final Parcelable.Creator<MediaItem> CREATOR = new Parcelable.Creator<MediaItem>() {

		@Override
		public MediaItem createFromParcel(Parcel in) {
			return new MediaItem(in);
		}

		@Override
		public MediaItem[] newArray(int size) {
			return new MediaItem[size];
		}
	};
}
