/*
 * Resets a forgotten password on one screen: the user enters a phone number, a new password twice
 * and an SMS code, and the action-bar submit runs AccountAPI.findPassword. The send-code button
 * calls AccountAPI.requestAuthCode and, on success, starts a once-per-second countdown driven by
 * countDownHandler that keeps the button disabled until it runs out. inputWatcher enables submit
 * only while all four fields hold text. The focus listener on the new password checks the phone
 * number, and isRequesting with phoneCheckCallback keeps it from checking again until a callback
 * clears the flag. On success any returned user is stored in AccountManager, and the screen closes
 * after a confirmation dialog.
 */
package com.mellatec.dafan.app.account;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import account.AccountManager;

import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.dafan.R;
import com.mellatec.dafan.app.component.InputValidator;
import com.mellatec.dafan.core.api.AccountAPI;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.data.BaseData;
import com.mellatec.dafan.core.data.FindPasswordResult;
import com.mellatec.dafan.core.data.UserInfo;

import ui.dialog.ButtonDialog;
import ui.dialog.Dialogs;
import ui.dialog.MessageDialog;

/**
 * 找回密码
 */
public class FindPasswordActivity extends StickActionBarActivity {

    private static final long ONE_SECOND_MS = 1000;
    /**
     * Seconds shown at the start of each countdown. countDown is reset to this whenever a new code
     * is requested or a countdown ends.
     */
    private static final long COUNTDOWN_SECONDS = 60;
    private static final int MSG_COUNT_DOWN = 1;
    private EditText phoneInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    private EditText authCodeInput;
    private View getAuthCodeButton;
    private TextView authCodeStatusText;
    private TextView countDownText;
    private TextView authCodeHint;
    private long countDown = COUNTDOWN_SECONDS;
    private ImageView authCodeLoadingIcon;
    /**
     * Each MSG_COUNT_DOWN tick lowers countDown by one and reposts itself one second later while
     * the value is still zero or more. At -1 it re-enables the send button, hides the number and
     * resets to 60. Starting from 60, the user sees 59 down to 0, and the button returns on the
     * 61st tick, about 61 seconds after the code was sent.
     */
    private Handler countDownHandler = new Handler() {

        public void handleMessage(Message msg) {
            if (MSG_COUNT_DOWN == msg.what) {
                --countDown;
                if (countDown >= 0) {
                    getAuthCodeButton.setEnabled(false);
                    countDownText.setVisibility(View.VISIBLE);
                    countDownText.setText(String.valueOf(countDown));
                    countDownHandler.sendEmptyMessageDelayed(MSG_COUNT_DOWN, ONE_SECOND_MS);
                } else {
                    getAuthCodeButton.setEnabled(true);
                    countDownText.setVisibility(View.GONE);
                    countDown = COUNTDOWN_SECONDS;
                }
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("找回密码");
        // The action bar shows the text "提交" instead of an icon; it stays disabled until
        // inputWatcher finds all four fields filled.
        setActionIconVisible(false);
        setActionTextVisible(true);
        setActionText("提交");
        getActionTextView().setEnabled(false);
        setContentView(R.layout.find_password_layout);
        phoneInput = (EditText) findViewById(R.id.phone_numb);
        // Input limits: the phone number is capped at 11 characters and both password fields at
        // 15.
        phoneInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(11) });
        newPasswordInput = (EditText) findViewById(R.id.new_password);
        newPasswordInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(15) });
        // The listener runs both when the new password field gains focus and when it loses it,
        // because hasFocus is not read.
        newPasswordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!isRequesting) {
                    // 焦点变化时先检查手机号有效性
                    String phone = phoneInput.getText().toString().trim();
                    boolean isValidPhone = InputValidator.checkPhone(FindPasswordActivity.this, phone, phoneCheckCallback, phoneCheckCallback);
                    if (!isValidPhone) {
                        // The flag is set before focus moves back to the phone field, so the
                        // resulting focus loss on this field does not run the check again;
                        // phoneCheckCallback clears it.
                        isRequesting = true;
                        phoneInput.requestFocus();
                        return;
                    }
                }
            }
        });
        confirmPasswordInput = (EditText) findViewById(R.id.new_password_confirm);
        confirmPasswordInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(15) });
        authCodeInput = (EditText) findViewById(R.id.auth_code);
        getAuthCodeButton = findViewById(R.id.get_auth_code);
        getAuthCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // authCodeLoadingIcon and the other status views are looked up further down in
                // onCreate; clicks arrive only after onCreate returns, so they are set by then.
                final String phone = phoneInput.getText().toString().trim();
                boolean isValidPhone = InputValidator.checkPhone(FindPasswordActivity.this, phone, null, null);
                if (!isValidPhone) {
                    return;
                }
                // The button stays disabled while the request runs, so repeated taps cannot send a
                // second request; the callbacks below decide when it comes back.
                getAuthCodeButton.setEnabled(false);
                // 发送验证码中，文字变为loading
                authCodeLoadingIcon.setVisibility(View.VISIBLE);
                authCodeLoadingIcon.startAnimation(AnimationUtils.loadAnimation(FindPasswordActivity.this, R.anim.unlimited_rotate));
                countDownText.setVisibility(View.GONE);
                // Resetting here makes a new countdown start from the full 60 even if an earlier
                // one was cut short.
                countDown = COUNTDOWN_SECONDS;
                authCodeStatusText.setText("正在获取验证码...");
                AccountAPI.requestAuthCode(phone, new BaseAPI.APIRequestListener<BaseData>() {

                    @Override
                    public void onAPIRequestSuccess(BaseData response) {
                        onAuthCodeSent(response);
                    }

                    @Override
                    public void onAPIRequestFail(BaseData response, String errorMsg) {
                        onAuthCodeFailed(response, errorMsg);
                    }

                    public void onAuthCodeFailed(BaseData response, String errorMsg) {
                        // On failure the button is enabled at once, with no countdown, and the
                        // label goes back to its initial text.
                        getAuthCodeButton.setEnabled(true);
                        authCodeLoadingIcon.setVisibility(View.GONE);
                        countDownText.setVisibility(View.GONE);
                        authCodeStatusText.setText("发送验证码");
                    };

                    public void onAuthCodeSent(BaseData response) {
                        authCodeLoadingIcon.clearAnimation();
                        authCodeLoadingIcon.setVisibility(View.GONE);
                        countDownText.setVisibility(View.VISIBLE);
                        countDownText.setText(String.valueOf(countDown));
                        authCodeStatusText.setText("已发送验证码");
                        // 开始计时
                        countDownHandler.sendEmptyMessageDelayed(MSG_COUNT_DOWN, ONE_SECOND_MS);
                        String phone = phoneInput.getText().toString().trim();
                        SpannableString spanHint = new SpannableString(String.format("验证码已发送至%s的手机，请查收。有效时间30分钟", phone));
                        ForegroundColorSpan phoneColorSpan = new ForegroundColorSpan(0xff70cedc);
                        // The phone number is coloured by offsets: it begins right after the fixed
                        // prefix and spans its own length, so an 11-digit number covers the prefix
                        // length up to the prefix length plus 11.
                        spanHint.setSpan(phoneColorSpan, "验证码已发送至".length(), "验证码已发送至".length() + phone.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        authCodeHint.setText(spanHint);
                        authCodeHint.setVisibility(View.VISIBLE);
                    };

                });
            }
        });
        authCodeLoadingIcon = (ImageView) findViewById(R.id.get_authcode_imageview);
        authCodeLoadingIcon.setVisibility(View.GONE);
        authCodeStatusText = (TextView) findViewById(R.id.get_authcode_txt);
        authCodeStatusText.setText("发送验证码");
        countDownText = (TextView) findViewById(R.id.get_authcode_count_down);
        countDownText.setVisibility(View.GONE);
        authCodeHint = (TextView) findViewById(R.id.auth_code_hint);
        // INVISIBLE rather than GONE keeps the hint's space reserved in the layout until the text
        // is shown.
        authCodeHint.setVisibility(View.INVISIBLE);
        phoneInput.addTextChangedListener(inputWatcher);
        newPasswordInput.addTextChangedListener(inputWatcher);
        confirmPasswordInput.addTextChangedListener(inputWatcher);
        authCodeInput.addTextChangedListener(inputWatcher);
    }

    /**
     * Field initializers run before onCreate, so this watcher already exists when onCreate
     * attaches it to the four fields.
     */
    private TextWatcher inputWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The text is checked untrimmed, so spaces count as filled here; trimming and
            // validation happen only in onActionClicked.
            boolean enable = true;
            enable = enable && !TextUtils.isEmpty(phoneInput.getText().toString());
            enable = enable && !TextUtils.isEmpty(newPasswordInput.getText().toString());
            enable = enable && !TextUtils.isEmpty(confirmPasswordInput.getText().toString());
            enable = enable && !TextUtils.isEmpty(authCodeInput.getText().toString());
            getActionTextView().setEnabled(enable);
        }
    };

    @Override
    protected void onActionClicked() {
        super.onActionClicked();
        final String phone = phoneInput.getText().toString().trim();
        final String password = newPasswordInput.getText().toString().trim();
        final String authCode = authCodeInput.getText().toString().trim();
        String passwordConfirm = confirmPasswordInput.getText().toString().trim();
        // Both passwords are compared after trimming, so leading and trailing spaces do not cause
        // a mismatch.
        if (!password.equals(passwordConfirm)) {
            Dialogs.showMessage(this, "两次输入密码不一致，请重新输入");
            confirmPasswordInput.requestFocus();
        } else {
            // The checks run in order: password match, then phone, then password rules; any
            // failure returns without sending a request.
            boolean isValidPhone = InputValidator.checkPhone(FindPasswordActivity.this, phone, null, null);
            if (!isValidPhone) {
                return;
            }
            boolean isValidPassword = InputValidator.checkPassword(this, password, null, null);
            if (!isValidPassword) {
                return;
            }
            AccountAPI.findPassword(phone, password, authCode, new BaseAPI.APIRequestListener<FindPasswordResult>() {

                @Override
                public void onAPIRequestSuccess(FindPasswordResult response) {
                    onFindPasswordSuccess(response);
                }

                @Override
                public void onAPIRequestFail(FindPasswordResult response, String errorMsg) {
                    onFindPasswordFail(response, errorMsg);
                }

                public void onFindPasswordFail(FindPasswordResult response, String errorMsg) {
                    // With no response object, the provided error message is shown.
                    if (response != null) {
                        // The server's own message is preferred over the error message whenever a
                        // response object came back.
                        Dialogs.showMessage(FindPasswordActivity.this, response.getMessage());
                    } else {
                        Dialogs.showMessage(FindPasswordActivity.this, errorMsg);
                    }
                };

                public void onFindPasswordSuccess(FindPasswordResult response) {

                    // The local account is replaced, and listeners are told at once, only when the
                    // server returns user info.
                    UserInfo updatedUser = response.getUserInfo();
                    if (updatedUser != null) {
                        AccountManager.getInstance().updateUserInfo(updatedUser);
                        // 立即通知
                        AccountManager.getInstance().notifyUserChanged();
                    }

                    // Both dialog buttons close the screen, so the user leaves it whichever one is
                    // pressed.
                    Dialogs.showConfirmDialog(FindPasswordActivity.this, null, "找回密码成功^0^", new ButtonDialog.Callback<MessageDialog>() {

                        @Override
                        public void onResult(MessageDialog messageDialog) {
                            FindPasswordActivity.this.finish();
                        }

                    }, new ButtonDialog.Callback<MessageDialog>() {

                        @Override
                        public void onResult(MessageDialog messageDialog) {
                            FindPasswordActivity.this.finish();
                        }
                    });
                };
            });
        }
    }

    /**
     * True while a phone check started by the focus listener is pending; it blocks further checks
     * until phoneCheckCallback runs.
     */
    private boolean isRequesting = false;
    /**
     * Passed as both callbacks to checkPhone, so either answer clears the flag.
     */
    private ButtonDialog.Callback<MessageDialog> phoneCheckCallback = new ButtonDialog.Callback<MessageDialog>() {

        @Override
        public void onResult(MessageDialog messageDialog) {
            isRequesting = false;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing pending ticks stops the handler from updating views after the activity is
        // destroyed.
        countDownHandler.removeMessages(MSG_COUNT_DOWN);
    }
}
