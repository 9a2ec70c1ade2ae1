/*
 * Parcelable value for one voice channel; equals and hashCode depend on id alone. writeToParcel
 * and readFromParcel use the same field order after a leading zero int that the reader skips, so
 * both must change together. visible is not written to the parcel and comes back false.
 */
package com.taldelor.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Channel implements Parcelable {

	public int id;

	public String name;

	public int userCount;

	public int sortOrder;

	public boolean isPublic;

	public boolean isLocked;

	public int maxUsers;

	public boolean visible = false;

	public Channel() {

	}

	public Channel(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The Creator's extra helpers only delegate: createFromParcel builds through the Parcel
	 * constructor and newArray allocates an empty array.
	 */
	public final static Parcelable.Creator<Channel> CREATOR = new Parcelable.Creator<Channel>() {

		@Override
		public Channel createFromParcel(Parcel in) {
			return readFromParcel(in);
		}

		@Override
		public Channel[] newArray(int size) {
			return createArray(size);
		}

		public Channel readFromParcel(Parcel in) {
			return new Channel(in);
		}

		public Channel[] createArray(int size) {
			return new Channel[size];
		}
	};

	@Override
	public final boolean equals(Object o) {
		return o instanceof Channel && id == ((Channel) o).id;
	}

	@Override
	public final int hashCode() {
		return id;
	}

	@Override
	public final String toString() {
		return "Channel [id=" + id + ", name=" + name + ", userCount="
				+ userCount + "]";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(0);
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeInt(userCount);
		// Booleans travel as ints, and the reader treats only 1 as true.
		dest.writeInt(isPublic ? 1 : 0);
		dest.writeInt(isLocked ? 1 : 0);
		dest.writeInt(maxUsers);
		dest.writeInt(sortOrder);
	}

	private void readFromParcel(Parcel in) {
		in.readInt();
		id = in.readInt();
		name = in.readString();
		userCount = in.readInt();
		isPublic = in.readInt() == 1;
		isLocked = in.readInt() == 1;
		maxUsers = in.readInt();
		sortOrder = in.readInt();
	}
}
