/*
 * Lets the user view and change one class's settings: its member list, its name, the message ban
 * flag and leaving the class. The ClassInfo arrives as an intent extra, is shown by onNewIntent,
 * and is edited in place. Every change is also put into the activity result so the caller can copy
 * the new name and ban flag. Name edits are saved through a Handler 2000 ms after the last
 * keystroke, while ban toggles save at once. Both go through saveSetting, which retries up to five
 * times. A successful exit returns "exit_class" true and closes the screen.
 */
package com.mellatec.dafan.app.relation;

import account.AccountManager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.common.lib.utils.EnvironmentUtils;
import com.mellatec.common.lib.utils.ImageLoader;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.dafan.R;
import com.mellatec.dafan.app.course.CourseDetailActivity;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.ClassAPI;
import com.mellatec.dafan.core.data.BaseData;
import com.mellatec.dafan.core.data.ClassInfo;

import java.util.List;

public class ClassSettingActivity extends StickActionBarActivity {

	/**
	 * Two seconds of no typing before a rename is sent to the server.
	 */
	private static final long SAVE_DELAY_MS = 2000L;

	private static final int SAVE_MESSAGE_WHAT = 1;
	
	public static final String EXTRA_EXIT_CLASS = "exit_class";
	
	public static final String EXTRA_CLASS_INFO = "class_info";

	private ClassInfo classInfo;

	private LinearLayout memberGroup;

	private EditText classNameInput;

	private ImageView forbidMsgButton;

	private View reportButton;

	private TextView exitButton;

	/**
	 * Runs saveSetting on the handler's thread when the delayed SAVE_MESSAGE_WHAT message is
	 * delivered.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SAVE_MESSAGE_WHAT:
				saveSetting();
				break;
			}
		};
	};

	/**
	 * Shared by name saves and ban saves, so both count against the same five attempts.
	 */
	int saveRetryCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("班级设置");
		setActionText("课程详情");
		setContentView(R.layout.class_setting_layout);
		memberGroup = (LinearLayout) findViewById(R.id.member_group);
		classNameInput = (EditText) findViewById(R.id.class_name);
		forbidMsgButton = (ImageView) findViewById(R.id.class_forbid_msg);
		reportButton = findViewById(R.id._report);
		exitButton = (TextView) findViewById(R.id.exit_class);
		forbidMsgButton.setOnClickListener(this);
		reportButton.setOnClickListener(this);
		exitButton.setOnClickListener(this);
		// The watcher reads classInfo, so it depends on onNewIntent assigning classInfo before it
		// calls setText on this field.
		classNameInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String name = s.toString();
				// Blank or whitespace-only names are neither stored nor saved. Example: typing at
				// 0 ms and again at 1500 ms saves once, at 3500 ms.
				if (name.trim().length() > 0) {
					classInfo.setClassName(name);
					setResult(RESULT_OK, new Intent().putExtra(
							EXTRA_CLASS_INFO, classInfo));
					// Debounce: save only after typing pauses
					if (handler.hasMessages(SAVE_MESSAGE_WHAT)) {
						handler.removeMessages(SAVE_MESSAGE_WHAT);
					}
					handler.sendEmptyMessageDelayed(SAVE_MESSAGE_WHAT,
							SAVE_DELAY_MS);
				}
			}
		});
		// Runs after the watcher is attached, so the setText call inside also schedules a
		// debounced save of the loaded name.
		onNewIntent(getIntent());
	}

	public static void start(Activity context, ClassInfo classInfo,
			int requestCode) {
		context.startActivityForResult(new Intent(context,
				ClassSettingActivity.class).putExtra(EXTRA_CLASS_INFO,
				classInfo), requestCode);
	}

	/**
	 * A missing ClassInfo closes the screen. Otherwise one member row is appended to memberGroup
	 * for each member.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			classInfo = (ClassInfo) intent
					.getSerializableExtra(EXTRA_CLASS_INFO);
			if (classInfo != null) {
				List<ClassInfo.Member> list = classInfo.getMembers();
				if (list != null) {
					for (ClassInfo.Member member : list) {
						View v = getLayoutInflater().inflate(
								R.layout.member_layout, null, false);
						ImageView avatar = (ImageView) v
								.findViewById(R.id.member_avatar);
						TextView nickname = (TextView) v
								.findViewById(R.id.member_name);
						// Avatars are requested at 48 dp square, with a default avatar drawable.
						int iconSize = DisplayUtils.dpToPx(48);
						ImageLoader.displayImage(avatar, member.getAvatar(), iconSize,
								iconSize, R.drawable.icon_setting_avatar_default);
						nickname.setText(member.getNickName());
						memberGroup.addView(v);
					}
				}
				classNameInput.setText(classInfo.getClassName());
				forbidMsgButton.setImageResource(classInfo.getIsBan() == 1 ? R.drawable.icon_ban_message
						: R.drawable.icon_unban_message);
				// Only the class owner may rename the class
				classNameInput.setEnabled(AccountManager.getInstance()
						.isLoggedIn()
						&& AccountManager.getInstance().getUserInfo()
								.getUserId().equals(classInfo.getUserId()));
			} else {
				finish();
			}
		}
	}

	/**
	 * Opens course details for the class's course, passing the class name and false.
	 */
	@Override
	protected void onActionClicked() {
		super.onActionClicked();
		CourseDetailActivity.start(this, classInfo.getCourseId(), classInfo
				.getClassName(), false);
	}

	// Saves the settings, retrying up to five times on failure
	private void saveSetting() {
		saveRetryCount++;
		// The server gets 1 when the class is banned and 2 for any other isBan value; for example,
		// isBan 0 is sent as 2.
		ClassAPI.setClassSetting(classInfo.getId(), classInfo.getClassName(),
				classInfo.getIsBan() == 1 ? 1 : 2,
				new BaseAPI.APIRequestListener() {

					public void onSuccess(BaseData entry) {
						setResult(RESULT_OK, new Intent().putExtra(
								EXTRA_CLASS_INFO, classInfo));
						saveRetryCount = 0;
					}

					public void onFail(BaseData entry, String errorMessage) {
						if (saveRetryCount < 5) {
							saveSetting();
						} else {
							saveRetryCount = 0;
						}
					}

					@Override
					public void onAPIRequestSuccess(Object entry) {
						onSuccess((BaseData) entry);
					}

					@Override
					public void onAPIRequestFail(Object entry,
							String errorMessage) {
						onFail((BaseData) entry, errorMessage);
					}
				});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		// The ban toggle flips 1 to 0 and any other value to 1, then saves at once without the
		// debounce.
		if (id == R.id.class_forbid_msg) {
			if (classInfo.getIsBan() == 1) {
				classInfo.setIsBan(0);
			} else {
				classInfo.setIsBan(1);
			}
			forbidMsgButton
					.setImageResource(classInfo.getIsBan() == 1 ? R.drawable.icon_ban_message
							: R.drawable.icon_unban_message);
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_CLASS_INFO, classInfo));
			saveSetting();
		} else if (id == R.id._report) {
			// A report only shows the toast when the network is available; no API request is made
			// here.
			if (EnvironmentUtils.NetworkState.isAvailable()) {
				ToastUtils.showToast("举报成功");
			}
		} else if (id == R.id.exit_class) {
			// ClassMessageActivity finishes itself when it reads this result, so a successful exit
			// closes both screens.
			ClassAPI.exitClass(classInfo.getId(), new BaseAPI.APIRequestListener() {

				public void onSuccess(BaseData entry) {
					setResult(RESULT_OK, new Intent().putExtra(EXTRA_EXIT_CLASS, true));
					finish();
				}

				public void onFail(BaseData entry, String errorMessage) {
					// A failed exit only shows the message from the returned entry; the screen
					// stays open.
					ToastUtils.showToast(entry.getMessage());
				}

				@Override
				public void onAPIRequestSuccess(Object entry) {
					onSuccess((BaseData) entry);
				}

				@Override
				public void onAPIRequestFail(Object entry, String errorMessage) {
					onFail((BaseData) entry, errorMessage);
				}
			});
		}
	}

}
