/*
 * Shows a class's chat room: it loads the class's info and messages from the server and keeps a
 * live chat connection for new ones. A launch intent carries the class id and a title, and
 * checkConnection then requests the class info, retrying on failure. On success it opens the chat
 * connection on a background thread and loads the newest page of messages. Live messages arrive
 * through the inner IChatServer object, which createCache supplies as the connection's cache. Text
 * and voice messages are posted through RelationAPI. Renames, ban changes and exits made in
 * ClassSettingActivity come back through onActivityResult.
 */
package com.mellatec.dafan.app.relation;

import account.AccountManager;
import chat.ChatMessage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mellatec.common.DownloadState;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.MessageAPI;
import com.mellatec.dafan.core.api.RelationAPI;
import com.mellatec.dafan.core.data.ClassInfo;
import com.mellatec.dafan.core.data.ClassInfoResult;
import com.mellatec.dafan.core.data.ClassMessage;
import com.mellatec.dafan.core.data.ClassMessageListResult;
import com.mellatec.dafan.core.data.SendClassMessageResult;
import com.mellatec.dafan.core.data.UserInfo;

import java.util.HashMap;
import java.util.List;

public class ClassMessageActivity extends BaseMessageActivity {

	/**
	 * Taken from the int extra "class_info"; it is 0 when the extra is missing.
	 */
	private int classId;
	
	private String title;
	
	/**
	 * Stays null until checkConnection succeeds; createConnection and the settings action both
	 * rely on it being loaded.
	 */
	private ClassInfo classInfo;
	
	/**
	 * Counts failed class-info attempts in a row and is reset to 0 on success or after the last
	 * retry.
	 */
	private int retryCount = 0;
	
	/**
	 * Handed to the connection as its cache through createCache.
	 */
	private IChatServer chatServer = new IChatServer();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionText("班级设置");
	}

	/**
	 * On launch, "class_info" holds only the int class id; the full ClassInfo is fetched by
	 * checkConnection.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			classId = intent.getIntExtra("class_info", 0);
			title = intent.getStringExtra("title");
			setTitle(title);
			checkConnection();
		}
	};

	@Override
	protected void onActionClicked() {
		super.onActionClicked();
		if (classInfo != null) {
			ClassSettingActivity.start(this, classInfo, 1);
		}
	}

	/**
	 * ClassSettingActivity answers under the same "class_info" key, this time with a serialized
	 * ClassInfo, plus "exit_class" when the user left the class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (data != null) {
				// Only the name and ban flag are copied into the loaded classInfo, so the chat URL
				// and the other fields stay as they were.
				ClassInfo cls = (ClassInfo) data
						.getSerializableExtra("class_info");
				if (cls != null) {
					setTitle(cls.getClassName());
					classInfo.setClassName(cls.getClassName());
					classInfo.setIsBan(cls.getIsBan());
				}
				if (data.getBooleanExtra("exit_class", false)) {
					finish();
				}
			}
		}
	};
	
	public static void start(Context context, int classId, String name) {
		context.startActivity(new Intent(context, ClassMessageActivity.class)
				.putExtra("class_info", classId).putExtra("title",
						name));
	}
	
	public static void startForResult(Activity context, int classId,
			String name, int requestCode) {
		context.startActivityForResult(new Intent(context,
				ClassMessageActivity.class).putExtra("class_info", classId)
				.putExtra("title", name), requestCode);
	}
	
	/**
	 * Sets RESULT_OK each time the screen is paused, so a caller that used startForResult sees
	 * RESULT_OK when it returns.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		setResult(RESULT_OK);
	}
	
	/**
	 * Must run only after classInfo is set, because it reads the chat URL from it;
	 * checkConnection's success path ensures this.
	 */
	@Override
	protected void createConnection() {
		new Thread() {
			@Override
			public void run() {
				// Hands the IChatServer from createCache to the connection before connecting.
				connection.client(cache);
				UserInfo userinfo = AccountManager.getInstance().getUserInfo();
				MessageAPI.connectChat(connection, classInfo.getChatUrl(), userinfo.getUserId(), userinfo.getNickName());
				// Clearing a pending MSG_REFRESH first leaves only one timeout check queued, 8000 ms
				// after the latest connect.
				if (handler.hasMessages(MSG_REFRESH)) {
					handler.removeMessages(MSG_REFRESH);
				}
				// Connection timeout check
				handler.sendEmptyMessageDelayed(MSG_REFRESH,
						REFRESH_INTERVAL_MS);
			}
		}.start();
	}
	
	// Loads the class info, retrying up to five times on failure
	private void checkConnection() {
		retryCount++;
		RelationAPI.requestClassInfo(classId, new BaseAPI.APIRequestListener() {

			// Success resets the retry count, connects, and reloads from page 0, which clears any
			// messages already shown.
			public void onSuccess(ClassInfoResult entry) {
				classInfo = entry.getClassInfo();
				retryCount = 0;
				createConnection();
				page = 0;
				loadPage(page);
			}

			public void onFail(ClassInfoResult entry, String errorMessage) {
				// Worked count: the first call makes retryCount 1, failures at 1 to 4 call again,
				// and the fifth failure stops with the count reset, so there are five attempts at
				// most.
				if (retryCount < 5) {
					checkConnection();
				} else {
					retryCount = 0;
				}
			}

			@Override
			public void onAPIRequestSuccess(Object entry) {
				onSuccess((ClassInfoResult) entry);
			}

			@Override
			public void onAPIRequestFail(Object entry, String errorMessage) {
				onFail((ClassInfoResult) entry, errorMessage);
			}
		});
	}
	
	@Override
	protected Object createCache() {
		return chatServer;
	}
	
	/**
	 * The parameter page shadows the inherited field, so the field is reached through
	 * ClassMessageActivity.this.page.
	 */
	@Override
	protected void loadPage(final int page) {
		loadState = DownloadState.STARTED;
		RelationAPI.requestClassMessageList(classId, page,
				new BaseAPI.APIRequestListener() {

					@SuppressWarnings("unchecked")
					public void onSuccess(ClassMessageListResult entry) {
						// Page 0 replaces the list, and any other page is prepended as older
						// history.
						if (page == 0) {
							messages.clear();
						}
						List<ClassMessage> items = (List<ClassMessage>) entry
								.getInfos();
						if (items != null && items.size() > 0) {
							// Walking backwards and inserting each item at index 0 keeps the
							// server's order: items [a, b, c] are placed at 0 as c, then b, then
							// a, giving [a, b, c, ...existing].
							for (int i = items.size() - 1; i >= 0; i--) {
							    messages.add(
                                            0, MessageItem
                                                    .fromClassMessage(items.get(i)));
							}
							adapter.setItems(messages);
							// A first page jumps to the newest message, while an older page keeps
							// the view on the message that was on top before, which now sits at
							// index items.size().
							if (page == 0) {
								messageListView.setSelection(adapter
										.getCount() - 1);
							} else {
								messageListView.setSelection(items.size());
							}
						} else {
							loadState = DownloadState.COMPLETE;
						}
						// The next loadPage request uses the offset id returned by the server, not
						// a page number plus one.
						ClassMessageActivity.this.page = entry.getExtra()
								.getOffsetId();
						// An offset id of 0 means no older page is left.
						loadState = ClassMessageActivity.this.page > 0 ? DownloadState.SUCCESSFUL
								: DownloadState.COMPLETE;
						if (messageListView != null) {
							messageListView.onRefreshComplete();
						}
					}

					// A failure leaves loadState at STARTED and only ends the pull-to-refresh
					// indicator; page is not changed.
					public void onFail(ClassMessageListResult entry, String errorMessage) {
						loadState = DownloadState.STARTED;
						if (messageListView != null) {
							messageListView.onRefreshComplete();
						}
					}

					@Override
					public void onAPIRequestSuccess(Object entry) {
						onSuccess((ClassMessageListResult) entry);
					}

					@Override
					public void onAPIRequestFail(Object entry,
							String errorMessage) {
						onFail((ClassMessageListResult) entry, errorMessage);
					}
				});
	}
	
	/**
	 * A voice message is sent with empty text, the uploaded path and the recorded duration.
	 */
	@Override
	protected void onVoiceUploaded(String voicePath) {
		sendClassMessage("", voicePath,
				inputLayout.getRecordDuration());
	}
	
	/**
	 * Nothing is added to messages locally; on success it only scrolls to the last item after 400
	 * ms, and both outcomes re-enable the action bar.
	 */
	private void sendClassMessage(String content, String voicePath,
			int duration) {
		RelationAPI.sendClassMessage(classId, content, duration, voicePath,
				new BaseAPI.APIRequestListener() {

					public void onSuccess(SendClassMessageResult entry) {
						messageListView.postDelayed(new Runnable() {

							@Override
							public void run() {
								messageListView.smoothScrollToPosition(adapter
										.getCount() - 1);
							}
						}, 400);
						setActionBarEnabled(true);
					}

					public void onFail(SendClassMessageResult entry, String errorMessage) {
						setActionBarEnabled(true);
					}

					@Override
					public void onAPIRequestSuccess(Object entry) {
						onSuccess((SendClassMessageResult) entry);
					}

					@Override
					public void onAPIRequestFail(Object entry,
							String errorMessage) {
						onFail((SendClassMessageResult) entry, errorMessage);
					}
				});
	}
	
	/**
	 * When the connection is down, nothing is sent and the input is left as it was.
	 */
	@Override
	public void onInputContentSend(int type, String content) {
		if (connection.connected()) {
			// Type 1 is voice content and goes through sendVoice; any other type is sent as text
			// with no voice path and duration 0.
			if (type == 1) {
				sendVoice(content);
			} else {
				sendClassMessage(content, "", 0);
			}
			// The action bar stays disabled until one of sendClassMessage's callbacks re-enables it,
			// on success or failure.
			setActionBarEnabled(false);
			inputLayout.clearInput();
			inputLayout.hidePanels();
			inputLayout.setRecordStatus(0);
			inputLayout.setSendEnable(true);
		}
	}
	
	public class IChatServer {
	
		/**
		 * A null payload is ignored.
		 */
		public void getMessage(final HashMap<String, Object> data) {
			if (data != null) {
				// The message list and adapter are changed only inside a Runnable posted to
				// handler, never on the thread that called getMessage.
				handler.post(new Runnable() {

					@Override
					public void run() {
						ChatMessage item = new ChatMessage(data);
						messages.add(MessageItem.fromMessage(item));
						adapter.setItems(messages);
						// Scrolling waits 200 ms after the adapter update before selecting the
						// last item.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								messageListView.setSelection(adapter.getCount() - 1);
							}
						}, 200);
					}
				});
			}
		}
	}
	
}
