/*
 * Parcelable snapshot of a room, with its owner User and Channel nested as parcelables. The write
 * and read methods must keep the same order: a leading zero int, the two strings, the two nested
 * objects, then the time and the counters.
 */
package com.taldelor.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Room implements Parcelable {
	public String id;
	public String name;
	public User owner;
	public Channel channel;
	public long createdTime;
	public int speakerCount;
	public int listenerCount;
	public int status;

	public Room() {

	}

	public Room(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public final static Parcelable.Creator<Room> CREATOR = new Parcelable.Creator<Room>() {

		@Override
		public Room createFromParcel(Parcel in) {
			return readFromParcel(in);
		}

		@Override
		public Room[] newArray(int size) {
			return createArray(size);
		}

		public Room readFromParcel(Parcel in) {
			return new Room(in);
		}

		public Room[] createArray(int size) {
			return new Room[size];
		}
	};

	/**
	 * Public, and overwrites every parcelled field of an existing instance in place.
	 */
	public void readFromParcel(Parcel in) {
		in.readInt();
		id = in.readString();
		name = in.readString();
		// readParcelable needs the class loader of the nested type; a null owner or channel
		// written by writeParcelable reads back as null.
		owner = in.readParcelable(User.class.getClassLoader());
		channel = in.readParcelable(Channel.class.getClassLoader());
		createdTime = in.readLong();
		speakerCount = in.readInt();
		listenerCount = in.readInt();
		status = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(0);
		dest.writeString(id);
		dest.writeString(name);
		dest.writeParcelable(owner, 0);
		dest.writeParcelable(channel, 0);
		dest.writeLong(createdTime);
		dest.writeInt(speakerCount);
		dest.writeInt(listenerCount);
		dest.writeInt(status);
	}

}
