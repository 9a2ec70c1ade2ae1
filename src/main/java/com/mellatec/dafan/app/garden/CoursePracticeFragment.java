/*
 * Shows the sentences of one section as a list in which the selected row expands into practice
 * controls: play the reference audio, record one's own voice by long press, replay the recording,
 * or play the reference followed by the recording. The shared fields playingSentenceId and
 * playState decide how bindItem draws the selected row, and most actions change them and then call
 * notifyDataSetChanged so the rows redraw. Reference audio is played through the AudioManager2
 * singleton, from a downloaded file when one exists and otherwise from the sentence URL.
 * Recordings are stored at AudioManager2's record path keyed by sentence id, and their length in
 * seconds is kept in PreferenceStore. The host activity supplies the list through setSections, and
 * the section shown is the one at the index given in the arguments.
 */
package com.mellatec.dafan.app.garden;

import adapter.DataAdapter;
import android.support.annotation.Nullable;
import app.audio.AudioManager2;
import download.CourseDownloadManager;
import prefs.PreferenceStore;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellatec.common.fragment.BaseFragment;
import com.mellatec.common.view.LongPressImageView;
import com.mellatec.dafan.R;
import com.mellatec.dafan.core.data.ChapterInfo;
import com.mellatec.dafan.core.data.SectionInfo;
import com.mellatec.dafan.core.data.Sentence;

import java.io.File;
import java.util.List;

public class CoursePracticeFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	
	private ListView listView;
	private View volumePanel;
	private ImageView volumeImage;
	private List<SectionInfo> sections;
	/**
	 * Index into sections of the section whose sentences are listed; fixed once read from the
	 * arguments.
	 */
	private int position;
	private ChapterInfo chapter;
	private SentenceAdapter adapter;
	
	/**
	 * Adapter row that is expanded; -1 means no row is selected.
	 */
	private int selectedIndex = -1;
	private int recordingSentenceId;
	/**
	 * Set when recording starts and read on release to compute the recorded length.
	 */
	private long recordStartTime;
	
	/**
	 * Sentence whose audio is playing, or -1 when none; also compared with the first sentence to
	 * avoid restarting audio that is already playing.
	 */
	private int playingSentenceId;
	/**
	 * STATE_NONE while reference audio plays and STATE_PLAYING while a recording plays; bindItem
	 * picks animations and the record button state from it.
	 */
	private int playState = STATE_NONE;
	private static final int STATE_NONE = 0;
	private static final int STATE_RECORDING = 1;
	private static final int STATE_PLAYING = 1;
	private static final int RECORD_TIMER_INTERVAL = 1000;
	
	private static final String RECORD_KEY_PREFIX = "record_";
	
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle b = getArguments();
		if(b != null){
			chapter = (ChapterInfo) b.getSerializable("chapter_info");
			position = b.getInt("position", 0);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.course_pratice_layou, null, false);
		
		listView = (ListView) v.findViewById(R.id.practice_listview);
		volumePanel = v.findViewById(R.id.volume_panel);
		volumeImage = (ImageView) v.findViewById(R.id.voice_volume);
		
		adapter = new SentenceAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		hideVolumePanel();
		
		// sections can already be present when setSections ran before the view existed, as the
		// activity does right after creating this fragment.
		if(sections != null && !sections.isEmpty()){
			adapter.setItems(sections.get(position).getSentences());
		}
		
		return v;
	}
	
	private void showVolumePanel(){
		volumePanel.setVisibility(View.VISIBLE);
		
		// The drawable is cast to AnimationDrawable and started, so the volume icon animates while
		// recording.
		AnimationDrawable anim = (AnimationDrawable)getResources().getDrawable(R.drawable.icon_volume);
		volumeImage.setImageDrawable(anim);
		anim.start();
	}
	
	private void hideVolumePanel(){
		if(volumeImage != null){
			// Resets the icon to a static frame, stopping the visible animation.
			volumeImage.setImageResource(R.drawable.icon_volume_1);
		}
		
		if(volumePanel != null){
			volumePanel.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onInitData() {
		
	}
	

	@Override
	public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		
		// When the list is ready at view creation, the first sentence is selected and played
		// unless it is already the one playing; this requires the section at position to hold at
		// least one sentence.
		if(sections == null || sections.isEmpty()){
		}else{
			if(playingSentenceId != sections.get(position).getSentences().get(0).getId()){
				selectedIndex = 0;
				playSentenceAudio(sections.get(position).getSentences().get(0));
			}
		}
	}
	
	/**
	 * A null list is ignored. Before the fragment is resumed the list is only stored, and
	 * onCreateView and onViewCreated pick it up; after that the rows refresh and the first
	 * sentence is auto-played as in onViewCreated.
	 */
	public void setSections(List<SectionInfo> sections){
		if(sections != null){
			this.sections = sections;
			if(isResumed()){
				if(this.sections != null && !this.sections.isEmpty()){
					adapter.setItems(this.sections.get(position).getSentences());
					
					if(playingSentenceId != this.sections.get(position).getSentences().get(0).getId()){
						selectedIndex = 0;
						playSentenceAudio(this.sections.get(position).getSentences().get(0));
					}
				}
			}
		}
	}
	
	/**
	 * Caches each row's child views; it is stored as the row view's tag and read back on bind.
	 */
	class SentenceViewHolder{
		private TextView dialectText;
		private TextView contentText;
		private LongPressImageView recordButton;
		private ImageView playButton;
		private ImageView playAnimView;
		private View itemView;
		private View actionView;
		
		private TextView compareText;
		
		private View voiceBanner;
		private ImageView voiceAnimView;
		private TextView durationText;
		
		public SentenceViewHolder(View itemView){
			this.itemView = itemView;
			this.dialectText = (TextView) itemView.findViewById(R.id.sentence);
			this.contentText = (TextView) itemView.findViewById(R.id.sentence_def);
			this.actionView = itemView.findViewById(R.id.practice_action);
			this.playButton = (ImageView) itemView.findViewById(R.id.practice_play);
			this.playAnimView = (ImageView) itemView.findViewById(R.id.practice_play_ani);
			this.recordButton = (LongPressImageView) itemView.findViewById(R.id.practice_record);
			this.voiceBanner = itemView.findViewById(R.id.practice_voice_banner);
			this.voiceAnimView = (ImageView) itemView.findViewById(R.id.practice_voice_ani);
			this.durationText = (TextView) itemView.findViewById(R.id.practice_voice_duration);
			this.compareText = (TextView) itemView.findViewById(R.id.practice_compare);
		}
		
		public void showPlayButton(){
			playButton.setVisibility(View.VISIBLE);
			playAnimView.clearAnimation();
			playAnimView.setVisibility(View.INVISIBLE);
		}
		
		public void startPlayAnim(){
			playButton.setVisibility(View.INVISIBLE);
			playAnimView.setVisibility(View.VISIBLE);

			AnimationDrawable anim = (AnimationDrawable)getResources().getDrawable(R.drawable.icon_play_ani);
			playAnimView.setImageDrawable(anim);
			anim.start();
		}
		
		public void startVoiceAnim(){
			// The voice animation only runs when the banner is visible, that is, when a recording
			// exists.
			if(View.VISIBLE == voiceBanner.getVisibility()){
				AnimationDrawable anim = (AnimationDrawable)getResources().getDrawable(R.drawable.icon_practice_voice_ani);
				voiceAnimView.setImageDrawable(anim);
				anim.start();
			}
		}
		
		public void showVoiceStatic(){
			if(View.VISIBLE == voiceBanner.getVisibility()){
				voiceAnimView.setImageResource(R.drawable.icon_voice_ani_4);
			}
		}
		
		public void showAction(){
			actionView.setVisibility(View.VISIBLE);
		}
		
		public void hideAction(){
			actionView.setVisibility(View.GONE);
		}
	}

	class SentenceAdapter extends DataAdapter<Sentence>{

		public SentenceAdapter(Context context) {
			super(context);
		}

		@Override
		protected View createItemView(LayoutInflater inflater, ViewGroup parent) {
			View v = inflater.inflate(R.layout.course_practice_item_layout, null, false);
			SentenceViewHolder holder = new SentenceViewHolder(v);
			v.setTag(holder);
			return v;
		}

		@Override
		protected void bindItemView(View view, final Sentence item, final int position,
				ViewGroup parent) {
			SentenceViewHolder holder = (SentenceViewHolder)view.getTag();
			
			bindItem(holder, item, position);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// Tapping the row that is already selected does nothing. Otherwise all audio stops, the
		// row is reselected and the tapped sentence's reference audio starts.
		if(selectedIndex != position){
			selectedIndex = position;
			playingSentenceId = -1;
			
			AudioManager2.getInstance(getActivity()).stopAll();
			this.adapter.notifyDataSetChanged();
			playSentenceAudio(sections.get(this.position).getSentences().get(position));
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Audio stops with the fragment and the playing id is cleared so the rows show no playing
		// state when they are drawn again.
		AudioManager2.getInstance(getActivity()).stopAll();
		playingSentenceId = -1;
		adapter.notifyDataSetChanged();
	}
	
	private void bindItem(final SentenceViewHolder holder, final Sentence sentence, final int index){
		holder.dialectText.setText(sentence.getDialectContent());
		holder.contentText.setText(sentence.getContent());
		// Unselected rows are drawn collapsed on grey; only the selected row is white and shows
		// its controls.
		if(selectedIndex == index){
			holder.itemView.setBackgroundColor(0xffffffff);
			holder.showAction();
			
			File record = new File(AudioManager2.getInstance(getActivity()).getRecordPath(String.valueOf(sentence.getId())));
			int duration = getRecordDuration(sentence.getId());
			
			// The recording banner and the compare link appear only when the file exists and a
			// positive length is stored, so a file with stored length 0 stays hidden.
			holder.voiceBanner.setVisibility(record.exists() && duration > 0 ? View.VISIBLE : View.GONE);
			holder.compareText.setVisibility(record.exists() && duration > 0 ? View.VISIBLE : View.GONE);
			// A stored length of 3 shows as 3''.
			holder.durationText.setText(String.format("%d''" , duration));
			
			if(playingSentenceId == sentence.getId()){
				// While reference audio plays, recording is disabled and the play animation runs;
				// while the recording plays, recording is enabled and the voice banner animates.
				if(playState == STATE_NONE){
					holder.recordButton.setEnabled(false);
					holder.recordButton.setImageResource(R.drawable.icon_practice_voice_disable);
					holder.startPlayAnim();
					holder.showVoiceStatic();
				}else{
					holder.recordButton.setEnabled(true);
					holder.recordButton.setImageResource(R.drawable.icon_practice_voice_normal);
					holder.showPlayButton();
					holder.startVoiceAnim();
				}
			}else{
				holder.recordButton.setEnabled(true);
				holder.recordButton.setImageResource(R.drawable.icon_practice_voice_normal);
				holder.showPlayButton();
				holder.showVoiceStatic();
			}
		}else{
			holder.itemView.setBackgroundColor(0xFFF2F2F2);
			holder.hideAction();
		}
		
		// Listeners are set on every bind because row views are reused; each closure captures the
		// sentence and index of this bind.
		holder.playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playSentenceAudio(sentence);
			}
		});
		
		holder.voiceBanner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playRecordedAudio(sentence);
			}
		});
		
		holder.compareText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playAudioThenRecord(sentence);
			}
		});
		
		holder.recordButton.setOnLongPressListener(new LongPressImageView.LongPressListener() {
			
			@Override
			public void onShortPress() {
				
			}
			
			@Override
			public void onPressUp() {
				holder.recordButton.setImageResource(R.drawable.icon_practice_voice_normal);
				AudioManager2.getInstance(getActivity()).stopRecording();
				hideVolumePanel();
				// Elapsed seconds are rounded up before saving, e.g. 2300 ms becomes 2.3 and is
				// stored as 3.
				float usedTime = (System.currentTimeMillis() - recordStartTime)/1000.0f;
				saveRecordDuration(sentence.getId(), (int)Math.ceil(usedTime));
				recordStartTime = System.currentTimeMillis();

				// The list refreshes 200 ms later, when bindItem rereads the file and the saved
				// length to show the banner.
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				}, 200);
			}
			
			@Override
			public void onLongPress() {
				// Any playback is stopped and the playing id cleared so the row draws its idle
				// state; recording then starts keyed by the sentence id, and only this row is
				// rebound.
				holder.recordButton.setImageResource(R.drawable.icon_practice_voice_pressed);
				playingSentenceId = -1;
				AudioManager2.getInstance(getActivity()).stopAll();
				recordingSentenceId = sentence.getId();
				recordStartTime = System.currentTimeMillis();
				AudioManager2.getInstance(getActivity()).startRecording(String.valueOf(sentence.getId()));
				
				showVolumePanel();
				refreshItemAt(index);
			}
		});
	}
	
	private void playSentenceAudio(final Sentence sentence){
		// The state is set before playback starts so the refresh at the end of this method already
		// shows the play animation; completion clears it again.
		playingSentenceId = sentence.getId();
		playState = STATE_NONE; 
		
		MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				playingSentenceId = -1;
				adapter.notifyDataSetChanged();
			}
		};
		
		// A downloaded file takes precedence over streaming the sentence URL.
		if(CourseDownloadManager.hasAudioFile(chapter.getId(), sentence.getId())){
			File f = new File(CourseDownloadManager.getAudioPath(chapter.getId(), sentence.getId()));
			AudioManager2.getInstance(getActivity()).playFile(f, null, completionListener);
		}else{
			AudioManager2.getInstance(getActivity()).playUrl(sentence.getVoiceUrl(), null, completionListener);
		}
		
		adapter.notifyDataSetChanged();
	}
	
	private void playRecordedAudio(final Sentence sentence){
		File f = new File(AudioManager2.getInstance(getActivity()).getRecordPath(String.valueOf(sentence.getId())));
		// Without a recording file nothing plays and the playing id is cleared so no row shows a
		// playing state.
		if(f.exists()){
			playingSentenceId = sentence.getId();
			playState = STATE_PLAYING;
			AudioManager2.getInstance(getActivity()).playFile(f, null, new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					playingSentenceId = -1;
					adapter.notifyDataSetChanged();
				}
			});
		}else{
			playingSentenceId = -1;
		}
		adapter.notifyDataSetChanged();
	}
	
	private void playAudioThenRecord(final Sentence sentence){
		// Plays the reference audio and, on completion, chains into playRecordedAudio, which
		// switches playState to STATE_PLAYING for the second half.
		playingSentenceId = sentence.getId();
		playState = STATE_NONE; 
		
		MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				playingSentenceId = -1;
				playRecordedAudio(sentence);
			}
		};
		
		if(CourseDownloadManager.hasAudioFile(chapter.getId(), sentence.getId())){
			File f = new File(CourseDownloadManager.getAudioPath(chapter.getId(), sentence.getId()));
			AudioManager2.getInstance(getActivity()).playFile(f, null, completionListener);
		}else{
			AudioManager2.getInstance(getActivity()).playUrl(sentence.getVoiceUrl(), null, completionListener);
		}
		
		adapter.notifyDataSetChanged();
	}
	
	private int getRecordDuration(int sentenceId){
		// Returns 0 for a sentence never recorded, which keeps its banner hidden.
		return PreferenceStore.getInt(RECORD_KEY_PREFIX + sentenceId, 0);
	}
	
	public void saveRecordDuration(int sentenceId, int seconds){
		PreferenceStore.putInt(RECORD_KEY_PREFIX + sentenceId, seconds);
	}
	
	private void refreshItemAt(int position){
		// Converts the adapter position into a child index of the list view, e.g. position 5 with
		// first visible row 3 gives child 2; positions above the first visible row are skipped.
		int visiblePosition = listView.getFirstVisiblePosition();
		if((position - visiblePosition) >= 0){
			SentenceViewHolder holder = (SentenceViewHolder) listView.getChildAt(position - visiblePosition).getTag();  
			bindItem(holder, sections.get(this.position).getSentences().get(position), position);
		}
	}

}
