/*
 * A ButtonDialog with a header and a single text field, used to ask the user for a line of text.
 * The constructor sets the button labels, callbacks and title and fetches the InputMethodManager.
 * createContentView inflates the body and captures the EditText, and the accessors read and write
 * that field. show brings up the soft keyboard 200 ms after the dialog appears, and dismiss hides
 * it before closing. getResult returns the dialog itself, so a result consumer gets the whole
 * dialog rather than only the text.
 */
package com.mellatec.dafan.app.plaza;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.mellatec.dafan.R;
import ui.dialog.ButtonDialog;

public class InputDialog extends ButtonDialog {
    private InputMethodManager inputMethodManager;
    private EditText inputView;

    @Override
    protected Object getResult() {
        // The dialog itself is the result object; the entered text is read from it through
        // getInputText.
        return getTypedSelf();
    }

    public InputDialog(Context context, CharSequence positiveText, Callback<InputDialog> positiveCallback, CharSequence negativeText, Callback<InputDialog> negativeCallback) {
        super(context);
        setButtons(positiveText, positiveCallback, negativeText, negativeCallback);
        setHeaderVisible(true);
        setTitle("输入");
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public InputDialog(Context context, Callback<InputDialog> positiveCallback, Callback<InputDialog> negativeCallback) {
        // A convenience constructor that supplies the default 确定 and 取消 button labels.
        this(context, "确定", positiveCallback, "取消", negativeCallback);
    }

    @Override
    protected View createContentView(Context context) {
        View root = LayoutInflater.from(context).inflate(R.layout.input_dialog_layout, null, false);
        // inputView stays null until this method has run, and every accessor below relies on it.
        inputView = (EditText) root.findViewById(R.id._input);
        return root;
    }
    
    public EditText getInputView() {
        return inputView;
    }

    /**
     * Leading and trailing whitespace is removed, so "  abc " gives "abc" and a field holding only
     * spaces gives "".
     */
    public String getInputText() {
        return inputView.getText().toString().trim();
    }

    public void setInputText(String text) {
        inputView.setText(text);
    }
    
    public void setInputType(int type) {
    	inputView.setInputType(type);
    }

    /**
     * Written as InputDialog.this, so the value is this dialog instance with its concrete type.
     */
    protected InputDialog getTypedSelf() {
        return InputDialog.this;
    }
    
    @Override
    public void dismiss() {
        // The keyboard is hidden before super.dismiss, while the input view still has a window
        // token. The input view is used because no view may have focus yet.
        inputMethodManager.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
        super.dismiss();
    }

    @Override
    public void show() {
        super.show();
        // Show the keyboard shortly after the dialog appears
        inputView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Focus is requested first so that the keyboard opened on the next line targets
                // this field.
                inputView.requestFocus();
                // toggleSoftInput switches the keyboard's state instead of only opening it;
                // SHOW_FORCED is passed as the show flag.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }, 200);
    }
}
