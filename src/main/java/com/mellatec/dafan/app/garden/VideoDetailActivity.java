/*
 * Shows one video: it binds the VideoInfo from the launch intent, fetches the full detail from the
 * server, then prepares Vitamio playback and loads pages of comments. Commenting, liking and
 * sharing run only when AccountManager.accept allows it, and each server success updates its
 * counter and calls setResult(RESULT_OK) for the caller. One Handler drives two delayed messages:
 * hiding the control panel after 2 s and refreshing the progress label every second. The fields
 * prepared, playbackPosition, pausedByCall and activityResumed are shared by the play button, the
 * seek bar, the phone-call listener and the lifecycle methods.
 */
package com.mellatec.dafan.app.garden;

import app.shared.VitamioInitializer;
import app.shared.VitamioInitializer.InitCallback;

import app.share.ShareHelper;

import account.AccountManager;
import account.AccountManager.UserInfoListener;

import adapter.DataAdapter;

import ui.dialog.ButtonDialog;
import ui.dialog.Dialogs;
import ui.dialog.MessageDialog;
import ui.dialog.ShareDialog;
import ui.dialog.WaitingDialog;

import com.mellatec.dafan.R;
import com.mellatec.dafan.app.component.InputDialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.mellatec.common.DownloadState;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.emoji.EmoticonManager;
import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.common.lib.utils.ImageLoader;
import com.mellatec.common.lib.utils.LogUtils;
import com.mellatec.common.lib.utils.TimeUtils;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.common.view.LoadMoreFooter;
import com.mellatec.dafan.core.api.BaseAPI.APIRequestListener;
import com.mellatec.dafan.core.api.SelfStudyAPI;
import com.mellatec.dafan.core.data.CommentVideoResult;
import com.mellatec.dafan.core.data.LikeResult;
import com.mellatec.dafan.core.data.ShareResult;
import com.mellatec.dafan.core.data.UserInfo;
import com.mellatec.dafan.core.data.VideoCommentInfo;
import com.mellatec.dafan.core.data.VideoCommentResult;
import com.mellatec.dafan.core.data.VideoInfo;
import com.mellatec.dafan.core.data.VideoInfoResult;
import com.umeng.scrshot.adapter.UMBaseAdapter;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMSsoHandler;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频详情Activity
 */
public class VideoDetailActivity extends StickActionBarActivity implements
		UserInfoListener,OnItemClickListener {
	
	private static final int MSG_HIDE_PANEL = 1;//隐藏播放控制面板
	private static final int MSG_UPDATE_PROGRESS = 2;//更新播放进度
	
	private static final long HIDE_DELAY_MS = 2000; //隐藏播放控制条延时
	private static final long PROGRESS_INTERVAL_MS = 1000; //进度条更新时间间隔 1s
	
	/**
	 * The %s receives the share URL for Weibo and Qzone and an empty string for the WeChat and QQ
	 * shares, which pass the URL as a separate argument.
	 */
	private static final String SHARE_TEXT_FORMAT = "经典电影高潮片断上海话配音，真是醉了~%s";
	
	/**
	 * Tapping this view brings the action panel back and restarts its hide timer.
	 */
	private View videoPanel;
	
	private View actionPanel; //播放面板
	
	private VideoView videoView; //播放视图
	private ProgressBar loadingProgress; //加载进度条
	
	private SeekBar seekBar; //进度拖动条
	private TextView durationText; //播放时间显示
	private ImageView playButton; //播放暂停按钮
	private ListView commentList;
	
	private ImageView inputIcon;
	private TextView commentCount;
	private ImageView peakIcon;
	private TextView peakCount;
	private ImageView shareIcon;
	private TextView shareCount;
	
	private View inputPanel; //输入面板
	private View peakPanel; //赞赏面板
	private View sharePanel; //分享面板
	
	/**
	 * Set first from the intent extra, then replaced by the server's copy in onVideoInfoLoaded.
	 */
	private VideoInfo videoInfo;
	
	private CommentAdapter commentAdapter;
	private LoadMoreFooter loadMoreFooter;
	/**
	 * Paging cursor taken from the server's offsetId. Offset 0 asks for the first page and clears
	 * the list, and a value <= 0 after a load means there are no more pages.
	 */
	private int commentOffset;
	/**
	 * The adapter is given this same list, and a newly posted comment is inserted at index 0.
	 */
	private List<VideoCommentInfo> comments = new ArrayList<VideoCommentInfo>();

	private WaitingDialog loadingDialog;
	private InputDialog commentDialog;
	
	private boolean prepared; //视频是否准备就绪
	private long playbackPosition; //暂停时视频进度信息
	private boolean pausedByCall; //是否因来电暂停
	private boolean activityResumed; //界面是否在前台

	/**
	 * Recorded before each share call, because onStart receives no platform argument and must know
	 * which platform began.
	 */
	private SHARE_MEDIA sharePlatform;
	/**
	 * Time of the last share report in milliseconds, used by shareVideo's throttle.
	 */
	private long lastShareTime;
	
	/**
	 * Captured in onPrepared and null until then, so the frame adapter returns null before the
	 * video is prepared.
	 */
	private MediaPlayer mediaPlayer;
	
	/**
	 * Created while the activity is constructed on the main thread, so both messages are handled
	 * on the UI thread and may touch views directly.
	 */
	private Handler handler = new Handler(){
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_HIDE_PANEL:
				hideActionPanel();
				break;

			case MSG_UPDATE_PROGRESS:
				// The seek bar works in whole seconds. For example, a duration of 125400 ms and a
				// position of 61900 ms give 125 and 61, so the bar is set to 61 of a max of 125.
				long total = videoView.getDuration();
				long current = videoView.getCurrentPosition();
				
				int totalTime = (int) (total/1000);
				int curTime = (int) (current / 1000);
				
				seekBar.setProgress(curTime);
				
				durationText.setText(String.format("%s/%s", TimeUtils.formatTime(curTime), TimeUtils.formatTime(totalTime)));
			
				// The tick reschedules itself only while the position is before the end, so the
				// loop stops by itself at completion. removeMessages keeps at most one tick
				// pending.
				if(videoView.getCurrentPosition() < videoView.getDuration()){
					handler.removeMessages(MSG_UPDATE_PROGRESS);
					handler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, PROGRESS_INTERVAL_MS);
				}
				
				break;
			}
		};
	};
	
	/**
	 * Registered for call-state events in onCreate and set to LISTEN_NONE in onDestroy.
	 */
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
			case TelephonyManager.CALL_STATE_OFFHOOK:
				// The position is saved when a call pauses playing video, and restored on
				// idle. Only the last saved value is kept.
				if(videoView.isPlaying()){
					playbackPosition = videoView.getCurrentPosition();
					videoView.pause();
					pausedByCall = true;
				}
				break;

			case TelephonyManager.CALL_STATE_IDLE:
				// Playback resumes only if this listener paused it and the screen is in the
				// foreground. If the call ends while the activity is paused, the flag is still
				// cleared and the video stays paused.
				if(pausedByCall && activityResumed){
					videoView.seekTo(playbackPosition);
					videoView.start();
					playButton.setImageResource(R.drawable.icon_pause);
					handler.removeMessages(MSG_UPDATE_PROGRESS);
					handler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, PROGRESS_INTERVAL_MS);
				}
				pausedByCall = false;
				break;
			}
		}

	};
	
	/**
	 * Every view is looked up before onNewIntent runs, because bindVideoInfo writes to the count
	 * views straight away.
	 */
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle("影视标题");
		
		setContentView(R.layout.video_detail_layout);
		
		videoPanel = findViewById(R.id.video_panel);
		actionPanel = findViewById(R.id.video_action_panel);
		videoView = (VideoView) findViewById(R.id.video_view);
		loadingProgress = (ProgressBar) findViewById(R.id._video_loading);
		
		seekBar = (SeekBar) findViewById(R.id.video_play_seekbar);
		durationText = (TextView) findViewById(R.id.video_duration);
		playButton = (ImageView) findViewById(R.id.video_play_button);
		commentList = (ListView) findViewById(R.id.video_comment_list);
		
		inputIcon = (ImageView) findViewById(R.id.video_input_icon);
		commentCount = (TextView) findViewById(R.id.comment_count);
		peakIcon = (ImageView) findViewById(R.id.video_peak_icon);
		peakCount = (TextView) findViewById(R.id.peak_count);
		shareIcon = (ImageView) findViewById(R.id.video_share_icon);
		shareCount = (TextView) findViewById(R.id.share_count);
		
		inputPanel = findViewById(R.id.input_panel);
		peakPanel = findViewById(R.id.peak_panel);
		sharePanel = findViewById(R.id.share_panel);
		
		// The activity itself handles these clicks, and onClick tells them apart by view id.
		inputPanel.setOnClickListener(this);
		peakPanel.setOnClickListener(this);
		sharePanel.setOnClickListener(this);
		videoPanel.setOnClickListener(this);
		
		playButton.setOnClickListener(this);
		
		// Each footer tap requests the page that starts at the current cursor, which also retries
		// a page that failed to load.
		loadMoreFooter = new LoadMoreFooter(getLayoutInflater(), new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadComments(commentOffset);
			}
		});
		loadMoreFooter.setState(DownloadState.IDLE);
		commentList.addFooterView(loadMoreFooter.getView());
		commentAdapter = new CommentAdapter(this);
		commentList.setAdapter(commentAdapter);
		commentList.setOnItemClickListener(this);
		
		// Dragging the bar stops the progress tick, and releasing it seeks and always starts
		// playback, even if the video was paused.
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				handler.removeMessages(MSG_UPDATE_PROGRESS);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int progress = seekBar.getProgress();
				
				// Progress is in seconds, so 75 seeks to 75000 ms.
				videoView.seekTo(progress * 1000);
				videoView.start();
				playButton.setImageResource(R.drawable.icon_pause);
				
				handler.removeMessages(MSG_UPDATE_PROGRESS);
				handler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, PROGRESS_INTERVAL_MS);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags rewrite the label here, because the tick already writes it when
				// it calls setProgress.
				if(fromUser){
					int totalTime = (int) (videoView.getDuration()/1000);
					
					durationText.setText(String.format("%s/%s", TimeUtils.formatTime(progress), TimeUtils.formatTime(totalTime)));
				}
			}
		});
		
		// The launch intent goes through the same path as any later intent.
		onNewIntent(getIntent());
		
		AccountManager.getInstance().addListener(this);
		
		// Registered once for the activity's lifetime and unregistered in onDestroy.
		ShareHelper.getInstance(this).getSocialService().registerListener(shareListener);
	
		((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE))
				.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		
	};
	
	/**
	 * Reads the VideoInfo under the key "video_info" that start() puts in, shows its counts at
	 * once, then requests the full detail with autoplay on. The panel hide timer restarts for
	 * every new intent.
	 */
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(null != intent){
			videoInfo = (VideoInfo) intent.getSerializableExtra("video_info");
			
			bindVideoInfo(videoInfo);
			
			loadVideoDetail(videoInfo.getId(),true);
			
			if(handler.hasMessages(MSG_HIDE_PANEL)){//延时清除工具面板
				handler.removeMessages(MSG_HIDE_PANEL);
			}
			handler.sendEmptyMessageDelayed(MSG_HIDE_PANEL, HIDE_DELAY_MS);
		}
	}
	
	/**
	 * The counts are written as plain decimals. An isFav value of 1 shows the selected like icon,
	 * and any other value shows the normal one.
	 */
	private void bindVideoInfo(VideoInfo videoInfo){
		setTitle(videoInfo.getTitle());
		commentCount.setText(String.format("%d", videoInfo.getCommentcount()));
		peakCount.setText(String.format("%d", videoInfo.getLikeCount()));
		shareCount.setText(String.format("%d", videoInfo.getShareCount()));
	
		peakIcon.setImageResource(videoInfo.getIsFav() == 1 ? R.drawable.icon_video_peak_selected : R.drawable.icon_video_peak_normal);
	}
	
	/**
	 * Shows the spinner and waits for Vitamio to finish initialising before it sets the URL and
	 * listeners on the VideoView. The retry button in the error dialog calls this method again.
	 */
	private void preparePlayer(){
		loadingProgress.setVisibility(View.VISIBLE);
		
		VitamioInitializer.initVitamio(this, new InitCallback() {
			
			@Override
			public void onInitFinished() {
				
				// Uses the URL from the current videoInfo, which after loadVideoDetail is the
				// server's copy.
				videoView.setVideoURI(Uri.parse(videoInfo.getUrl()));
				
				videoView.setVideoQuality(0);
				videoView.requestFocus();

				videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer mp) {
						mediaPlayer = mp;
						mediaPlayer.setPlaybackSpeed(1.0f);
						
						// The play button can start playback only once this flag is true.
						prepared = true;
						loadingProgress.setVisibility(View.GONE);
						playButton.setImageResource(R.drawable.icon_pause);
						
						int totalTime = (int) (videoView.getDuration()/1000);
						int curTime = (int) (videoView.getCurrentPosition()/1000);
						
						// Setting the max in seconds keeps it in the same units as the tick's
						// setProgress.
						seekBar.setMax(totalTime);
						seekBar.setProgress(curTime);
						durationText.setText(String.format("%s/%s", TimeUtils.formatTime(curTime),TimeUtils.formatTime(totalTime)));
						
						handler.removeMessages(MSG_UPDATE_PROGRESS);
						handler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, PROGRESS_INTERVAL_MS);
					}
				});

				videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// This only hides the spinner. The progress loop ends by itself through
						// its position check.
						loadingProgress.setVisibility(View.GONE);
					}
				});
				videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						// Clears prepared, which stops the play button from starting playback
						// until a retry prepares the video again. Returning true marks the error
						// as handled.
						prepared = false;
						loadingProgress.setVisibility(View.GONE);
						playButton.setImageResource(R.drawable.icon_play);
						handler.removeMessages(MSG_UPDATE_PROGRESS);
						Dialogs.showAlertDialog(VideoDetailActivity.this,
								"提示", "视频播放失败，是否重试?", "重试", new ButtonDialog.Callback<MessageDialog>() {
									
									@Override
									public void onResult(MessageDialog data) {
										preparePlayer();
									}
								}, "取消", null);
						return true;
					}
				});
				videoView.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
					@Override
					public void onBufferingUpdate(MediaPlayer mp, int percent) {
						// The spinner hides once buffering reaches 4 percent. A value of 3 keeps
						// it visible, and a value of 4 or more hides it.
						loadingProgress.setVisibility(percent >= 4 ? View.GONE
								: View.VISIBLE);
					}
				});
				videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
					@Override
					public boolean onInfo(MediaPlayer mp, int what, int extra) {
						// Only info code 702 changes the UI. Every code returns true.
						if (702 == what) {
							loadingProgress.setVisibility(View.GONE);
						}

						return true;
					}
				});
			}
		});
	}
	
	/**
	 * Requests one page of comments from the given cursor. The footer shows STARTED until the
	 * reply arrives, and the callbacks then update the shared list and the cursor.
	 */
	private void loadComments(final int offset)  {
		
		loadMoreFooter.setState(DownloadState.STARTED);
		
		SelfStudyAPI.requestVideoComments(videoInfo.getId(),offset,new APIRequestListener() {
			
			@Override
			public void onAPIRequestSuccess(Object responseObj) {
				onCommentsLoaded((VideoCommentResult) responseObj);
			}
			
			@Override
			public void onAPIRequestFail(Object responseObj, String errMsg) {
				onCommentsFailed((VideoCommentResult) responseObj, errMsg);
			}
			
			void onCommentsLoaded(VideoCommentResult r) {
				
				// A first-page load replaces the list instead of appending, so reloading after a
				// refresh does not duplicate rows.
				if(offset == 0){
					comments.clear();
				}
				
				// The cursor for the next page is stored before the rows are appended.
				commentOffset = r.getExtra().getOffsetId();
				
				List<VideoCommentInfo> listInfos = r.getInfos();
				
				// A page with rows sets the footer to SUCCESSFUL, and an empty page sets it to
				// COMPLETE.
				if (listInfos != null && listInfos.size() > 0) {
					comments.addAll(listInfos);
					commentAdapter.setItems(comments);
					if (loadMoreFooter != null) {
						loadMoreFooter.setState(DownloadState.SUCCESSFUL);
					}
				} else {
					commentAdapter.setItems(comments);
					if (loadMoreFooter != null) {
						loadMoreFooter.setState(DownloadState.COMPLETE);
					}
				}

				// When the cursor is <= 0 the footer message is replaced: "暂无评论" (no comments) if
				// the list is empty, otherwise "没有更多数据" (no more data).
				if (commentOffset <= 0) {
					if (loadMoreFooter != null) {
						loadMoreFooter.setState(DownloadState.COMPLETE, 
								comments.isEmpty() ? "暂无评论" : "没有更多数据");
					}
				}
				
			}
			
			void onCommentsFailed(VideoCommentResult r, String errMsg) {
				if (loadMoreFooter != null) {
					// commentOffset is left unchanged, so a footer tap asks for the same page
					// again.
					loadMoreFooter.setState(DownloadState.FAILED);
				}
			}
		});
		
	}
	
	private void showActionPanel(){
		actionPanel.setVisibility(View.VISIBLE);
		actionPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_bottom_in));
	}
	
	private void hideActionPanel(){
		actionPanel.setVisibility(View.GONE);
		actionPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_bottom_out));
	}
	
	/**
	 * Each call opens a new waiting dialog. On success it rebinds the screen, prepares playback
	 * only when autoPlay is true, and reloads comments from the first page. onNewIntent passes
	 * true and onLogin passes false, so a refresh after login does not restart the player.
	 */
	private void loadVideoDetail(final int videoId,final boolean autoPlay) {

		loadingDialog = new WaitingDialog(this);
		loadingDialog.show();

		SelfStudyAPI.requestVideoDetailInfo(videoId,new APIRequestListener() {

			@Override
			public void onAPIRequestSuccess(Object responseObj) {
				onVideoInfoLoaded((VideoInfoResult) responseObj);
			}

			@Override
			public void onAPIRequestFail(Object responseObj, String errMsg) {
				onVideoInfoFailed((VideoInfoResult) responseObj, errMsg);
			}

			void onVideoInfoLoaded(VideoInfoResult r) {
				
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}

				videoInfo = r.getVideoInfo();
				
				bindVideoInfo(videoInfo);
				
				if(autoPlay){
					preparePlayer();
				}
				
				// Resetting the cursor to 0 makes loadComments clear the old list.
				commentOffset = 0;
				loadComments(commentOffset);
			}

			void onVideoInfoFailed(VideoInfoResult r, String errMsg) {

				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				
				// The retry button repeats the request with the same id and autoPlay flag.
				Dialogs.showAlertDialog(VideoDetailActivity.this,
						"提示", "获取数据失败，是否重试?", "重试", new ButtonDialog.Callback<MessageDialog>() {
							
							@Override
							public void onResult(MessageDialog data) {
								loadVideoDetail(videoId,autoPlay);
							}
						}, "取消", null);
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		// The parent class handles the click first, then this method dispatches on the clicked
		// view's id.
		super.onClick(v);
		int id = v.getId();
		
		if(id == R.id.input_panel){//评论
			if(AccountManager.getInstance().accept(this)){
				commentDialog = new InputDialog(this, new InputDialog.InputSendListener() {
					
					@Override
					public void onSend(String text) {
						
						// The dialog is closed before the request is sent. The sent text stays
						// captured in the callback for the local comment.
						commentDialog.dismiss();
						SelfStudyAPI.commentVideo(videoInfo.getId(), text, new APIRequestListener(){

							@Override
							public void onAPIRequestSuccess(Object responseObj) {
								onCommentSuccess((CommentVideoResult) responseObj);
							}

							@Override
							public void onAPIRequestFail(Object responseObj,
									String errMsg) {
								onCommentFailed((CommentVideoResult) responseObj,errMsg);
							}
							
							void onCommentSuccess(CommentVideoResult result){
								
								// The comment count comes from the server response, not from
								// adding one locally.
								commentCount.setText(String.format("%d",result.getCommentVideo().getCommentCount()));
								
								UserInfo user = AccountManager.getInstance().getUserInfo();
								
								// The new comment is built from the logged-in user and the sent
								// text, then placed at the head of the list, so no reload is
								// needed.
								VideoCommentInfo comment = new VideoCommentInfo();
								comment.setId(result.getCommentVideo().getCommentId());
								comment.setGender(user.getGender());
								comment.setAvatar(user.getAvatar());
								comment.setUserId(user.getUserId());
								comment.setNickname(user.getNickName());
								comment.setContent(text);
								
								comments.add(0, comment);
								commentAdapter.setItems(comments);
								
								// With no further pages, the footer text is refreshed, because the
								// list can no longer be empty. For example, "暂无评论" becomes
								// "没有更多数据".
								if (commentOffset <= 0) {
									loadMoreFooter.setState(DownloadState.COMPLETE, comments.isEmpty() ? "暂无评论" : "没有更多数据");
								}
								
								setResult(RESULT_OK);
							}
							
							void onCommentFailed(CommentVideoResult result,String errMsg){
								ToastUtils.showToast(result.getMessage());
							}
						});
					}
				});
				commentDialog.show();
			}
			
		}else if(id == R.id.peak_panel){//赞
			if(AccountManager.getInstance().accept(this)){
				
				// The request is chosen by the current flag: 1 unlikes and anything else likes.
				// The flag changes only when the server succeeds, so taps before the reply arrives
				// send the same request again.
				if(videoInfo.getIsFav() == 1){
					
					SelfStudyAPI.unlikeVideo(videoInfo.getId(), new APIRequestListener() {
						
						@Override
						public void onAPIRequestSuccess(Object responseObj) {
							onUnlikeSuccess((LikeResult) responseObj);
						}
						
						@Override
						public void onAPIRequestFail(Object responseObj, String errMsg) {
							onUnlikeFailed((LikeResult) responseObj, errMsg);
						}
						
						void onUnlikeSuccess(LikeResult result){
							videoInfo.setIsFav(0);
							peakCount.setText(String.format("%d", result.getLikeInfo().getLikeCount()));
							peakIcon.setImageResource(R.drawable.icon_video_peak_normal);
							setResult(RESULT_OK);
						}
						
						void onUnlikeFailed(LikeResult result,String errMsg){
							ToastUtils.showToast(result.getMessage());
						}
					});
					
				}else{
					
					SelfStudyAPI.likeVideo(videoInfo.getId(), new APIRequestListener() {
						
						@Override
						public void onAPIRequestSuccess(Object responseObj) {
							onLikeSuccess((LikeResult) responseObj);
						}
						
						@Override
						public void onAPIRequestFail(Object responseObj, String errMsg) {
							onLikeFailed((LikeResult) responseObj, errMsg);
						}
					
						void onLikeSuccess(LikeResult result){
							videoInfo.setIsFav(1);
							peakCount.setText(String.format("%d", result.getLikeInfo().getLikeCount()));
							peakIcon.setImageResource(R.drawable.icon_video_peak_selected);
							setResult(RESULT_OK);
						}
						
						void onLikeFailed(LikeResult result,String errMsg){
							ToastUtils.showToast(result.getMessage());
						}
					});
				}
			}
		}else if(id == R.id.share_panel){//分享
			if(AccountManager.getInstance().accept(this)){
				showShareDialog();
			}
		}else if(id == R.id.video_panel){
			if(actionPanel.getVisibility() == View.GONE){
				if(handler.hasMessages(MSG_HIDE_PANEL)){//延时清除工具面板
					handler.removeMessages(MSG_HIDE_PANEL);
				}
				showActionPanel();
				
				handler.sendEmptyMessageDelayed(MSG_HIDE_PANEL, HIDE_DELAY_MS);
			}
		}else if(id == R.id.video_play_button){
			if(videoView.isPlaying()){
				videoView.pause();
				playButton.setImageResource(R.drawable.icon_play);
				handler.removeMessages(MSG_UPDATE_PROGRESS);
			}else if(prepared){
				videoView.start();
				playButton.setImageResource(R.drawable.icon_pause);
				handler.removeMessages(MSG_UPDATE_PROGRESS);
				handler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, PROGRESS_INTERVAL_MS);
			}
		}
	}
	
	/**
	 * Each platform callback records sharePlatform, then passes the text, the cover image and the
	 * share URL to ShareHelper with the shared shareListener. That listener later reports the
	 * share to the server.
	 */
	private void showShareDialog(){
		new ShareDialog(this, new ShareDialog.ShareListener() {
			
			@Override
			public void onWeiboShare() {
				sharePlatform = SHARE_MEDIA.SINA;
				ShareHelper.getInstance(VideoDetailActivity.this).shareWithImage(
						VideoDetailActivity.this,
						String.format(SHARE_TEXT_FORMAT, videoInfo.getShareUrl()),
						new UMImage(VideoDetailActivity.this,videoInfo.getCover()), 
						videoInfo.getShareUrl(),
						SHARE_MEDIA.SINA,
						shareListener);
			}
			
			@Override
			public void onQzoneShare() {
				sharePlatform = SHARE_MEDIA.QZONE;
				ShareHelper.getInstance(VideoDetailActivity.this).shareWithImage(
						VideoDetailActivity.this,
						String.format(SHARE_TEXT_FORMAT, videoInfo.getShareUrl()),
						new UMImage(VideoDetailActivity.this,videoInfo.getCover()), 
						videoInfo.getShareUrl(), 
						SHARE_MEDIA.QZONE,
						shareListener);
			}
			
			@Override
			public void onWeixinShare() {
				sharePlatform = SHARE_MEDIA.WEIXIN_CIRCLE;
				// For WeChat moments the text carries no URL; the URL goes in the link argument.
				ShareHelper.getInstance(VideoDetailActivity.this).shareWithImage(
						VideoDetailActivity.this,
						String.format(SHARE_TEXT_FORMAT, ""),
						new UMImage(VideoDetailActivity.this,videoInfo.getCover()), 
						videoInfo.getShareUrl(),
						SHARE_MEDIA.WEIXIN_CIRCLE,
						shareListener);
			}
			
			@Override
			public void onWeixinFriendShare() {
				sharePlatform = SHARE_MEDIA.WEIXIN;
				// Registers shareListener with the social service here too, in addition to the
				// registration in onCreate.
				ShareHelper.getInstance(VideoDetailActivity.this).getSocialService().registerListener(shareListener);
				
				ShareHelper.getInstance(VideoDetailActivity.this).getWeixinSessionController()
					.setTitle("大饭上海话");
				ShareHelper.getInstance(VideoDetailActivity.this).shareTitledImage(VideoDetailActivity.this,
						videoInfo.getShareUrl(), 
						String.format(SHARE_TEXT_FORMAT, ""), 
						new UMImage(VideoDetailActivity.this, videoInfo.getCover()), 
						SHARE_MEDIA.WEIXIN,
						shareListener);
			}
			
			@Override
			public void onQqFriendShare() {
				sharePlatform = SHARE_MEDIA.QQ;
				// The QQ site address is set to the share URL before sharing.
				ShareHelper.getInstance(VideoDetailActivity.this).getSocialService().setAppWebSite(SHARE_MEDIA.QQ, videoInfo.getShareUrl());
				ShareHelper.getInstance(VideoDetailActivity.this).shareTitledImage(VideoDetailActivity.this,
						videoInfo.getShareUrl(), 
						String.format(SHARE_TEXT_FORMAT, ""), 
						new UMImage(VideoDetailActivity.this, videoInfo.getCover()), 
						SHARE_MEDIA.QQ,
						shareListener);
			}
		}).show();
	}
	
	/**
	 * Reports a share to the server under the int platform code from convertShareType. On success
	 * the share counter shows the server's count and the result is set to OK.
	 */
	private void shareVideo(final int platform){
		// Share reports are throttled: a call within 1000 ms of the last reported share is
		// dropped. QQ and Qzone shares reach here only from the start callback.
		if(System.currentTimeMillis() - lastShareTime > 1000){
			// The timestamp is updated before the request, so the throttle applies whether or not
			// the request succeeds.
			lastShareTime = System.currentTimeMillis();
			SelfStudyAPI.shareVideo(videoInfo.getId(), platform, new APIRequestListener() {
				
				@Override
				public void onAPIRequestSuccess(Object responseObj) {
					onShareSuccess((ShareResult) responseObj);
				}
				
				@Override
				public void onAPIRequestFail(Object responseObj, String errMsg) {
					onShareFailed((ShareResult) responseObj, errMsg);
				}
				
				void onShareSuccess(ShareResult r){
					LogUtils.debug("zhangsan", "sharevideo success:" +r.getShareResultInfo().getShareCount() );
					shareCount.setText(String.format("%d", r.getShareResultInfo().getShareCount()));
					setResult(RESULT_OK);
				}
				
				void onShareFailed(ShareResult r,String errMsg){
					LogUtils.debug("zhangsan", "sharevideo error");
				}
			});
		}
	}
	
	/**
	 * The same instance is registered with the social service and passed to every share call, so
	 * its callbacks can fire for any platform.
	 */
	private SnsPostListener shareListener = new SnsPostListener() {
		
		@Override
		public void onStart() {
			LogUtils.debug("zhangsan", "share start");
			// QQ and Qzone shares are counted as soon as they start
			if(sharePlatform == SHARE_MEDIA.QQ || sharePlatform == SHARE_MEDIA.QZONE){
				shareVideo(SelfStudyAPI.convertShareType(sharePlatform));
			}
		}

		@Override
		public void onComplete(SHARE_MEDIA platform, int stCode,
				SocializeEntity errorMsg) {
			LogUtils.debug("zhangsan", "share complete:"+stCode);
			// Only status 200 reports the share, except QQ and Qzone, which were counted at start.
			// Any other code is logged and nothing is sent to the server.
			if(stCode == 200 && platform != SHARE_MEDIA.QQ && platform != SHARE_MEDIA.QZONE){
				shareVideo(SelfStudyAPI.convertShareType(platform));
			}
		}
	};
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes results to the SSO handler registered for this request code, which sharing
		// sign-in depends on. Request codes with no handler are ignored.
		super.onActivityResult(requestCode, resultCode, data);
		UMSsoHandler ssoHandler = ShareHelper.getInstance(this).getSocialService()
				.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The phone listener reads this flag to decide whether it may resume playback after a
		// call.
		activityResumed = true;
		videoView.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared before the video pauses, so a call that ends while the screen is in the
		// background does not restart playback.
		activityResumed = false;
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		if(commentDialog != null && commentDialog.isShowing()){
			commentDialog.dismiss();
		}
		
		videoView.pause();
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Stops playback and removes both pending messages so no tick or hide runs after
		// destruction, then unregisters the telephony, account and share listeners added in
		// onCreate.
		super.onDestroy();
		videoView.stopPlayback();
		handler.removeMessages(MSG_HIDE_PANEL);
		handler.removeMessages(MSG_UPDATE_PROGRESS);
		((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE))
			.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		AccountManager.getInstance().removeListener(this);
		
		ShareHelper.getInstance(this).getSocialService().unregisterListener(shareListener);
	}
	
	/**
	 * Starts the screen with the VideoInfo as the "video_info" extra. The int argument is used as
	 * the request code for startActivityForResult.
	 */
	public static void start(Activity activity,VideoInfo videoInfo,int resultCode){
		activity.startActivityForResult(new Intent(activity, VideoDetailActivity.class).putExtra("video_info",videoInfo),resultCode);
	}

	/**
	 * After a login, the detail is reloaded without autoplay so the counts and like state are
	 * bound again.
	 */
	@Override
	public void onLogin(UserInfo user) {
		loadVideoDetail(videoInfo.getId(), false);
	}

	@Override
	public void onLogout(UserInfo user) {
		
	}

	@Override
	public void onUserInfoChanged(UserInfo user) {
		
	}
	
	/**
	 * Holds the avatar and text views of one row. It is stored as the row's tag so binding does
	 * not look them up again.
	 */
	class CommentViewHolder {
		
		private ImageView avatar;
		private TextView content;

		public CommentViewHolder(View rootView) {
			avatar = (ImageView) rootView.findViewById(R.id.class_chat_avatar);
			content = (TextView) rootView.findViewById(R.id.class_chat_content);
		}

	}
	
	/**
	 * Rows are bound from the list passed to setItems, which is always the activity's comments
	 * list.
	 */
	class CommentAdapter extends DataAdapter<VideoCommentInfo> {

		public CommentAdapter(Context context) {
			super(context);
		}

		@Override
		protected View createItemView(LayoutInflater inflater, ViewGroup parent) {
			View rootView = inflater.inflate(R.layout.class_chat_item_layout,
					null, false);
			rootView.setTag(new CommentViewHolder(rootView));
			return rootView;
		}

		@Override
		protected void bindItemView(View rootView, VideoCommentInfo item, int position,
				ViewGroup parent) {
			CommentViewHolder holder = (CommentViewHolder) rootView.getTag();

			// The avatar is requested at a 30 dp square, converted to pixels.
			int width = DisplayUtils.dpToPx(30);

			ImageLoader.displayImage(holder.avatar, item.getAvatar(), width, width,
					R.drawable.icon_setting_avatar_default);
			
			// Each row reads "nickname:content" with a colour span over the nickname. Because the
			// text begins with the nickname, indexOf returns 0; for "abc:hello" the span covers 0
			// to 3.
			String text = item.getNickname() + ":" + item.getContent();
			SpannableString spannableString = new SpannableString(text);
			ForegroundColorSpan span = new ForegroundColorSpan(0xFFDA444F);

			int start = text.indexOf(item.getNickname());
			spannableString.setSpan(span, start,
					start + item.getNickname().length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// EmoticonManager turns the text into a spannable with emoticons, starting from the
			// string that already carries the nickname span.
			holder.content.setText(EmoticonManager.getInstance()
					.toSpannable(getContext(), spannableString));

		}

	}
	
	private class VideoFrameAdapter extends UMBaseAdapter{

		@Override
    	public Bitmap getBitmap() {
			// Returns null until onPrepared has stored the player.
			return mediaPlayer != null ?  mediaPlayer.getCurrentFrame() : null;
    	}    	
    }
	
}
