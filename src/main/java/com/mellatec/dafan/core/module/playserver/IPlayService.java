/*
 * Lets a client drive the playback service through a binder. Stub is the service side: onTransact
 * reads a transaction code, checks the interface token, unpacks the arguments and calls the
 * matching method. The Proxy client side packs the same arguments in the same order under the same
 * code, then reads back the exception header and any int result. Both sides depend on the shared
 * TRANSACTION_* constants, the DESCRIPTOR token and the argument order. asInterface decides
 * whether a caller talks to the Stub directly or through a Proxy.
 */
package com.mellatec.dafan.core.module.playserver;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Controls PlayService, in the form an AIDL interface takes. Status codes are those of
 * PlayService.STATUS_*.
 */
public interface IPlayService extends IInterface {

	/**
	 * Replaces the play list and starts playing the item at index.
	 */
	void setPlaylist(MediaItem[] items, int index) throws RemoteException;

	int getStatus() throws RemoteException;

	void resume() throws RemoteException;

	void pause() throws RemoteException;

	void stop() throws RemoteException;

	/**
	 * Plays the item after the current one. After the last one playback ends.
	 */
	void next() throws RemoteException;

	/**
	 * Plays the item at index of the current play list.
	 */
	void setIndex(int index) throws RemoteException;

	int getPlaylistSize() throws RemoteException;

	/**
	 * Duration of the current item in milliseconds, 0 while it is not prepared.
	 */
	int getDuration() throws RemoteException;

	/**
	 * Position in the current item in milliseconds, 0 while it is not prepared.
	 */
	int getPosition() throws RemoteException;

	/**
	 * Implemented by the service. A client bound in the same process gets the Stub itself from
	 * asInterface; a client in another process gets a Proxy that sends each call through the
	 * binder.
	 */
	public static abstract class Stub extends Binder implements IPlayService {
		/**
		 * Proxy writes this token at the start of each call, and enforceInterface checks it.
		 * queryLocalInterface also uses it as its key.
		 */
		private static final String DESCRIPTOR = "com.mellatec.dafan.core.module.playserver.IPlayService";

		/**
		 * The codes count up from FIRST_CALL_TRANSACTION in declaration order. For example,
		 * getPosition is FIRST_CALL_TRANSACTION + 9. onTransact and Proxy must use the same
		 * constant for each method.
		 */
		static final int TRANSACTION_setPlaylist = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_getStatus = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_resume = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_pause = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_next = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_setIndex = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_getPlaylistSize = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_getDuration = IBinder.FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_getPosition = IBinder.FIRST_CALL_TRANSACTION + 9;

		public Stub() {
			// Registers this object under DESCRIPTOR, so queryLocalInterface in the same process
			// returns the Stub itself.
			attachInterface(this, DESCRIPTOR);
		}

		public static IPlayService asInterface(IBinder obj) {
			// A null binder gives a null interface.
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IPlayService) {
				return (IPlayService) iin;
			}
			// No local object is registered under DESCRIPTOR, so calls go through the binder.
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			// Answers with the descriptor, so a caller can ask which interface this binder serves.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_setPlaylist: {
				// Consumes the token the Proxy wrote first. It throws SecurityException if the
				// token is for another interface.
				data.enforceInterface(DESCRIPTOR);
				// Reads the array and then the index, the order in which Proxy.setPlaylist writes
				// them.
				MediaItem[] items = data.createTypedArray(MediaItem.CREATOR);
				int index = data.readInt();
				setPlaylist(items, index);
				// The header goes before any result, because the Proxy calls readException before
				// readInt.
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getStatus:
				data.enforceInterface(DESCRIPTOR);
				int status = getStatus();
				reply.writeNoException();
				reply.writeInt(status);
				return true;
			case TRANSACTION_resume:
				data.enforceInterface(DESCRIPTOR);
				resume();
				reply.writeNoException();
				return true;
			case TRANSACTION_pause:
				data.enforceInterface(DESCRIPTOR);
				pause();
				reply.writeNoException();
				return true;
			case TRANSACTION_stop:
				data.enforceInterface(DESCRIPTOR);
				stop();
				reply.writeNoException();
				return true;
			case TRANSACTION_next:
				data.enforceInterface(DESCRIPTOR);
				next();
				reply.writeNoException();
				return true;
			case TRANSACTION_setIndex:
				data.enforceInterface(DESCRIPTOR);
				setIndex(data.readInt());
				reply.writeNoException();
				return true;
			case TRANSACTION_getPlaylistSize:
				data.enforceInterface(DESCRIPTOR);
				int size = getPlaylistSize();
				reply.writeNoException();
				reply.writeInt(size);
				return true;
			case TRANSACTION_getDuration:
				data.enforceInterface(DESCRIPTOR);
				int duration = getDuration();
				reply.writeNoException();
				reply.writeInt(duration);
				return true;
			case TRANSACTION_getPosition:
				data.enforceInterface(DESCRIPTOR);
				int position = getPosition();
				reply.writeNoException();
				reply.writeInt(position);
				return true;
			}
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IPlayService {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			/**
			 * Sends one call with no arguments and returns the int it answers, or 0 for a call
			 * with no result.
			 */
			private int call(int code, boolean hasResult) throws RemoteException {
				// Both parcels come from a pool and are recycled in finally, so they are returned
				// even when transact throws.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Flags 0 makes a blocking call that waits for the reply.
					remote.transact(code, data, reply, 0);
					// Rethrows an exception the service side reported. Otherwise it consumes the
					// no-exception header, so readInt then reads the result.
					reply.readException();
					// For calls with no result, the reply holds only the header, and 0 is returned
					// without reading further.
					return hasResult ? reply.readInt() : 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void setPlaylist(MediaItem[] items, int index) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Written in the order onTransact reads: the array, then the index.
					data.writeTypedArray(items, 0);
					data.writeInt(index);
					remote.transact(TRANSACTION_setPlaylist, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public int getStatus() throws RemoteException {
				return call(TRANSACTION_getStatus, true);
			}

			@Override
			public void resume() throws RemoteException {
				// The methods with no result pass false and ignore the 0 from call.
				call(TRANSACTION_resume, false);
			}

			@Override
			public void pause() throws RemoteException {
				call(TRANSACTION_pause, false);
			}

			@Override
			public void stop() throws RemoteException {
				call(TRANSACTION_stop, false);
			}

			@Override
			public void next() throws RemoteException {
				call(TRANSACTION_next, false);
			}

			@Override
			public void setIndex(int index) throws RemoteException {
				// This call carries an int argument, so it cannot go through the argument-less
				// call helper.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(index);
					remote.transact(TRANSACTION_setIndex, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public int getPlaylistSize() throws RemoteException {
				return call(TRANSACTION_getPlaylistSize, true);
			}

			@Override
			public int getDuration() throws RemoteException {
				return call(TRANSACTION_getDuration, true);
			}

			@Override
			public int getPosition() throws RemoteException {
				return call(TRANSACTION_getPosition, true);
			}
		}
	}
}
