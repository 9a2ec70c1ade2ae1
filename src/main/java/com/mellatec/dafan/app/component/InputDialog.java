/*
 * Shows a panel dialog holding an emoticon-and-text input row and manages the soft keyboard around
 * it. The constructor inflates the layout, turns voice input off and wires the send callback, and
 * it keeps the keyboard service for later use. show() focuses the text field and toggles the
 * keyboard after a short delay. dismiss() hides the keyboard for the focused view before the
 * dialog closes.
 */
package com.mellatec.dafan.app.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.mellatec.common.emoji.EmoticonsWithInputLayout;
import com.mellatec.dafan.R;

import ui.dialog.PanelDialog;

public class InputDialog extends PanelDialog {

	private EmoticonsWithInputLayout emoticonInput;
	private InputMethodManager inputMethodManager;

	public InputDialog(Context context, final InputSendListener listener) {
		super(context, R.style.TransParentDialogPanel);
		LayoutInflater layoutInflater = getLayoutInflater();

		View view = layoutInflater.inflate(R.layout.input_dialog_panel, null, false);
		setContentView(view);

		emoticonInput = (EmoticonsWithInputLayout) view.findViewById(R.id.emoticon_input);
		emoticonInput.setVoiceEnable(false);
		// On send, the field is cleared, panels are hidden and send is re-enabled before the
		// listener runs. The listener therefore gets only the content argument, not the live
		// field. A null listener just resets the input.
		emoticonInput.setOnInputContentSendListener(new EmoticonsWithInputLayout.OnInputContentSendListener() {
			@Override
			public void onInputContentSend(int type, String content) {
				emoticonInput.clearInput();
				emoticonInput.hidePanels();
				emoticonInput.setSendEnable(true);

				if (listener != null) {
					listener.onSend(content);
				}
			}
		});

		// Captured once here so that show() and dismiss() use the same manager.
		inputMethodManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	public EmoticonsWithInputLayout getEmoticonInput() {
		return emoticonInput;
	}

	@Override
	public void dismiss() {
		// 隐藏输入法
		View focus = getCurrentFocus();
		// Hiding needs a window token from the focused view; with nothing focused the keyboard is
		// left as it is.
		if (focus != null) {
			inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
		super.dismiss();
	}

	@Override
	public void show() {
		super.show();
		// Focus and the keyboard toggle run 200 ms after super.show(), not in the same call.
		emoticonInput.postDelayed(new Runnable() {
			@Override
			public void run() {
				emoticonInput.getInput().requestFocus();
				inputMethodManager.toggleSoftInput(2, 0);
			}
		}, 200);
	}

	public static interface InputSendListener {

		void onSend(String content);
	}
}
