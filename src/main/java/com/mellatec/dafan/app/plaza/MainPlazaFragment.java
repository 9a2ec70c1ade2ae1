/*
 * The practice-plaza screen, where the user chooses between looking for a fellow learner
 * (TYPE_FRIEND) and a paid coach (TYPE_COACH) and then starts a match. Tapping start_match, once
 * AccountManager accepts, calls P2pChatAPI.findChat or findCoach. A successful result goes to
 * showMatchedUsers, which shows the returned users' avatars, registers a channel listener and logs
 * into the chat room through VoiceChannelManager. When a member arrives, ChattingActivity starts
 * and the screen returns to friend mode. A failure carrying code 100 offers the buy-time dialog
 * instead. messageHandler drives the repeating tip refresh and the delayed gallery auto-scroll,
 * and onStop clears its queue.
 */
package com.mellatec.dafan.app.plaza;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import account.AccountManager;
import com.mellatec.common.fragment.StickActionBarFragment;
import com.mellatec.common.lib.cache.imagecache.ImageCache;
import com.mellatec.common.lib.cache.imagecache.ImageLoadTaskInfo;
import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.common.lib.utils.ImageLoader;
import com.mellatec.common.lib.utils.LogUtils;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.common.view.RoundRectImageView;
import com.mellatec.common.view.ScrollableViewGroup;
import com.mellatec.dafan.R;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.P2pChatAPI;
import com.mellatec.dafan.core.data.FindChatResult;
import com.mellatec.dafan.core.data.UserInfo;

import ui.dialog.ButtonDialog;
import ui.dialog.Dialogs;
import ui.dialog.MessageDialog;

public class MainPlazaFragment extends StickActionBarFragment {

	private TextView findFriendView;
	private TextView findCoachView;
	private ScrollableViewGroup galleryLayout;
	private TextView tipsView;
	private ImageView startMatchView;
	private TextView startMatchTitleView;
	/**
	 * Holds TYPE_FRIEND or TYPE_COACH; it decides whether start_match calls requestFriend or
	 * requestCoach.
	 */
	private int currentType = 0;
    private final static int MSG_SWITCH_TIP = 1;
    private final static int MSG_ENABLE_SCROLL = 2;
    private final static long TIP_INTERVAL_MS = 3000;
    /**
     * A failure response carrying this code opens the buy-time dialog instead of showing the
     * server's message.
     */
    private static final int MATCH_SUCCESS_CODE = 100;
    public static final int TYPE_FRIEND = 0;
    public static final int TYPE_COACH = 1;
    private static final String TIP_FRIEND_TEXT = "你可以发起匹配，找学友一起对练上海话";
    private static final String TIP_COACH_TEXT = "你可以发起付费请求，找老师陪练上海话";
    /**
     * A static one-slot array that the mode buttons overwrite, so every instance and the repeating
     * tip message share the current mode's tip text.
     */
    private static final String[] tipTexts = { TIP_FRIEND_TEXT };
	/**
	 * Stored in a field because the channel listener reads the room, section and chat ids after
	 * showMatchedUsers has returned.
	 */
	private FindChatResult.FindChatInfo findChatInfo;

    /**
     * MSG_SWITCH_TIP resets the tip to tipTexts[0] and re-posts itself every 3000 ms until it is
     * removed. MSG_ENABLE_SCROLL turns on gallery auto-scroll. The handler is bound to the looper
     * of the thread that created the fragment.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SWITCH_TIP: {
                    tipsView.setText(tipTexts[0]);
                    MainPlazaFragment.this.messageHandler.sendEmptyMessageDelayed(MSG_SWITCH_TIP,
                            TIP_INTERVAL_MS);
                    break;
                }

                case MSG_ENABLE_SCROLL: {
                    if (galleryLayout != null) {
                        galleryLayout.setEnableAutoScroll(true);
                    }
                    break;
                }
            }
        }
    };

	@Override
	protected void onInitData() {
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The screen starts in friend mode: the friend button is highlighted, and gallery
		// auto-scroll and user scrolling are both off, with a 1800 ms auto-scroll delay preset.
		setBackVisible(false);
		setTitle("练习广场");
		setActionText("最近联系人");
		View view = inflater.inflate(R.layout.main_plaza_layout, null, false);
		findFriendView = (TextView) view.findViewById(R.id.find_friend);
		findCoachView = (TextView) view.findViewById(R.id.find_coach);
		galleryLayout = (ScrollableViewGroup) view
				.findViewById(R.id.layout_gallery);
		tipsView = (TextView) view.findViewById(R.id._tips);
		startMatchView = (ImageView) view.findViewById(R.id.start_match);
		startMatchTitleView = (TextView) view
				.findViewById(R.id.start_match_title);
		findFriendView.setOnClickListener(this);
		findCoachView.setOnClickListener(this);
		startMatchView.setOnClickListener(this);
		view.findViewById(R.id.bottom_action).setOnClickListener(this);
		findFriendView.setEnabled(true);
		findCoachView.setEnabled(true);
		galleryLayout.setAutoScrollDelay(1800);
		galleryLayout.setEnableAutoScroll(false);
		galleryLayout.setScrollByUserEnable(false);
		findFriendView.setBackgroundResource(R.drawable.bg_button_red);
		findCoachView.setBackgroundResource(0);
		currentType = TYPE_FRIEND;
		return view;
	}
	
    // Right action bar text opens the recent contacts list
    @Override
    protected void onActionClicked() {
        super.onActionClicked();
        // The recent-contacts screen opens only when AccountManager accepts the current activity.
        if (AccountManager.getInstance().accept(getActivity())) {
        	startActivity(new Intent(getActivity(), LatestVisitActivity.class));                	
        }
    }
	

	@Override
	public void onClick(View view) {
		super.onClick(view);
		int id = view.getId();
		if (id == R.id.find_friend) {
			// The gallery is cleared and the start controls are restored only when the mode
			// actually changes. The highlight and tip are reapplied on every tap.
			if (currentType != TYPE_FRIEND) {
				currentType = TYPE_FRIEND;
				galleryLayout.removeAllViews();
				startMatchView.setVisibility(View.VISIBLE);
				startMatchTitleView.setVisibility(View.VISIBLE);
			}
			findFriendView.setBackgroundResource(R.drawable.bg_button_red);
			findCoachView.setBackgroundResource(0);
			// Writing the shared slot makes later MSG_SWITCH_TIP refreshes show this mode's tip.
			tipTexts[0] = TIP_FRIEND_TEXT;
			tipsView.setText(tipTexts[0]);
			messageHandler.removeMessages(MSG_SWITCH_TIP);
			galleryLayout.setEnableAutoScroll(false);
		} else if (id == R.id.find_coach) {
			if (currentType != TYPE_COACH) {
				currentType = TYPE_COACH;
				galleryLayout.removeAllViews();
				startMatchView.setVisibility(View.VISIBLE);
				startMatchTitleView.setVisibility(View.VISIBLE);
			}
			findFriendView.setBackgroundResource(0);
			findCoachView.setBackgroundResource(R.drawable.bg_button_red);
            messageHandler.removeMessages(MSG_SWITCH_TIP);
			tipTexts[0] = TIP_COACH_TEXT;
			tipsView.setText(tipTexts[0]);
			galleryLayout.setEnableAutoScroll(false);
		} else if (id == R.id.start_match) {
			if (AccountManager.getInstance().accept(getActivity())) {
				// The tip refresh is scheduled before the request, so it begins 3 s after the tap
				// whatever the result.
				messageHandler.sendEmptyMessageDelayed(MSG_SWITCH_TIP, TIP_INTERVAL_MS);
				if (currentType == TYPE_FRIEND) {
					requestFriend();
				} else {
					requestCoach();
				}
			}
		} else if (id == R.id.bottom_action) {
			// 申请创建频道
			if (AccountManager.getInstance().accept(getActivity())) {
				startActivity(new Intent(getActivity(), CreateRoomActivity.class));
			}
		}
	}

	private void showMatchedUsers(FindChatResult.FindChatInfo chatInfo) {
		this.findChatInfo = chatInfo;
		List<UserInfo> mUserInfos = findChatInfo.getUserInfos();
		// An empty match list only shows a toast: no listener is set, no login happens and the
		// start controls stay visible.
		if (mUserInfos.isEmpty()) {
			ToastUtils.showToast("没有找到匹配的人");
		} else {
			// This replaces any earlier listener on the singleton. Only onChannelMembers acts; the
			// other callbacks are empty.
			VoiceChannelManager.getInstance().setChannelListener(new VoiceChannelManager.ChannelListener() {
		        @Override
		        public void onJoinResult(boolean successful) {
		        }

		        @Override
		        public void onChannelReady() {
		        }

		        @Override
		        public void onChannelMembers(String to) {
		        	String toUserId = to;
		            ToastUtils.showToast("对话已连接...");
		            // The member id received is used as the peer, together with the room, section
		            // and chat ids of the stored match.
		            ChattingActivity.startChatting(getActivity(),
		            		findChatInfo.getChatRoomId(), toUserId, findChatInfo.getSectionId(), findChatInfo.getChatId(), false);
		            // The reset is posted through messageHandler so that the view changes run on
		            // the handler's looper, whatever thread delivers the channel callback.
		            messageHandler.post(new Runnable() {
						@Override
						public void run() {
							currentType = TYPE_FRIEND;
							galleryLayout.removeAllViews();
							startMatchView.setVisibility(View.VISIBLE);
							startMatchTitleView.setVisibility(View.VISIBLE);
							findFriendView.setBackgroundResource(R.drawable.bg_button_red);
							findCoachView.setBackgroundResource(0);
							messageHandler.removeMessages(MSG_SWITCH_TIP);
							tipsView.setText(tipTexts[0]);
						}
		            });
		        }

		        @Override
		        public void onMemberRemoved(String member) {
		        }
		    });
			LogUtils.debug("plazadev", "roomId:"+chatInfo.getChatRoomId());
			// The login uses the match's room id and passes a waiting message to show while it
			// connects.
			VoiceChannelManager.getInstance().login(chatInfo.getChatRoomId(), "正在匹配连接，请稍后...");
	
			int max = findChatInfo.getUserInfos().size();
			// Every avatar is requested at 104 dp converted to pixels, for both width and height.
			int size = DisplayUtils.dpToPx(104);
			galleryLayout.removeAllViews();
			for(int i=0;i<max;i++){
				RoundRectImageView callerAvatar = (RoundRectImageView) LayoutInflater
						.from(getActivity()).inflate(
								R.layout.find_chat_user_layout, null, false);
				// Each finished load cancels the pending MSG_ENABLE_SCROLL and schedules a new one
				// for 1000 ms later. For example, loads finishing at 0.2, 0.5 and 0.9 s turn
				// auto-scroll on at 1.9 s.
				ImageLoader
						.displayImage(callerAvatar, mUserInfos.get(i).getAvatar(),
								size, size, R.drawable.icon_avatar_default, new ImageCache.LoadCallback() {

									@Override
									public void onBitmapLoaded(
											ImageLoadTaskInfo loadTaskInfo,
											Bitmap bitmap) {
										// Start auto scrolling once the avatars have stopped loading for a second
										messageHandler
												.removeMessages(MSG_ENABLE_SCROLL);
										messageHandler
												.sendEmptyMessageDelayed(
														MSG_ENABLE_SCROLL, 1000);
									}
									
								});
				galleryLayout.addView(callerAvatar);
			}
			// The start controls stay hidden while matches are shown, until a mode change, a
			// connection or resetMatching restores them.
			startMatchView.setVisibility(View.GONE);
			startMatchTitleView.setVisibility(View.GONE);
			
		}
	}
	
	
	private void requestCoach() {
		// The response is cast to FindChatResult in both callbacks, and its FindChatInfo is passed
		// to showMatchedUsers.
		P2pChatAPI.findCoach(0, new BaseAPI.APIRequestListener() {
			
			@Override
			public void onAPIRequestSuccess(Object data) {
				
				handleSuccess((FindChatResult)data);
			}
			public void handleSuccess(FindChatResult data) {

				ToastUtils.showToast("已向10位老师发出了陪练请求...");
				FindChatResult.FindChatInfo coachinfo = data.getFindChatInfo();
				showMatchedUsers(coachinfo);
			}

			@Override
			public void onAPIRequestFail(Object data, String errorMsg) {
				handleFailure((FindChatResult)data, errorMsg);
			}
			public void handleFailure(FindChatResult data, String errorMsg) {
				// The same branch appears in requestFriend: code 100 offers to buy time, and any
				// other code shows the server's message.
				if (data.getCode() == MATCH_SUCCESS_CODE) {
					showBuyChatTimeDialog();
				} else {
					ToastUtils.showToast(data.getMessage());
				}
			}
		});
		
	}

	private void requestFriend() {
		// This mirrors requestCoach, calling findChat instead of findCoach and showing a different
		// toast.
		P2pChatAPI.findChat(0, new BaseAPI.APIRequestListener() {

			@Override
			public void onAPIRequestSuccess(Object data) {
				handleSuccess((FindChatResult)data);
			}

			public void handleSuccess(FindChatResult data) {
				ToastUtils.showToast("已向10位学友发出了对练邀请...");
				FindChatResult.FindChatInfo friendInfo = data.getFindChatInfo();
				showMatchedUsers(friendInfo);
			}

			@Override
			public void onAPIRequestFail(Object data, String errorMsg) {
				handleFailure((FindChatResult)data, errorMsg);
			}
			public void handleFailure(FindChatResult data, String errorMsg) {
				if (data.getCode() == MATCH_SUCCESS_CODE) {
					showBuyChatTimeDialog();
				} else {
					ToastUtils.showToast(data.getMessage());
				}
			}
		});
	}
	
	@Override
    public void onStart() {
        super.onStart();
        // One second after each start, matching is reset if VoiceChannelManager reports that the
        // app is not in the foreground.
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!VoiceChannelManager.getInstance().isAppInForeground()) {
                    resetMatching();
                }
            }
        }, 1000);
    }
	
	/**
	 * Logs out of the voice channel and returns the screen to friend mode with the start controls
	 * visible and tip cycling stopped.
	 */
	public void resetMatching() {
        VoiceChannelManager.getInstance().logout();
        currentType = TYPE_FRIEND;
		galleryLayout.removeAllViews();
		startMatchView.setVisibility(View.VISIBLE);
		startMatchTitleView.setVisibility(View.VISIBLE);
		findFriendView.setBackgroundResource(R.drawable.bg_button_red);
		findCoachView.setBackgroundResource(0);
		messageHandler.removeMessages(MSG_SWITCH_TIP);
		// The tip is taken from tipTexts[0] as it stands, so after a coach tap it still shows the
		// coach tip.
		tipsView.setText(tipTexts[0]);
    }
	
	private void showBuyChatTimeDialog() {
		// Confirming opens BuyChatTimeActivity from this fragment; the cancel button has no
		// callback and only closes the dialog.
		Dialogs.showAlertDialog(
				getActivity(),
				"温馨提示",
				"您的学习时间不足，请购买后继续",
				"去购买",
				new ButtonDialog.Callback<MessageDialog>() {

					@Override
					public void onResult(MessageDialog dialog) {
						BuyChatTimeActivity.startFromFragment(MainPlazaFragment.this);
					}
				}, "取消", null);
	}
	

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onStop() {
		super.onStop();
		// Passing null removes every pending message and runnable: the tip cycle, the scroll
		// enable, and the onStart foreground check if it has not run yet.
		messageHandler.removeCallbacksAndMessages(null);
	}

}
