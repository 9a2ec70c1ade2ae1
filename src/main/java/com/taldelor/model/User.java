/*
 * Parcelable state of one connected user; two users are equal only when their session numbers
 * match, and hashCode returns the session. setChannel keeps each Channel's userCount in step with
 * membership by decrementing the old channel and incrementing the new one. Only session, name,
 * volume, talkMode, the muted, deafened and speaking flags, and the channel are written to a
 * parcel. The other fields come back at their defaults.
 */
package com.taldelor.model;

import android.os.Parcel;
import android.os.Parcelable;

import junit.framework.Assert;

public class User implements Parcelable {

	// Talk Mode
	public int talkMode = 0;

	// Session ID
	public int session;

	// User Name
	public String name;

	public float volume;

	public boolean muted = false;

	public boolean deafened = false;

	// speaking
	public boolean speaking = false;

	// self muted
	public boolean selfMuted = false;

	// self deafened
	public boolean selfDeaf = false;

	// playback delay, in packets
	private float jitterDelay;

	public boolean hidden = false;

	// banned
	public boolean banned = false;

	// role
	public int role;

	// channel
	public Channel channel;


	public User() {

	}

	public User(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public final boolean equals(Object o) {
		return o instanceof User && session == ((User) o).session;
	}

	public final Channel getChannel() {
		return channel;
	}

	@Override
	public final int hashCode() {
		return session;
	}

	public void setChannel(Channel c) {
		// Moving a user from channel A to B lowers A's userCount by one and raises B's by one.
		if (channel != null) {
			channel.userCount--;
		}
		// With a null argument the old channel has already been decremented when the assertion
		// fails, and the user still refers to that channel.
		Assert.assertNotNull(c);
		channel = c;
		channel.userCount++;
	}

	@Override
	public final String toString() {
		return "User [session=" + session + ", name=" + name + ", channel="
				+ channel + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(0);
		dest.writeInt(session);
		dest.writeString(name);
		dest.writeFloat(volume);
		dest.writeInt(talkMode);		
		// The three flags travel as one boolean array; readBooleanArray requires an array of the
		// same length, which is why the reader allocates three.
		dest.writeBooleanArray(new boolean[]{muted, deafened, speaking});
		dest.writeParcelable(channel, 0);
	}

	private void readFromParcel(Parcel in) {
		in.readInt();

		session = in.readInt();
		name = in.readString();
		volume = in.readFloat();
		talkMode = in.readInt();
		boolean[] bools = new boolean[3];
		in.readBooleanArray(bools);
		muted = bools[0];
		deafened = bools[1];
		speaking = bools[2];
		// The unparcelled channel is a separate object from any Channel held elsewhere, so a later
		// setChannel on this user adjusts only this copy's userCount.
		channel = in.readParcelable(Channel.class.getClassLoader());
	}

	public final static Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		@Override
		public User createFromParcel(Parcel in) {
			return readFromParcel(in);
		}

		@Override
		public User[] newArray(int size) {
			return createArray(size);
		}

		public User readFromParcel(Parcel in) {
			return new User(in);
		}

		public User[] createArray(int size) {
			return new User[size];
		}

	};

	public float getVolume() {
		return volume;
	}

	public void setVolume(float f) {
		volume = f;
	}

	public float getJitterDelay() {
		return jitterDelay;
	}

	public void setJitterDelay(float f) {
		jitterDelay = f;
	}

}
