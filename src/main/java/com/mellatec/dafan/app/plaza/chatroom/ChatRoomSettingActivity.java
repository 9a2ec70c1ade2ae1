/*
 * Edits a channel's name, icon and password, then submits them. The channel arrives as a
 * serialized intent extra. hasChanges checks the edited fields and whether an icon file exists at
 * iconPath, and its result enables the submit action. Submitting checks the password and shows a
 * waiting dialog, then either uploads the new icon and passes the returned URL to submitSettings,
 * or calls submitSettings directly. Each network step allows up to five attempts before it
 * dismisses the dialog and shows a toast; on success, RESULT_OK goes back to the caller and the
 * screen finishes.
 */
package com.mellatec.dafan.app.plaza.chatroom;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.imagepicker.ImagePickHelper;
import com.mellatec.common.lib.cache.imagecache.ImageCache;
import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.common.lib.utils.FileUtils;
import com.mellatec.common.lib.utils.ImageLoader;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.common.StoragePaths;
import com.mellatec.dafan.R;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.PlazaAPI;
import com.mellatec.dafan.core.api.UploadAPI;
import com.mellatec.dafan.core.data.BaseData;
import com.mellatec.dafan.core.data.ChannelInfo;
import com.mellatec.dafan.core.data.UploadResult;

import java.io.File;

import ui.dialog.WaitingDialog;

public class ChatRoomSettingActivity extends StickActionBarActivity implements ImagePickHelper.PickCallback
{
	/**
	 * Used both as the picker's request code and as the callbackId that onImagePicked matches.
	 */
	private static final int ICON_REQUEST_CODE = 32;

	private ImagePickHelper imagePicker;

	/**
	 * A file existing at this path is how hasChanges and onActionClicked tell that an icon was
	 * picked.
	 */
	private String iconPath;
	private ChannelInfo channel;
	private WaitingDialog progressDialog;

	private EditText nameEdit;
	private ImageView iconView;
	private EditText passwordEdit;

	/**
	 * Set by a successful upload and kept across save retries, so a retry does not upload the icon
	 * again.
	 */
	private String uploadedIconUrl;
	/**
	 * Attempt counters: each one is incremented at the start of an attempt and reset to 0 on
	 * success or after giving up.
	 */
	private int uploadRetries = 0;
	private int saveRetries = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setTitle("频道设置");
		setActionText("提交");
		setContentView(R.layout.chat_room_setting_layout);

		this.nameEdit = (EditText) findViewById(R.id.chat_setting_room_name);
		this.iconView = (ImageView) findViewById(R.id.chat_setting_channel_icon);
		this.passwordEdit = (EditText) findViewById(R.id.chat_setting_room_password);

		this.iconView.setOnClickListener(this);
		this.nameEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Re-evaluated after every edit, so the submit action follows whether anything
				// differs from the loaded channel.
				getActionTextView().setEnabled(hasChanges());
			}
		});
		// Limits password input to 4 characters; onActionClicked then rejects any non-empty
		// password of another length.
		this.passwordEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		this.passwordEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				getActionTextView().setEnabled(hasChanges());
			}
		});

		// 频道图标选取，先清除上次留下的临时文件
		this.imagePicker = new ImagePickHelper(this, this);
		this.iconPath = StoragePaths.getImageDirPath(this) + File.separator + ".idcard.jpg";
		// Deleting here matters because a file left at this path would otherwise count as a newly
		// picked icon in hasChanges.
		new File(iconPath).delete();

		// The watchers are already attached, so filling the fields re-evaluates the action; the
		// line after sets it once more in case no text actually changed.
		onNewIntent(getIntent());
		getActionTextView().setEnabled(hasChanges());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		if ( intent == null )
			return;

		// Expects a ChannelInfo under "channel_info", as start puts it; an empty title or password
		// is shown as an empty field.
		this.channel = (ChannelInfo) intent.getSerializableExtra("channel_info");
		this.nameEdit.setText(TextUtils.isEmpty(channel.getTitle()) ? "" : channel.getTitle());
		int size = DisplayUtils.dpToPx(44);
		ImageLoader.displayImage(this.iconView, channel.getIcon(), size, size, R.drawable.icon_setting_avatar_default);
		this.passwordEdit.setText(TextUtils.isEmpty(channel.getPassword()) ? "" : channel.getPassword());
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);

		switch (v.getId())
		{
			case R.id.chat_setting_channel_icon:
				imagePicker.showPickDialog(ICON_REQUEST_CODE, "选择频道图标", iconView.getWidth(), iconView.getHeight(), iconPath);
				break;
		}
	}

	/**
	 * Returns true on the first of these: a non-blank trimmed name that differs from the channel
	 * title, a picked icon file, or a trimmed password that differs from the channel's. For
	 * example, title "Room" with the field holding " Room " counts as unchanged, and a blanked
	 * name is ignored rather than treated as a change.
	 */
	private boolean hasChanges()
	{
		boolean hasChanges = false;

		if ( channel == null )
			return hasChanges;

		if ( !channel.getTitle().equals(nameEdit.getText().toString().trim()) && !TextUtils.isEmpty(nameEdit.getText().toString().trim()) )
			hasChanges = true;
		else if ( new File(iconPath).exists() )
			hasChanges = true;
		else if ( !channel.getPassword().equals(passwordEdit.getText().toString().trim()) )
			hasChanges = true;

		return hasChanges;
	}

	@Override
	protected void onActionClicked()
	{
		super.onActionClicked();

		String password = passwordEdit.getText().toString().trim();
		// For example, "12" is rejected, while an empty password or "1234" passes.
		if ( !TextUtils.isEmpty(password) && password.length() != 4 )
		{
			ToastUtils.showToast("请输入4位数字密码或者不设密码");
			return;
		}

		this.progressDialog = new WaitingDialog(ChatRoomSettingActivity.this);
		this.progressDialog.setMessage("正在提交数据，请稍后...");
		this.progressDialog.show();

		// The icon goes first because the settings request sends the uploaded icon's URL.
		if ( new File(iconPath).exists() )
		{
			uploadIcon();
		}
		else
		{
			submitSettings();
		}
	}

	private void uploadIcon()
	{
		// Counting before the request means the failure check sees attempts 1 to 5: failures on
		// attempts 1 to 4 retry, and the fifth failure gives up.
		uploadRetries += 1;

		UploadAPI.upload(iconPath, new BaseAPI.APIRequestListener()
		{
			@Override
			public void onAPIRequestFail(Object o, String errMsg)
			{
				handleUploadFailure((UploadResult) o, errMsg);
			}

			@Override
			public void onAPIRequestSuccess(Object o)
			{
				handleUploadSuccess((UploadResult) o);
			}

			public void handleUploadSuccess(UploadResult data)
			{
				uploadRetries = 0;
				uploadedIconUrl = data.getUploadInfo().getUrl();
				submitSettings();
			}

			public void handleUploadFailure(UploadResult data, String errMsg)
			{
				if ( uploadRetries < 5 )
				{
					uploadIcon();
				}
				else
				{
					if ( progressDialog != null && progressDialog.isShowing() )
						progressDialog.dismiss();

					ToastUtils.showToast("上传图片失败，请重新再试");
					uploadRetries = 0;
				}
			}
		});
	}

	private void submitSettings()
	{
		saveRetries += 1;

		String title = nameEdit.getText().toString().trim();
		String password = passwordEdit.getText().toString().trim();
		// With no uploaded URL, the channel's current icon is sent again unchanged.
		String icon = TextUtils.isEmpty(uploadedIconUrl) ? channel.getIcon() : uploadedIconUrl;

		PlazaAPI.setChannelPreference(channel.getId(), title, icon, password, new BaseAPI.APIRequestListener()
		{
			@Override
			public void onAPIRequestFail(Object o, String errMsg)
			{
				handleSaveFailure((BaseData) o, errMsg);
			}

			@Override
			public void onAPIRequestSuccess(Object o)
			{
				handleSaveSuccess((BaseData) o);
			}

			public void handleSaveSuccess(BaseData data)
			{
				if ( progressDialog != null && progressDialog.isShowing() )
					progressDialog.dismiss();

				saveRetries = 0;
				ToastUtils.showToast("设置成功");

				// The caller can read "param_result" as true to learn that the save succeeded.
				setResult(RESULT_OK, new Intent().putExtra("param_result", true));
				finish();
			}

			public void handleSaveFailure(BaseData data, String errMsg)
			{
				// Same five-attempt limit as the upload; after the last failure, the message from
				// that response is shown.
				if ( saveRetries < 5 )
				{
					submitSettings();
				}
				else
				{
					if ( progressDialog != null && progressDialog.isShowing() )
						progressDialog.dismiss();

					ToastUtils.showToast(data.getMessage());
					saveRetries = 0;
				}
			}
		});
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if ( progressDialog != null && progressDialog.isShowing() )
			progressDialog.dismiss();
	}

	public static void start(Context context, ChannelInfo channel)
	{
		Intent intent = new Intent(context, ChatRoomSettingActivity.class).putExtra("channel_info", channel);
		context.startActivity(intent);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		imagePicker.restoreState(savedInstanceState);
	}

	/**
	 * Delegates to the picker, so its state is saved with the activity and restored when the
	 * activity is recreated.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		imagePicker.saveState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only successful results reach the picker; a cancelled pick leaves the current icon and
		// iconPath as they were.
		if ( resultCode == RESULT_OK )
		{
			imagePicker.onActivityResult(requestCode, data);
		}
	}

	@Override
	public void onImagePicked(String path, int callbackId)
	{
		switch (callbackId)
		{
			case ICON_REQUEST_CODE:
				// Evicts any cached bitmap for this file name at the view's size, so loading a
				// reused path shows the new image and not the cached one.
				ImageCache.getInstance().removeFromMemory(null, FileUtils.getFileNameFromUrl(path), iconView.getWidth(), iconView.getHeight());
				ImageLoader.loadLocalImage(iconView, path, iconView.getWidth(), iconView.getHeight(), R.drawable.icon_identity_card_default);
				// iconPath now points at the picked file, whose existence hasChanges and
				// onActionClicked test.
				this.iconPath = path;
				getActionTextView().setEnabled(hasChanges());
				break;
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Removes the file at iconPath, so a picked icon does not reappear as a pending change the
		// next time the screen opens.
		new File(iconPath).delete();
	}
}
