/*
 * Lets the user edit a topic text of up to 1000 characters and submits it to a channel through
 * PlazaAPI.setChannelIssue. The channel id and an optional starting text come from intent extras.
 * A text watcher enables the submit action only for trimmed text longer than 6 characters and
 * shows how many characters remain. On success the screen closes; on failure the server's message
 * is shown and the text stays for another try.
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
import android.widget.TextView;

import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.dafan.R;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.PlazaAPI;
import com.mellatec.dafan.core.data.BaseData;

import ui.dialog.WaitingDialog;

public class ImportIssueActivity extends StickActionBarActivity
{
	private EditText issueInput;
	private TextView clearButton;

	/**
	 * Taken from the "channel_id" extra, and 0 when that extra is missing.
	 */
	private int channelId;
	private String issueContent;
	private WaitingDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setTitle("导入话题");
		setActionText("提交");
		setContentView(R.layout.import_issue_layout);

		this.clearButton = (TextView) findViewById(R.id.input_clear);
		this.issueInput = (EditText) findViewById(R.id.issue_input);
		// The filter stops input beyond 1000 characters, the same limit that the counter and
		// onActionClicked use.
		this.issueInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1000) });
		this.issueInput.addTextChangedListener(new TextWatcher()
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
				getActionTextView().setEnabled(isValid());

				Editable editable = s;
				int len = editable.length();
				if ( len > 1000 )
				{
					String str = editable.toString().substring(0, 1000);
					issueInput.setText(str);
					ToastUtils.showToast("导入话题不能超过1000字, 话题已被截断");
				}

				// The clear button also serves as the counter, showing 1000 minus the current
				// length; for example, it shows 993 after 7 characters.
				clearButton.setText(String.format("%d", 1000 - editable.length()));
			}
		});
		this.clearButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				issueInput.setText("");
			}
		});
		// Set before the intent's text is loaded; the setText in onNewIntent then fires the
		// watcher, which re-evaluates the action and the counter for the prefilled text.
		getActionTextView().setEnabled(isValid());

		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		if ( intent == null )
			return;

		this.channelId = intent.getIntExtra("channel_id", 0);
		this.issueContent = intent.getStringExtra("issue_content");

		this.issueInput.setText(TextUtils.isEmpty(issueContent) ? "" : issueContent);
	}

	/**
	 * True only for more than 6 characters after trimming, so 7 is the minimum and spaces at
	 * either end are not counted.
	 */
	private boolean isValid()
	{
		return issueInput.getText().toString().trim().length() > 6;
	}

	@Override
	protected void onActionClicked()
	{
		super.onActionClicked();

		final String content = issueInput.getText().toString().trim();
		if ( content.length() > 1000 )
		{
			ToastUtils.showToast("导入话题不能超过1000字");
			return;
		}

		progressDialog = new WaitingDialog(this);
		progressDialog.setMessage("正在提交，请稍后...");
		progressDialog.show();

		PlazaAPI.setChannelIssue(channelId, content, new BaseAPI.APIRequestListener()
		{
			@Override
			public void onAPIRequestFail(Object o, String errMsg)
			{
				handleFailure((BaseData) o, errMsg);
			}

			@Override
			public void onAPIRequestSuccess(Object o)
			{
				handleSuccess((BaseData) o);
			}

			public void handleSuccess(BaseData result)
			{
				if ( progressDialog != null && progressDialog.isShowing() )
					progressDialog.dismiss();

				finish(); // 直接返回即可
			}

			public void handleFailure(BaseData result, String errMsg)
			{
				if ( progressDialog != null && progressDialog.isShowing() )
					progressDialog.dismiss();

				// The dialog is dismissed before the toast, and the screen stays open with the
				// text intact.
				ToastUtils.showToast(result.getMessage());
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

	/**
	 * Launch helper; issueContent may be null, and onNewIntent then shows an empty field.
	 */
	public static void start(Context context, int channelId, String issueContent)
	{
		Intent intent = new Intent(context, ImportIssueActivity.class).putExtra("channel_id", channelId).putExtra("issue_content", issueContent);
		context.startActivity(intent);
	}
}
