/*
 * Collects a phone number, a password with its confirmation, an SMS auth code, an optional
 * nickname and a gender, then registers the account. A shared TextWatcher enables the 提交 action
 * only while the phone, both password fields and the auth code hold text. Clicking the action runs
 * the checks in order and calls AccountAPI.register. The auth-code button and the random-nickname
 * button each send their own request and disable themselves until it returns. A registration reply
 * carrying a user id logs the user in through AccountManager, sets RESULT_OK and finishes the
 * screen; a failure code from the server picks the message shown.
 */
package com.mellatec.dafan.app.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import account.AccountManager;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.lib.utils.EnvironmentUtils;
import com.mellatec.common.lib.utils.ToastUtils;
import ui.dialog.ButtonDialog;
import ui.dialog.Dialogs;
import ui.dialog.MessageDialog;
import com.mellatec.dafan.R;
import com.mellatec.dafan.app.component.InputValidator;
import com.mellatec.dafan.core.api.AccountAPI;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.data.BaseData;
import com.mellatec.dafan.core.data.LoginResult;
import com.mellatec.dafan.core.data.RandomNickNameResult;
import com.mellatec.dafan.core.data.UserInfo;

public class RegisterActivity extends StickActionBarActivity {

    // 手机
    private EditText phoneEdit;
    // 密码
    private EditText passwordEdit;
    // 确认密码
    private EditText confirmPasswordEdit;
    // 验证码
    private EditText authCodeEdit;
    // 获取验证码
    private Button authCodeButton;
    // 验证码帮助
    private TextView authCodeHelpView;
    // 昵称
    private EditText nicknameEdit;
    // 随机生成昵称
    private Button genNicknameButton;
    // 性别
    private CheckBox genderSwitch;
    /**
     * Label beside genderSwitch: 女 when checked, 男 when not.
     */
    private TextView genderText;
    // 阅读服务条款
    private TextView clauseView;
    /**
     * Tapping it toggles clauseChecked and swaps the checked/unchecked icon; the separate clause
     * text opens ServiceClauseActivity.
     */
    private TextView readClauseView;
    // 记录已经随机生成昵称的次数
    private int nicknameRefreshCount = 0;
    // 阅读服务条款是否选中
    private boolean clauseChecked = true;
    // 号码验证
    private boolean phoneCheckBusy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("注册");
        setActionTextVisible(true);
        setActionIconVisible(false);
        setActionText("提交");
        // Starts disabled; only textWatcher turns it on, once the four required fields hold text.
        getActionTextView().setEnabled(false);
        setContentView(R.layout.register_layout);

        // 获取验证码
        authCodeButton = (Button) findViewById(R.id.get_auth_code_button);
        // 验证码帮助
        authCodeHelpView = (TextView) findViewById(R.id.auth_code_help_entry);
        // 阅读服务条款
        readClauseView = (TextView) findViewById(R.id.option_read_clause);
        // 阅读服务条款
        clauseView = (TextView) findViewById(R.id.register_clause);
        //阅读服务条款  start
        clauseChecked = true;
        // The icon is set here to match the initial true value, because the click listener only
        // redraws it after a toggle.
        readClauseView.setCompoundDrawablesWithIntrinsicBounds(clauseChecked ? R.drawable.icon_register_checked : R.drawable.icon_register_uncheck, 0, 0, 0);
        readClauseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clauseChecked = !clauseChecked;
                readClauseView.setCompoundDrawablesWithIntrinsicBounds(clauseChecked ? R.drawable.icon_register_checked : R.drawable.icon_register_uncheck, 0, 0, 0);
            }
        });
        clauseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               startActivity(new Intent(RegisterActivity.this, ServiceClauseActivity.class));
            }
        });
        // end

        authCodeHelpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RegisterActivity.this, AuthCodeHelpActivity.class));
            }
        });
        // 手机
        phoneEdit = (EditText) findViewById(R.id.phone_numb);
        // Phone input is capped at 11 characters; the password fields are capped at 15 and the
        // nickname at 12 below.
        phoneEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        // 密码
        passwordEdit = (EditText) findViewById(R.id.password);
        passwordEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(15)});
        // Fires both when the field gains focus and when it loses it. Each time, unless a phone
        // check is pending, the phone number is validated; on failure phoneCheckBusy is set and
        // focus returns to the phone field. That focus move fires this listener again, and the
        // busy flag blocks a second check until phoneCheckCallback, given to checkPhone for both
        // buttons, clears it.
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!phoneCheckBusy) {
                    String phone = phoneEdit.getText().toString().trim();
                    if(!InputValidator.checkPhone(RegisterActivity.this, phone, phoneCheckCallback, phoneCheckCallback)) {
                        phoneCheckBusy = true;
                        phoneEdit.requestFocus();
                        return;
                    }
                }
            }
        });
        // 确认密码
        confirmPasswordEdit = (EditText) findViewById(R.id.confirm_password);
        confirmPasswordEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(15)});
        // 验证码
        authCodeEdit = (EditText) findViewById(R.id.auth_code);
        authCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network is checked before the phone number, so an offline tap shows only the
                // network message.
                if(!EnvironmentUtils.NetworkState.isAvailable()) {
                    Dialogs.showMessage(RegisterActivity.this, "您的网络有问题，请检查您的网络");
                    return;
                }
                final String phone = phoneEdit.getText().toString().trim();
                if (!InputValidator.checkPhone(RegisterActivity.this, phone, null, null)) {
                    return;
                }
                // Disabled while the request is in flight so repeated taps don't ask for several
                // codes; both reply paths enable it again.
                authCodeButton.setEnabled(false);
                // 获取验证码
                AccountAPI.requestAuthCode(phone, new BaseAPI.APIRequestListener() {
                    @Override
                    public void onAPIRequestFail(Object data, String cause) {
                        handleFailure((BaseData) data, cause);
                    }

                    @Override
                    public void onAPIRequestSuccess(Object data) {
                        handleSuccess((BaseData) data);
                    }

                    public void handleSuccess(BaseData data) {
                        authCodeButton.setEnabled(true);
                        Dialogs.showMessage(RegisterActivity.this, String.format("验证码已发送至手机 %s, " +
                                "30分钟内有效，请注意查收。", phone));
                    }

                    // Shows the server's message when a response body came back, otherwise a
                    // generic failure toast.
                    public void handleFailure(BaseData data, String cause) {
                        authCodeButton.setEnabled(true);
                        if (null != data) {
                            // 获取验证码失败
                           ToastUtils.showToast(data.getMessage());
                        } else {
                           ToastUtils.showToast("获取验证码失败");
                        }
                    }
                });
            }
        });

        // 切换性别
        genderSwitch = (CheckBox) findViewById(R.id.gender_switcher);
        // The listener reads genderText only when the box is toggled, so it works even though
        // genderText is assigned after the listener is registered; the line after that lookup sets
        // the initial label.
        genderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                genderText.setText(genderSwitch.isChecked() ? "女" : "男");
            }
        });
        genderText = (TextView) findViewById(R.id.gender_txt);
        genderText.setText(genderSwitch.isChecked() ? "女" : "男");
        // 随机生成昵称
        genNicknameButton = (Button) findViewById(R.id.gen_nickname_button);
        genNicknameButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                genNicknameButton.setEnabled(false);
                AccountAPI.randomNickName(new BaseAPI.APIRequestListener() {
                    @Override
                    public void onAPIRequestFail(Object data, String cause) {
                        handleFailure((RandomNickNameResult) data, cause);
                    }

                    @Override
                    public void onAPIRequestSuccess(Object data) {
                        handleSuccess((RandomNickNameResult) data);
                    }

                    // Counts only successful fetches; after the 10th, nicknameRefreshCount < 10 is
                    // false and the button stays disabled for the rest of this screen's life. A
                    // failure enables the button again without counting.
                    public void handleSuccess(RandomNickNameResult data) {
                        nicknameRefreshCount++;
                        genNicknameButton.setEnabled(nicknameRefreshCount < 10);
                        if (null != data && null != data.getInfo()) {
                            nicknameEdit.setText(data.getInfo().getNickName());
                        }
                    }

                    public void handleFailure(RandomNickNameResult data, String cause) {
                        genNicknameButton.setEnabled(true);
                       ToastUtils.showToast("随机获取昵称失败");
                    }
                });
            }
        });
        // 昵称
        nicknameEdit = (EditText) findViewById(R.id.nickname_edit);
        // The nickname gets no text watcher, so it never affects whether submit is enabled.
        nicknameEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12)});

        // add listener to check if user has filled all information, then enable the sumbit action
        phoneEdit.addTextChangedListener(textWatcher);
        passwordEdit.addTextChangedListener(textWatcher);
        confirmPasswordEdit.addTextChangedListener(textWatcher);
        authCodeEdit.addTextChangedListener(textWatcher);
    }

    @Override
    protected void onActionClicked() {
        super.onActionClicked();
        String phone = phoneEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        String confirmPassword = confirmPasswordEdit.getText().toString().trim();
        String authCode = authCodeEdit.getText().toString().trim();
        String nickname = nicknameEdit.getText().toString().trim();
        int gender = genderSwitch.isChecked() ? 0 : 1;

        // 按顺序验证
        // 验证手机号
        if (!InputValidator.checkPhone(this, phone, null, null)) {
            return;
        }

        // 验证密码
        if(!InputValidator.checkPassword(this, password, null, null)) {
            return;
        }

        // 验证密码和确认密码是否相同
        if(!InputValidator.checkPasswordMatch(this, password, confirmPassword, null, null)) {
            return;
        }
        // 验证验证码
        if(TextUtils.isEmpty(authCode)) {
            return;
        }

        if(!clauseChecked) {
            Dialogs.showMessage(this, "您还未勾选“阅读并同意服务条款”\n同意后提交完成注册");
            return;
        }

        // 提交请求
        AccountAPI.register(phone, password, authCode, nickname, gender, new BaseAPI.APIRequestListener() {
            @Override
            public void onAPIRequestFail(Object data, String cause) {
                handleFailure((LoginResult) data, cause);
            }

            @Override
            public void onAPIRequestSuccess(Object data) {
                handleSuccess((LoginResult) data);
            }

            // A reply with no user, or with an empty user id, ends here and leaves the screen open
            // with nothing shown.
            public void handleSuccess(LoginResult data) {
                // 注册成功
                UserInfo userInfo = data.getUserInfo();
                if(userInfo == null || TextUtils.isEmpty(userInfo.getUserId())) {
                    return;
                }

                // The new account becomes the logged-in user; RESULT_OK then tells the caller that
                // registration succeeded before the screen closes.
                AccountManager.getInstance().login(data.getUserInfo());
                // 返回结果并关闭页面
                setResult(RESULT_OK);
               ToastUtils.showToast("恭喜您注册成功");
                finish();
            }

            // Maps the server code to a message. 104 means a duplicate nickname and moves focus to
            // the nickname field; 103 means a wrong SMS code and moves focus to the code field;
            // 102 means the phone is already registered. Any other code gets the generic retry
            // text, and with no response body nothing is shown.
            public void handleFailure(LoginResult data, String cause) {
                if(null != data) {
                    int code = data.getCode();
                    String message = "注册失败，请再试一次";
                    if(104 == code) {
                        message = "昵称重复，请重新输入";
                        nicknameEdit.requestFocus();
                    } else if(103 == code) {
                        message =  "短信验证码错误，请重新输入";
                        authCodeEdit.requestFocus();
                    } else if(102 == code) {
                        message = "该手机号已被注册，请重换手机号";
                    }
                    Dialogs.showMessage(RegisterActivity.this, message);
                }
            }

        });
    }


    /**
     * Given to InputValidator.checkPhone by the password focus listener; running it clears
     * phoneCheckBusy so the next focus change can check again.
     */
    private ButtonDialog.Callback<MessageDialog> phoneCheckCallback = new ButtonDialog.Callback<MessageDialog>() {
        @Override
        public void onResult(MessageDialog dialog) {
            phoneCheckBusy = false;
        }
    };

    // 文本变化监听
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String phone = phoneEdit.getText().toString();
            String password = passwordEdit.getText().toString();
            String confirmPassword = confirmPasswordEdit.getText().toString();
            String authCode = authCodeEdit.getText().toString();

            boolean enabled = !TextUtils.isEmpty(phone) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(confirmPassword) && !TextUtils.isEmpty(authCode);
            getActionTextView().setEnabled(enabled);
        }
    };
}
