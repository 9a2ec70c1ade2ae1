/*
 * A process-wide singleton that owns at most one MediaPlayer and one MediaRecorder at a time.
 * Files live in an audio directory taken from StoragePaths. Every play call first stops both the
 * player and the recorder through stopAll, and starting a recording first stops the previous one.
 * playCached downloads a URL into a hashed .amr file on a worker thread, then plays it. playUrl
 * streams the URL directly.
 */
package app.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.text.TextUtils;

import app.async.AsyncUtils;

import com.mellatec.common.StoragePaths;
import com.mellatec.common.lib.utils.FileDownloader;
import com.mellatec.common.lib.utils.FileUtils;
import com.mellatec.common.lib.utils.HashUtils;

import java.io.File;
import java.io.IOException;

public class AudioManager2 {

	private static AudioManager2 instance;
	
	/**
	 * The context is used only in the constructor to locate the audio directory, so later calls'
	 * contexts are ignored.
	 */
	public static AudioManager2 getInstance(Context context) {
		if(instance == null) {
			synchronized (AudioManager2.class) {
				if(instance == null) {
					instance = new AudioManager2(context);
				}
			}
		}
		return instance;
	}
	
	private MediaPlayer player;
	private MediaRecorder recorder;
	private File audioDir;
	
	private AudioManager2(Context context) {
		// If no directory is available, an empty-path File is used; its absolute path is the
		// process working directory.
		audioDir = FileUtils.getDirectory(StoragePaths.getAudioDirPath(context));
		if(audioDir == null)
			audioDir = new File("");
		
		// A .nomedia file tells the Android media scanner to skip this directory, so cached clips
		// and recordings stay out of media galleries.
		FileUtils.createFile(audioDir.getAbsolutePath() + File.separator + ".nomedia");
	}
	
	public String getAmrPath(final String url) {
		// The URL's hash becomes the file name, so the same URL always maps to the same cache
		// file.
		return audioDir.getAbsolutePath() + File.separator + HashUtils.StringHasher.hash(url) + ".amr";
	}
	
	public void playCached(final String url, final MediaPlayer.OnPreparedListener prepared, final MediaPlayer.OnCompletionListener completion) {
		final File file = new File(getAmrPath(url));
		// A zero-length file counts as missing. It is deleted and fetched again.
		if(file.exists() && file.length() > 0) {
			playFile(file, prepared, completion);
		} else {
			file.delete();
			AsyncUtils.execute(new AsyncUtils.ProcessTask<String, String>(url) {

				@Override
				protected String process(String s) {
					FileDownloader.downloadFile(s, file.getAbsolutePath());
					return file.getAbsolutePath();
				}

				@Override
				protected void onResult(String result) {
					playFile(file, prepared, completion);
				}
			});
		}
	}
	
	public void playFile(final File file, final MediaPlayer.OnPreparedListener prepared,
						 final MediaPlayer.OnCompletionListener completion) {
		stopAll();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			player.setDataSource(file.getAbsolutePath());
			player.prepareAsync();
			// The wrapper starts playback through the field, then forwards to the caller's
			// listener. A null listener just plays.
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer player) {
					AudioManager2.this.player.start();
					if (prepared != null) {
						prepared.onPrepared(player);
					}
				}
			});
			player.setOnCompletionListener(completion);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void playUrl(final String url, final MediaPlayer.OnPreparedListener prepared,
						final MediaPlayer.OnCompletionListener completion) {
		stopAll();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			player.setDataSource(url);
			player.prepareAsync();
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer player) {
					AudioManager2.this.player.start();
					if (prepared != null) {
						prepared.onPrepared(player);
					}
				}
			});
			player.setOnCompletionListener(completion);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isPlaying() {
		return player != null && player.isPlaying();
	}
	
	/**
	 * Stopping, resetting, releasing and nulling frees the native player. isPlaying then reports
	 * false, and the next play builds a fresh player.
	 */
	public void stopPlayer() {
		if(player != null) {
			player.stop();
			player.reset();
			player.release();
			player = null;
		}
	}
	
	public String getRecordPath(final String url) {
		// Unlike getAmrPath, the key is used as given, not hashed. For example, "abc" gives
		// "<dir>/abc.amr", and null or "" gives "<dir>/record.amr".
		String fileName = TextUtils.isEmpty(url) ? "record.amr" : url + ".amr";
		return audioDir.getAbsolutePath() + File.separator + fileName;
	}
	
	public void startRecording(final String url) {
		stopRecording();
		final File file = new File(getRecordPath(url));
		// Any earlier file at this path is removed, so the new recording replaces it.
		file.delete();
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		// This records in AMR narrowband, mono, the same .amr format that the playback paths
		// expect.
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setAudioChannels(1);
		recorder.setOutputFile(file.getAbsolutePath());
		try {
			recorder.prepare();
		} catch (IOException e) {
			// The unprepared recorder is released; the caller learns of the failure.
			recorder.release();
			recorder = null;
			throw new IllegalStateException(e);
		}
		recorder.start();
	}
	
	public void startDefaultRecording() {
		startRecording(null);
	}
	
	public void stopRecording() {
		if(recorder != null) {
			// A stop right after the start throws; the recorder is released either way and the
			// caller learns of it.
			try {
				recorder.stop();
			} finally {
				recorder.reset();
				recorder.release();
				recorder = null;
			}
		}
	}
	
	public void stopAll() {
		stopPlayer();
		stopRecording();
	}

}
