package com.mellatec.dafan.app.relation;

import account.AccountManager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.mellatec.common.DownloadState;
import com.mellatec.common.lib.utils.ListPositionUtils;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.MessageAPI;
import com.mellatec.dafan.core.api.StartupAPI;
import com.mellatec.dafan.core.data.BaseData;
import com.mellatec.dafan.core.data.LastMessageResult;
import com.mellatec.dafan.core.data.PrivateMessageInfo;
import com.mellatec.dafan.core.data.SendMessageResult;
import com.mellatec.dafan.core.data.StartupResult;
import com.mellatec.dafan.core.data.UserInfo;

import java.util.HashMap;
import java.util.List;

import ui.dialog.ButtonDialog;
import ui.dialog.Dialogs;
import ui.dialog.MessageDialog;

/**
 * Private chat with one user. History comes page by page from the server, a sent message is added
 * from the server's reply, and the other side's new messages arrive over the single-chat
 * connection whose address StartupAPI gives.
 */
public class PrivateMessageActivity extends BaseMessageActivity {

	/** 对方的用户ID */
	private String userId;
	
	private String nickname;
	
	private IChatServer chatServer = new IChatServer();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionText("清空");
		// A long press on a message offers to delete it. Header rows of the list are skipped.
		messageListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				position = ListPositionUtils.getDataPosition(messageListView.getHeaderViewsCount(), position,
						adapter.getCount());
				if (position < 0) {
					return false;
				}
				confirmDelete(adapter.getItem(position));
				return true;
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			userId = intent.getStringExtra("user_id");
			nickname = intent.getStringExtra("nickname");
			setTitle(nickname);
			createConnection();
			page = 0;
			loadPage(page);
		}
	}

	public static void start(Context context, String userId, String nickname) {
		context.startActivity(new Intent(context, PrivateMessageActivity.class)
				.putExtra("user_id", userId).putExtra("nickname", nickname));
	}

	@Override
	protected void onActionClicked() {
		super.onActionClicked();
		Dialogs.showConfirmDialog(this, null, "确定清空与TA的聊天记录吗？", new ButtonDialog.Callback<MessageDialog>() {
			@Override
			public void onResult(MessageDialog dialog) {
				MessageAPI.clearAllMessage(userId, new BaseAPI.APIRequestListener<BaseData>() {
					@Override
					public void onAPIRequestSuccess(BaseData entry) {
						messages.clear();
						adapter.setItems(messages);
						// Nothing older is left to pull.
						loadState = DownloadState.COMPLETE;
					}

					@Override
					public void onAPIRequestFail(BaseData entry, String errorMessage) {
						ToastUtils.showToast(entry.getMessage());
					}
				});
			}
		}, null);
	}

	/**
	 * Items that came over the connection without an id cannot be deleted on the server, so
	 * nothing is offered for them.
	 */
	private void confirmDelete(final MessageItem item) {
		if (TextUtils.isEmpty(item.getId())) {
			return;
		}
		Dialogs.showConfirmDialog(this, null, "确定删除这条消息吗？", new ButtonDialog.Callback<MessageDialog>() {
			@Override
			public void onResult(MessageDialog dialog) {
				MessageAPI.deleteMessage(item.getId(), new BaseAPI.APIRequestListener<BaseData>() {
					@Override
					public void onAPIRequestSuccess(BaseData entry) {
						messages.remove(item);
						adapter.setItems(messages);
					}

					@Override
					public void onAPIRequestFail(BaseData entry, String errorMessage) {
						ToastUtils.showToast(entry.getMessage());
					}
				});
			}
		}, null);
	}

	@Override
	protected void createConnection() {
		// The single-chat address comes from the startup data, fetched once and then kept.
		StartupAPI.startup(new StartupAPI.RequestCallback<StartupResult.StartupInfo>() {
			@Override
			public void onRequestFinished(final StartupResult.StartupInfo info) {
				if (info == null || TextUtils.isEmpty(info.getChatUrl())) {
					return;
				}
				// connect blocks until the socket opens or fails, so it runs off the main thread.
				new Thread() {
					@Override
					public void run() {
						connection.client(cache);
						UserInfo userinfo = AccountManager.getInstance().getUserInfo();
						MessageAPI.connectChat(connection, info.getChatUrl(), userinfo.getUserId(), userinfo.getNickName());
						// Keeps one connection check queued, 8 s after the latest connect.
						if (handler.hasMessages(MSG_REFRESH)) {
							handler.removeMessages(MSG_REFRESH);
						}
						handler.sendEmptyMessageDelayed(MSG_REFRESH, REFRESH_INTERVAL_MS);
					}
				}.start();
			}
		});
	}

	@Override
	protected Object createCache() {
		return chatServer;
	}

	@Override
	protected void loadPage(final int page) {
		loadState = DownloadState.STARTED;
		MessageAPI.getLastMessage(AccountManager.getInstance().getUserInfo().getUserId(), userId, page,
				new BaseAPI.APIRequestListener<LastMessageResult>() {

					@Override
					public void onAPIRequestSuccess(LastMessageResult entry) {
						// Page 0 replaces the list. Later pages hold older messages and are put in
						// front, keeping their own order.
						if (page == 0) {
							messages.clear();
						}
						List<PrivateMessageInfo> items = entry.getInfos();
						if (items != null && items.size() > 0) {
							for (int i = items.size() - 1; i >= 0; i--) {
								messages.add(0, MessageItem.fromPrivateMessage(items.get(i)));
							}
							adapter.setItems(messages);
							// The first page shows the newest message; an older page keeps the row
							// that was on top in view.
							if (page == 0) {
								messageListView.setSelection(adapter.getCount() - 1);
							} else {
								messageListView.setSelection(items.size());
							}
						} else {
							adapter.setItems(messages);
						}
						// The next request continues from the server's offset id; 0 or less means
						// there are no older messages.
						PrivateMessageActivity.this.page = entry.getExtra().getOffsetId();
						loadState = PrivateMessageActivity.this.page > 0 ? DownloadState.SUCCESSFUL
								: DownloadState.COMPLETE;
						messageListView.onRefreshComplete();
					}

					@Override
					public void onAPIRequestFail(LastMessageResult entry, String errorMessage) {
						loadState = DownloadState.FAILED;
						messageListView.onRefreshComplete();
					}
				});
	}

	@Override
	protected void onVoiceUploaded(String voicePath) {
		sendPrivateMessage("", voicePath, inputLayout.getRecordDuration());
	}

	/**
	 * The sent message is added from the server's reply, not from the connection.
	 */
	private void sendPrivateMessage(String content, String voicePath, int duration) {
		MessageAPI.sendMessage(AccountManager.getInstance().getUserInfo().getUserId(), userId, content, voicePath,
				duration, new BaseAPI.APIRequestListener<SendMessageResult>() {

					@Override
					public void onAPIRequestSuccess(SendMessageResult entry) {
						MessageItem item = MessageItem.fromPrivateMessage(entry.getPrivateMessageInfo());
						if (item != null) {
							messages.add(item);
							adapter.setItems(messages);
							messageListView.setSelection(adapter.getCount() - 1);
						}
						setActionBarEnabled(true);
					}

					@Override
					public void onAPIRequestFail(SendMessageResult entry, String errorMessage) {
						ToastUtils.showToast(entry.getMessage());
						setActionBarEnabled(true);
					}
				});
	}

	@Override
	public void onInputContentSend(int type, String content) {
		// Type 1 is a recorded voice file, which is uploaded first; anything else is text.
		if (type == 1) {
			sendVoice(content);
		} else {
			sendPrivateMessage(content, "", 0);
		}
		// Re-enabled by the send callbacks, on success or failure.
		setActionBarEnabled(false);
		inputLayout.clearInput();
		inputLayout.hidePanels();
		inputLayout.setRecordStatus(0);
		inputLayout.setSendEnable(true);
	}

	/**
	 * Returned by createCache and handed to the connection as its client. getMessage receives
	 * pushed private messages; only those from the user of this chat are shown here.
	 */
	public class IChatServer {

		public void getMessage(final HashMap<String, Object> data) {
			if (data != null) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						PrivateMessage message = new PrivateMessage(data);
						if (userId != null && userId.equals(message.getFromId())) {
							messages.add(MessageItem.fromRelationMessage(message));
							adapter.setItems(messages);
							messageListView.setSelection(adapter.getCount() - 1);
						}
					}
				});
			}
		}
	}
}
