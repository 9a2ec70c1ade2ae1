/*
 * A dialog shown while placing a call, which touches outside it cannot close: the constructor
 * inflates a layout holding an avatar, a gender icon, a caption and a refuse button. Callers fill
 * these in after construction through setAvatar, setGender and setCalleeName. Pressing refuse
 * closes the dialog and logs out of the VoiceChannelManager singleton, which ends the call
 * attempt.
 */
package com.mellatec.dafan.app.plaza;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellatec.common.R;
import com.mellatec.common.lib.utils.ImageLoader;

public class CallingDialog extends Dialog {
	private ImageView avatarView;
	private ImageView genderView;
	private TextView textView;
	private Button refuseButton;

	public CallingDialog(Context context) {
		super(context, R.style.Theme_Dialog_Waiting);
		setCanceledOnTouchOutside(false);
		View v = View.inflate(context, com.mellatec.dafan.R.layout.call_dialog_layout, null);
		avatarView = (ImageView) v.findViewById(com.mellatec.dafan.R.id.receive_avatar);
		genderView = (ImageView) v.findViewById(com.mellatec.dafan.R.id.receive_gender);
		textView = (TextView) v.findViewById(com.mellatec.dafan.R.id.receive_txt);
		refuseButton = (Button) v.findViewById(com.mellatec.dafan.R.id.chat_refuse);
		setContentView(v);
		refuseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is dismissed before logout, so it disappears even if the logout call
				// is slow.
				dismiss();
				VoiceChannelManager.getInstance().logout();
			}
		});
	}

	/**
	 * The target size is the avatar view's current width and height, which are both 0 until the
	 * dialog has been laid out.
	 */
	public void setAvatar(String url) {
		ImageLoader.displayImage(avatarView, url, avatarView.getWidth(),
				avatarView.getHeight(), com.mellatec.dafan.R.drawable.icon_avatar_default);
	}

	/**
	 * Only a gender of 1 selects the male icon; every other value, including 0, shows the female
	 * icon.
	 */
	public void setGender(int gender) {
		genderView
				.setImageResource(gender == 1 ? com.mellatec.dafan.R.drawable.icon_chat_male
						: com.mellatec.dafan.R.drawable.icon_chat_female);
	}

	/**
	 * The name is placed into a fixed calling caption; a null name is formatted as the text
	 * "null".
	 */
	public void setCalleeName(String name) {
		textView.setText(String.format("正在呼叫%s~~~~", name));
	}
}
