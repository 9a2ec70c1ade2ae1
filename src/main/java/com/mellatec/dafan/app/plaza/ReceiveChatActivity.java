/*
 * The screen shown for an incoming practice invitation. It is started through start() with chat id
 * and room id extras; onCreate wires the buttons and then sends the launch intent through
 * onNewIntent, which loads the chat's info and shows the caller. Accept fetches the info again and
 * joins only if the caller still has a user id and no one else has taken the chat. Joining opens
 * ChattingActivity and then reports acceptance through receiveChat. The info load and the receive
 * call each make up to five attempts, counted in their own retry fields.
 */
package com.mellatec.dafan.app.plaza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellatec.common.lib.utils.ConvertUtils;
import com.mellatec.common.lib.utils.ImageLoader;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.dafan.R;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.P2pChatAPI;
import com.mellatec.dafan.core.data.ChatInfo;
import com.mellatec.dafan.core.data.ChatInfoResult;
import com.mellatec.dafan.core.data.ReceiveChatResult;

public class ReceiveChatActivity extends Activity {

	private Button noActionTodayButton;
	private ImageView avatarView;
	private ImageView genderView;
	private TextView textView;
	private Button refuseButton;
	private Button acceptButton;
	private int chatId;
	/**
	 * Holds the most recently fetched info; both the display path and the accept path overwrite
	 * it.
	 */
	private ChatInfo chatInfo;
	private String chatRoomId;
	/**
	 * Each counter counts the attempts in the current run and returns to 0 on success or when the
	 * run gives up.
	 */
	private int receiveRetryCount = 0;
	private int infoRetryCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.receive_chat_activity);

		noActionTodayButton = (Button) findViewById(R.id.button_no_action_today);
		avatarView = (ImageView) findViewById(R.id.receive_avatar);
		genderView = (ImageView) findViewById(R.id.receive_gender);
		textView = (TextView) findViewById(R.id.receive_txt);
		refuseButton = (Button) findViewById(R.id.chat_refuse);
		acceptButton = (Button) findViewById(R.id.chat_accept);

		noActionTodayButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends the refusal with no listener, so its result is ignored, and closes the
				// screen straight away.
				P2pChatAPI.refuseChat(null);
				finish();
			}
		});

		refuseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A plain refuse makes no server call; it only closes the screen.
				finish();
			}
		});
		acceptButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The info is fetched again so the checks below see the chat's current state
				// rather than what was shown on arrival.
				P2pChatAPI.requestChatInfos(chatId, new BaseAPI.APIRequestListener() {

					@Override
					public void onAPIRequestSuccess(Object data) {
						handleChatInfo((ChatInfoResult) data);
					}

					public void handleChatInfo(ChatInfoResult chatInfoResult) {
						chatInfo = chatInfoResult.getChatInfo();
						// A caller id that converts to 0 or less is treated as a cancelled
						// invitation.
						if (ConvertUtils.toLong(chatInfo.getUserId()) <= 0) {
							ToastUtils.showToast("对方已取消对练");
						} else if (ConvertUtils.toLong(chatInfo.getToUserId()) > 0) {
							ToastUtils.showToast("有人已经抢先接受对练");
						} else {
							// No peer id is known yet, so an empty string and section 0 are passed
							// along with the chat and room ids.
							ChattingActivity.startChatting(
									ReceiveChatActivity.this, chatRoomId, "",
									0, chatId, true);
							receiveChatRequest();
						}
						// The screen closes in all three branches, whether or not the chat was
						// joined.
						ReceiveChatActivity.this.finish();
					}

					@Override
					public void onAPIRequestFail(Object data, String errorMsg) {
						handleChatInfoFailure((ChatInfoResult) data, errorMsg);
					}

					public void handleChatInfoFailure(
							ChatInfoResult chatInfoResult, String errorMsg) {
						// Unlike the initial load, a failure here is not retried; the screen
						// simply closes.
						finish();
					}
				});
			}
		});
		// The launch intent goes through onNewIntent, so first creation and later intents share
		// one path that reads the extras and loads the info.
		onNewIntent(getIntent());
	}

	// Retries the receive call up to five times before giving up
	private void receiveChatRequest() {
		// The count rises before each call. Failures retry while the count is below 5, so one run
		// makes at most five calls: counts 1 through 5, then a reset.
		receiveRetryCount++;
		P2pChatAPI.receiveChat(chatId, new BaseAPI.APIRequestListener() {

			@Override
			public void onAPIRequestSuccess(Object data) {
				handleReceiveSuccess((ReceiveChatResult) data);
			}

			@Override
			public void onAPIRequestFail(Object data, String errorMsg) {
				handleReceiveFailure((ReceiveChatResult) data, errorMsg);
			}

			public void handleReceiveSuccess(ReceiveChatResult chatInfoResult) {
				receiveRetryCount = 0;
			}

			public void handleReceiveFailure(ReceiveChatResult chatInfoResult,
					String errorMsg) {
				if (receiveRetryCount < 5) {
					receiveChatRequest();
				} else {
					receiveRetryCount = 0;
				}
			}

		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			// A missing extra leaves chatId at 0 and chatRoomId as null; the info is still
			// requested.
			chatId = intent.getIntExtra("chat_id", 0);
			chatRoomId = intent.getStringExtra("chat_room_id");
			requestChatInfo(chatId);
		}
	}

	/**
	 * The extras are read back by onNewIntent under the keys chat_id and chat_room_id.
	 */
	public static void start(Context context, int chatId, String chatRoomId) {

		context.startActivity(new Intent(context, ReceiveChatActivity.class)
				.putExtra("chat_id", chatId).putExtra("chat_room_id",
						chatRoomId));
	}

	// Retries up to five times, then reports a network error and closes
	private void requestChatInfo(final int chatId) {
		// This uses the same count as receiveChatRequest: the fifth failure stops the retries,
		// shows a network toast and closes the screen.
		infoRetryCount++;
		P2pChatAPI.requestChatInfos(chatId, new BaseAPI.APIRequestListener() {

			@Override
			public void onAPIRequestSuccess(Object data) {
				handleChatInfo((ChatInfoResult) data);
			}

			@Override
			public void onAPIRequestFail(Object data, String errorMsg) {
				handleChatInfoFailure((ChatInfoResult) data, errorMsg);
			}

			public void handleChatInfo(ChatInfoResult chatInfoResult) {
				chatInfo = chatInfoResult.getChatInfo();
				showChatInfo(chatInfo);
				infoRetryCount = 0;
			}

			public void handleChatInfoFailure(ChatInfoResult chatInfoResult,
					String errorMsg) {
				if (infoRetryCount < 5) {
					requestChatInfo(chatId);
				} else {
					infoRetryCount = 0;
					ToastUtils.showToast("获取数据失败，请检查您的网络");
					ReceiveChatActivity.this.finish();
				}
			}

		});
	}

	private void showChatInfo(ChatInfo info) {
		// The view's current size is the target size, and both values are 0 if the view has not
		// been laid out yet.
		ImageLoader.displayImage(avatarView, info.getAvatar(),
				avatarView.getWidth(), avatarView.getHeight(),
				R.drawable.icon_avatar_default);
		genderView.setImageResource(info.getGender() == 1 ? R.drawable.icon_chat_male
				: R.drawable.icon_chat_female);
		String callerMsg = String.format("%s求对练，是否参与？", info.getNickname());
		// An opaque ARGB colour, because the alpha byte is FF.
		ForegroundColorSpan nameForegroundColorSpan = new ForegroundColorSpan(
				0xFFDA444F);
		SpannableString callerSpan = new SpannableString(callerMsg);
		// The span covers the first nickname.length() characters, which is where the format string
		// puts the nickname. A three-character nickname colours indices 0–3, and the rest of the
		// message keeps the default colour.
		callerSpan.setSpan(nameForegroundColorSpan, 0, info.getNickname()
				.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(callerSpan);
	}

}
