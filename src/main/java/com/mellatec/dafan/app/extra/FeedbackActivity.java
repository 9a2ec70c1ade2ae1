/*
 * Collects free-text feedback of 5 to 200 characters and posts it through FeedbackAPI. A
 * TextWatcher keeps the remaining-character counter and the action-bar submit button in step with
 * the input. Pressing back asks whether to submit once enough text is typed. onActionClicked
 * checks the input and sends it, closing the screen only on success.
 */
package com.mellatec.dafan.app.extra;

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
import com.mellatec.dafan.core.api.FeedbackAPI;
import com.mellatec.dafan.core.data.BaseData;

import ui.dialog.ButtonDialog;
import ui.dialog.Dialogs;
import ui.dialog.MessageDialog;

public class FeedbackActivity extends StickActionBarActivity {
    /**
     * Submitting needs at least MIN_LENGTH characters, and a LengthFilter stops the input at
     * MAX_LENGTH.
     */
    private static final int MIN_LENGTH = 5;
    private static final int MAX_LENGTH = 200;

    private EditText inputView;
    private TextView countView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("意见反馈");
        setActionIconVisible(false);
        setActionTextVisible(true);
        setActionText("确定");
        // Starts disabled because the field is empty; afterTextChanged enables it once the length
        // reaches MIN_LENGTH.
        getActionTextView().setEnabled(false);

        setContentView(R.layout.feedback_layout);

        inputView = (EditText) findViewById(R.id.feedback_input);
        inputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH)});
        // The feedback_clear view is both the remaining-count label and a clear button; it starts
        // at MAX_LENGTH because the input is empty.
        countView = (TextView) findViewById(R.id.feedback_clear);
        countView.setText(String.valueOf(MAX_LENGTH));

        countView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputView.setText("");
            }
        });

        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: 12 characters show 188 and enable submit, while 4 characters show 196
                // and disable it. The LengthFilter keeps the count from going below zero.
                countView.setText(String.valueOf(MAX_LENGTH - s.length()));
                getActionTextView().setEnabled(s.length() >= MIN_LENGTH);
            }
        });
    }

    @Override
    protected void onBackClicked() {
        // With 5 or more characters, a dialog offers submit, which runs the same path as the
        // action button, or discard, which falls through to onBackPressed. Shorter text leaves
        // without asking.
        if (inputView.getText().length() >= MIN_LENGTH) {
            Dialogs.showAlertDialog(this, null, "有内容没有提交，是否提交？", "提交", new ButtonDialog.Callback<MessageDialog>() {
                @Override
                public void onResult(MessageDialog confirmDialog) {
                    onActionClicked();
                }
            }, "不提交", new ButtonDialog.Callback<MessageDialog>() {
                @Override
                public void onResult(MessageDialog confirmDialog) {
                    onBackPressed();
                }
            });
        } else {
            super.onBackClicked();
        }
    }

    @Override
    protected void onActionClicked() {
        super.onActionClicked();
        String input = inputView.getText().toString();

        // Checked again here because onBackClicked can call this method directly, bypassing the
        // button's enabled state.
        if (!TextUtils.isEmpty(input) && input.length() >= MIN_LENGTH) {
            FeedbackAPI.feedback(input, new BaseAPI.APIRequestListener() {
                @Override
                public void onAPIRequestFail(Object result, String errorMsg) {
                    // The result is cast to BaseData on both paths. A failure only shows a toast
                    // and keeps the text, so the user can try again.
                    handleFailure((BaseData) result, errorMsg);
                }

                @Override
                public void onAPIRequestSuccess(Object result) {
                    handleSuccess((BaseData) result);
                }

                public void handleSuccess(BaseData baseData) {
                    ToastUtils.showToast("发送成功，谢谢您的反馈");
                    finish();
                }

                public void handleFailure(BaseData baseData, String errorMsg) {
                    ToastUtils.showToast("发送失败，请重新再试");
                }
            });
        } else {
            ToastUtils.showToast("您填写的内容太少");
        }

    }
}
