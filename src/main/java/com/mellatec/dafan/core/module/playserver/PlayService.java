package com.mellatec.dafan.core.module.playserver;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Plays a list of audio items one at a time through MediaPlayer. It does not move on by itself:
 * when an item ends it reports STATUS_ITEM_FINISHED and the client calls next(). Every status
 * change is broadcast as "play_status_changed" with the int extra "play_status".
 */
public class PlayService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public static final String ACTION_STATUS_CHANGED = "play_status_changed";
	public static final String ACTION_PREPARED = "play_prepared";
	public static final String ACTION_META_CHANGED = "play_meta_changed";
	public static final String EXTRA_STATUS = "play_status";

	public static final int STATUS_ERROR = -1;
	public static final int STATUS_IDLE = 0;
	public static final int STATUS_BUFFERING = 1;
	public static final int STATUS_PLAYING = 2;
	public static final int STATUS_PAUSED = 3;
	public static final int STATUS_STOPPED = 4;
	/** next() was called on the last item. */
	public static final int STATUS_COMPLETED = 5;
	public static final int STATUS_ITEM_FINISHED = 6;

	private MediaPlayer player;
	private MediaItem[] playlist = new MediaItem[0];
	private int index;
	private int status = STATUS_IDLE;
	/**
	 * Duration and position may only be read from the player once it is prepared.
	 */
	private boolean prepared = false;

	private final IPlayService.Stub binder = new IPlayService.Stub() {

		@Override
		public void setPlaylist(MediaItem[] items, int index) throws RemoteException {
			playlist = items != null ? items : new MediaItem[0];
			play(index);
		}

		@Override
		public int getStatus() throws RemoteException {
			return status;
		}

		@Override
		public void resume() throws RemoteException {
			if (status == STATUS_PAUSED) {
				player.start();
				setStatus(STATUS_PLAYING);
			}
		}

		@Override
		public void pause() throws RemoteException {
			if (status == STATUS_PLAYING) {
				player.pause();
				setStatus(STATUS_PAUSED);
			}
		}

		@Override
		public void stop() throws RemoteException {
			// reset() is allowed in every player state, stop() is not.
			player.reset();
			prepared = false;
			setStatus(STATUS_STOPPED);
		}

		@Override
		public void next() throws RemoteException {
			if (index + 1 < playlist.length) {
				play(index + 1);
			} else {
				player.reset();
				prepared = false;
				setStatus(STATUS_COMPLETED);
			}
		}

		@Override
		public void setIndex(int index) throws RemoteException {
			play(index);
		}

		@Override
		public int getPlaylistSize() throws RemoteException {
			return playlist.length;
		}

		@Override
		public int getDuration() throws RemoteException {
			return prepared ? player.getDuration() : 0;
		}

		@Override
		public int getPosition() throws RemoteException {
			return prepared ? player.getCurrentPosition() : 0;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		player.release();
		super.onDestroy();
	}

	/**
	 * Prepares the item at position asynchronously; onPrepared starts it. An index outside the
	 * list is ignored.
	 */
	private void play(int position) {
		if (position < 0 || position >= playlist.length) {
			return;
		}
		index = position;
		player.reset();
		prepared = false;
		sendBroadcast(new Intent(ACTION_META_CHANGED));
		try {
			player.setDataSource(playlist[index].getPath());
			player.prepareAsync();
			setStatus(STATUS_BUFFERING);
		} catch (Exception e) {
			// An unreadable file or URL, and a null path, all end up as an error status.
			e.printStackTrace();
			setStatus(STATUS_ERROR);
		}
	}

	private void setStatus(int status) {
		this.status = status;
		sendBroadcast(new Intent(ACTION_STATUS_CHANGED).putExtra(EXTRA_STATUS, status));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		mp.start();
		sendBroadcast(new Intent(ACTION_PREPARED));
		setStatus(STATUS_PLAYING);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// An error is followed by a completion call when the error listener returns false; this
		// one returns true, so only a real end of the item lands here.
		setStatus(STATUS_ITEM_FINISHED);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		prepared = false;
		setStatus(STATUS_ERROR);
		return true;
	}
}
