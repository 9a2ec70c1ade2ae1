/*
 * Plays a chapter's sections sentence by sentence through a bound play service, shows the
 * sentences in a list and highlights the current one. The chapter and starting section come from
 * the fragment arguments, and the section list arrives later through setSections. Playback starts
 * once the view exists, the service is connected and sections are set, whichever happens last.
 * Status broadcasts from the service drive the play button icon and the loading dialog, and decide
 * when to move to the next sentence or section. A handler polls the playback position once a
 * second while audio is active. The section and sentence indexes are shared by the buttons, the
 * receiver, list clicks and the adapter.
 */
package com.mellatec.dafan.app.garden;

import android.support.annotation.Nullable;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellatec.common.fragment.BaseFragment;
import com.mellatec.common.lib.utils.ListPositionUtils;
import com.mellatec.common.lib.utils.TimeUtils;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.dafan.R;
import com.mellatec.dafan.core.data.ChapterInfo;
import com.mellatec.dafan.core.data.SectionInfo;
import com.mellatec.dafan.core.data.Sentence;
import com.mellatec.dafan.core.module.playserver.IPlayService;
import com.mellatec.dafan.core.module.playserver.MediaItem;
import com.mellatec.dafan.core.module.playserver.PlayService;
import adapter.DataAdapter;
import download.CourseDownloadManager;
import ui.dialog.WaitingDialog;

import java.util.ArrayList;
import java.util.List;

// 练习播放界面
public class CourseReadFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	/**
	 * Delay between position polls, so the progress bar updates about once a second.
	 */
	private static final long PROGRESS_INTERVAL_MS = 1000l;

	private ImageView prevButton;
	private ImageView nextButton;
	private ImageView playButton;
	private ProgressBar progressBar;
	private TextView durationView;
	private ListView listView;
	private TextView titleView;
	private WaitingDialog loadingDialog;
	private ChapterInfo chapter;

	private List<SectionInfo> sections = new ArrayList<SectionInfo>();
	/**
	 * Index into sections. It is kept within 0..sections.size()-1 by the prev/next buttons and by
	 * the auto-advance in the receiver.
	 */
	private int sectionIndex = 0;
	/**
	 * Also read by the adapter to highlight the current row, so it must be changed before
	 * notifyDataSetChanged.
	 */
	private int sentenceIndex = 0;// 播放到第几个句子
	private SentenceAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.daily_phrase_learn_layout, null,
				false);
		prevButton = (ImageView) v.findViewById(R.id.play_prev);
		nextButton = (ImageView) v.findViewById(R.id.play_next);
		playButton = (ImageView) v.findViewById(R.id.play);
		titleView = (TextView) v.findViewById(R.id.section_title);
		progressBar = (ProgressBar) v.findViewById(R.id.section_play_seekbar);
		durationView = (TextView) v.findViewById(R.id.play_duration);
		listView = (ListView) v.findViewById(R.id.section_content_list);
		listView.setOnItemClickListener(this);
		adapter = new SentenceAdapter(getActivity());
		listView.setAdapter(adapter);

		playButton.setOnClickListener(controlClickListener);
		nextButton.setOnClickListener(controlClickListener);
		prevButton.setOnClickListener(controlClickListener);

		// Progress is shown in thousandths of the duration; positionToProgress scales to this
		// maximum.
		progressBar.setMax(1000);
		loadingDialog = new WaitingDialog(getActivity());
		loadingDialog.setMessage("数据加载中，请稍后...");
		// During view creation the fragment is not resumed yet, so refreshPlayer does nothing
		// here. Display and autoplay come later from onServiceConnected or setSections.
		refreshPlayer();

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle b = getArguments();
		if (b != null) {
			// Can stay null when no arguments are given, but preparePlaylist and togglePlayback
			// read its id to look up downloaded audio.
			chapter = (ChapterInfo) b.getSerializable("chapter_info");
			sectionIndex = b.getInt("position", 0);
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(PlayService.ACTION_META_CHANGED);
		filter.addAction("play_mode_changed");
		filter.addAction(PlayService.ACTION_PREPARED);
		filter.addAction(PlayService.ACTION_STATUS_CHANGED);
		// Registered before binding so that status broadcasts sent right after the connection are
		// not lost. It is unregistered in onDestroy.
		getActivity().registerReceiver(playbackReceiver, filter);

		getActivity().bindService(new Intent(getActivity(), PlayService.class), serviceConnection,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		// The pending poll is removed first, so that after the unbind no tick calls the service.
		progressHandler.removeMessages(MSG_PROGRESS);
		getActivity().unbindService(serviceConnection);
		getActivity().unregisterReceiver(playbackReceiver);
		super.onDestroy();
	}

	/**
	 * Builds one media item per sentence of the current section and hands the list to the service
	 * starting at sentence 0. A downloaded file is used in preference to the remote URL. Nothing
	 * is sent if the section has no sentences or if its first sentence has no voice URL. The
	 * service must already be bound.
	 */
	private void preparePlaylist() {
		sentenceIndex = 0;
		List<Sentence> sentences = sections.get(sectionIndex)
				.getSentences();
		if (sentences != null && !sentences.isEmpty()
				&& !TextUtils.isEmpty(sentences.get(0).getVoiceUrl())) {
			int cnt = sentences.size();
			MediaItem[] items = new MediaItem[cnt];
			for (int i = 0; i < cnt; i++) {
				Sentence s = sentences.get(i);
				items[i] = new MediaItem();
				items[i].setId(s.getId());
				String voicePath = null;
				if (CourseDownloadManager.hasAudioFile(chapter.getId(),
						s.getId())) {
					// 检查是否有本地文件存在
					voicePath = CourseDownloadManager.getAudioPath(
							chapter.getId(), s.getId());
				} else {
					voicePath = s.getVoiceUrl();
				}
				items[i].setPath(voicePath);
			}
			try {
				playService.setPlaylist(items, sentenceIndex);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The play button cycles through three cases. If audio is playing it pauses. If it is paused
	 * it resumes. Otherwise it restarts at sentenceIndex when a playlist exists, or builds the
	 * section playlist the same way preparePlaylist does and starts at sentenceIndex.
	 */
	private void togglePlayback() {
		if (playService != null) {
			try {
				// status 2: playing, 3: paused
				if (playService.getStatus() != PlayService.STATUS_PLAYING) {
					if (playService.getStatus() == PlayService.STATUS_PAUSED) {
						playService.resume();
					} else {
						if (playService.getPlaylistSize() > 0) {
							playService.setIndex(sentenceIndex);
						} else {
							List<Sentence> sentences = sections.get(
									sectionIndex).getSentences();
							if (sentences != null
									&& !sentences.isEmpty()
									&& !TextUtils.isEmpty(sentences.get(0)
											.getVoiceUrl())) {
								int cnt = sentences.size();
								MediaItem[] items = new MediaItem[cnt];
								for (int i = 0; i < cnt; i++) {
									Sentence s = sentences.get(i);
									items[i] = new MediaItem();
									items[i].setId(s.getId());
									String voicePath = null;
									if (CourseDownloadManager.hasAudioFile(
											chapter.getId(), s.getId())) {
										// 检查是否有本地文件存在
										voicePath = CourseDownloadManager
												.getAudioPath(chapter.getId(),
														s.getId());
									} else {
										voicePath = s.getVoiceUrl();
									}
									items[i].setPath(voicePath);
								}
								playService.setPlaylist(items, sentenceIndex);
							}
						}
					}
				} else {
					playService.pause();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

	}

	public void stopPlayback() {
		try {
			if (playService != null) {
				playService.stop();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onLazyLoad() {

	}

	/**
	 * Converts a millisecond position to the 0..1000 bar scale. For example, 15000 ms of a 60000
	 * ms item gives 15000*1000/60000 = 250.
	 */
	private int positionToProgress(int position) {
		return (position * 1000) / getDuration();
	}

	/**
	 * Falls back to 1000 when the service is missing, reports no duration or throws, so
	 * positionToProgress never divides by zero.
	 */
	private int getDuration() {
		try {
			if (playService != null && playService.getDuration() > 0) {
				return playService.getDuration();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 1000;
	}

	/**
	 * Resets the controls for a newly shown section and loads its sentences into the list. The
	 * list is left as it is when the section has no sentences. The second durationView text
	 * replaces the first, so the user sees "sentence/count", for example "1/5".
	 */
	private void showSection(SectionInfo section, int position) {
		getActivity().setTitle(section.getTitle());
		playButton.setImageResource(R.drawable.icon_play);
		titleView.setText(String.format("第%d节", position + 1));
		progressBar.setProgress(positionToProgress(0));
		durationView.setText(String.format("%s/%s",
				TimeUtils.formatMillis(0, "mm:ss"),
				TimeUtils.formatMillis(getDuration(), "mm:ss")));
		durationView.setText(String.format("%d/%d", sentenceIndex + 1,
				section.getSentences() == null ? 0 : section.getSentences().size()));
		if (section.getSentences() != null && section.getSentences().size() > 0) {
			adapter.setItems(section.getSentences());
		}
	}

	/**
	 * A null list is ignored and the previous sections are kept.
	 */
	public void setSections(List<SectionInfo> sections) {
		if (sections != null) {
			this.sections = sections;
			refreshPlayer();
		}
	}

	public int getSectionIndex() {
		return sectionIndex;
	}

	/**
	 * Makes sure the first refresh that meets all the conditions starts playback only once. Later
	 * refreshes only redraw the section.
	 */
	private boolean autoPlayStarted = false;

	/**
	 * Works only when the fragment is resumed, the service is bound, the view exists and at least
	 * one section is present. It is called from onCreateView, setSections and onServiceConnected,
	 * so the last of these to be ready triggers the display.
	 */
	private void refreshPlayer() {
		if (isResumed() && playService != null && playButton != null
				&& sections != null && !sections.isEmpty()) {
			showSection(sections.get(sectionIndex), sectionIndex);
			if (!autoPlayStarted) {
				togglePlayback();
				autoPlayStarted = true;
			}
		}
	}

	private static final int MSG_PROGRESS = 12;

	private IPlayService playService;
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			playService = IPlayService.Stub.asInterface(service);
			refreshPlayer();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// When the connection is lost, polling is stopped, playback is ended and the service
			// itself is stopped. playService is then cleared, so the guarded paths skip further
			// calls.
			progressHandler.removeMessages(MSG_PROGRESS);
			try {
				playService.stop();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			getActivity().stopService(new Intent(getActivity(), PlayService.class));
			playService = null;
		}
	};

	private BroadcastReceiver playbackReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (PlayService.ACTION_META_CHANGED.equals(action)) {
				// do nothing.
			} else if (PlayService.ACTION_STATUS_CHANGED.equals(action)) {
				int status = intent.getIntExtra(PlayService.EXTRA_STATUS, PlayService.STATUS_IDLE);
				switch (status) {
				case PlayService.STATUS_IDLE:
					// Idle, stopped, completed and paused all show the play icon and stop the
					// position polling.
					playButton.setImageResource(R.drawable.icon_play);
					progressHandler.removeMessages(MSG_PROGRESS);
					break;
				case PlayService.STATUS_STOPPED:
				case PlayService.STATUS_COMPLETED:
					playButton.setImageResource(R.drawable.icon_play);
					progressHandler.removeMessages(MSG_PROGRESS);
					break;
				case PlayService.STATUS_ERROR:
					// On an error the dialog is only dismissed and a toast is shown. The play icon
					// and polling are left as they were.
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					ToastUtils.showToast("播放失败");
					break;
				case PlayService.STATUS_PAUSED:
					playButton.setImageResource(R.drawable.icon_play);
					progressHandler.removeMessages(MSG_PROGRESS);
					break;
				case PlayService.STATUS_PLAYING:
					playButton.setImageResource(R.drawable.icon_pause);
					progressHandler.sendEmptyMessage(MSG_PROGRESS);
					break;
				case PlayService.STATUS_BUFFERING:
					loadingDialog.setMessage("正在缓冲...");
					break;
				// When a sentence ends, the next step depends on the position. After the last
				// sentence of a section, a finished_section broadcast carries the section id.
				// After the last sentence of the last section, playback stops. Otherwise the
				// player either moves to the next section and rebuilds the playlist, or moves to
				// the next sentence and calls next(). Example with 3 sections: section 1, sentence
				// 4 of 5 moves on to section 2, sentence 0.
				case PlayService.STATUS_ITEM_FINISHED:
					// Assumes the current section has a non-null sentence list. A null list would
					// throw here.
					int sentenceCount = sections.get(sectionIndex)
							.getSentences().size();
					if (sentenceIndex >= sentenceCount - 1) {
						getActivity().sendBroadcast(
								new Intent("finished_section")
										.putExtra(
												"param_section_id",
												sections.get(sectionIndex)
														.getId()));
					}
					if (sectionIndex >= sections.size() - 1
							&& sentenceIndex >= sentenceCount - 1) {// 执行了最后一节的最后一句，则停止。
						try {
							playService.stop();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					} else {
						loadingDialog.setMessage("正在缓冲...");
						// The dialog stays up until PREPARED arrives for the new item.
						loadingDialog.show();
						if (sentenceIndex >= sentenceCount - 1) {// 如果是最后一句，则自动跳转到下一节。
							sectionIndex++;
							sectionIndex = Math
									.min(sectionIndex, sections.size() - 1);
							sentenceIndex = 0;
							showSection(sections.get(sectionIndex),
									sectionIndex);
							preparePlaylist();
						} else {
							sentenceIndex++;
							sentenceIndex = Math.min(sentenceIndex,
									sentenceCount - 1);
							scrollToCurrent();
							try {
								playService.next();
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
					break;
				}
			} else if (PlayService.ACTION_PREPARED.equals(action)) {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				// Polling starts here as well as on STATUS_PLAYING, so the bar moves as soon as
				// the item is ready.
				progressHandler.sendEmptyMessage(MSG_PROGRESS);
			}
		}
	};

	/**
	 * Runs on the main thread and reschedules itself every PROGRESS_INTERVAL_MS until MSG_PROGRESS
	 * is removed. Each tick reads the service position, updates the bar and refreshes the sentence
	 * counter.
	 */
	private Handler progressHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_PROGRESS:
				try {
					int pos = playService.getPosition();
					progressBar.setProgress(positionToProgress(pos));

					durationView.setText(String.format("%d/%d",
							sentenceIndex + 1,
							sections.get(sectionIndex).getSentences().size()));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// Rescheduling happens even when the read above throws, so polling continues until
				// a status change removes it.
				progressHandler.sendEmptyMessageDelayed(MSG_PROGRESS,
						PROGRESS_INTERVAL_MS);
				break;
			}
		};

	};

	private View.OnClickListener controlClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Prev and next change sections only within bounds and show a toast at either end.
			// Each move resets to the first sentence, redraws the section and sends a new
			// playlist. The loading dialog stays up until PREPARED arrives.
			if (id == R.id.play_prev) {
				if (sectionIndex <= 0) {
					ToastUtils.showToast("已经是第一节了");
				} else {
					loadingDialog.setMessage("数据加载中，请稍后...");
					loadingDialog.show();
					sectionIndex--;
					sectionIndex = Math.max(0, sectionIndex);
					sentenceIndex = 0;
					showSection(sections.get(sectionIndex), sectionIndex);
					preparePlaylist();
				}
			} else if (id == R.id.play_next) {
				if (sectionIndex >= sections.size() - 1) {
					ToastUtils.showToast("已经是最后一节了");
				} else {
					loadingDialog.setMessage("数据加载中，请稍后...");
					loadingDialog.show();
					sectionIndex++;
					sectionIndex = Math.min(sectionIndex, sections.size() - 1);
					sentenceIndex = 0;
					showSection(sections.get(sectionIndex), sectionIndex);
					preparePlaylist();
				}
			} else if (id == R.id.play) {
				togglePlayback();
			}

		}
	};

	@Override
	public void onPause() {
		super.onPause();
		// The dialog is dismissed so it is not left showing while the fragment is paused.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Converts the clicked row into a data index by skipping header rows. A negative result
		// means a header or a row outside the data, and the click is ignored.
		int index = ListPositionUtils.getDataPosition(listView.getHeaderViewsCount(),
				position, adapter.getCount());
		if (index >= 0) {
			// Clicking the sentence that is already current does nothing.
			if (sentenceIndex == index) {
				return;
			} else {
				sentenceIndex = index;

				Sentence s = sections.get(sectionIndex).getSentences()
						.get(sentenceIndex);
				// Only sentences with a voice URL are played. For others, sentenceIndex has still
				// changed, but the list is not redrawn.
				if (!TextUtils.isEmpty(s.getVoiceUrl())) {
					loadingDialog.setMessage("数据加载中，请稍后...");
					loadingDialog.show();
					try {
						playService.setIndex(sentenceIndex);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					scrollToCurrent();
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Scrolls so that two rows above the current sentence stay visible, for example sentence 5
	 * puts row 3 at the top. The scroll waits 200 ms, apparently so it runs after the list
	 * refresh, and it is skipped for the first two sentences. The highlight is refreshed in every
	 * case.
	 */
	private void scrollToCurrent() {
		if (sentenceIndex - 2 >= 0) {
			progressHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					listView.setSelection(sentenceIndex - 2);
				}
			}, 200);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Caches the two text views of a row so bindItemView avoids repeated lookups.
	 */
	class SentenceHolder {

		private TextView titleView;
		private TextView subtitleView;

		public SentenceHolder(View v) {
			titleView = (TextView) v.findViewById(R.id.sentence_title);
			subtitleView = (TextView) v.findViewById(R.id.sentence_subtitle);
		}

	}

	class SentenceAdapter extends DataAdapter<Sentence> {

		public SentenceAdapter(Context context) {
			super(context);
		}

		@Override
		protected View createItemView(LayoutInflater inflater, ViewGroup parent) {
			View v = inflater.inflate(R.layout.sentence_item_layout, null,
					false);
			v.setTag(new SentenceHolder(v));
			return v;
		}

		/**
		 * Shows the dialect text as the title and the standard text as the subtitle. The current
		 * sentence is drawn larger at alpha 220 with its subtitle visible. The other rows use
		 * alpha 128, a 14sp title and a hidden subtitle.
		 */
		@Override
		protected void bindItemView(View v, Sentence item, int position,
				ViewGroup parent) {
			SentenceHolder holder = (SentenceHolder) v.getTag();
			holder.titleView.setText(item.getDialectContent());
			holder.subtitleView.setText(item.getContent());

			Math.abs(sentenceIndex - position);
			int alpha = Math.max(Math.min(128, 140), 0);
			if (position == sentenceIndex) {
				alpha = 220;
				holder.titleView.setTextSize(18);
				holder.subtitleView.setTextSize(15);
				holder.subtitleView.setVisibility(View.VISIBLE);
			} else {
				holder.titleView.setTextSize(14);
				holder.subtitleView.setVisibility(View.GONE);
			}

			holder.titleView.setTextColor(Color.argb(alpha, 0xff, 0xff, 0xff));
			holder.subtitleView.setTextColor(Color
					.argb(alpha, 224, 222, 222));

		}

	}

}
