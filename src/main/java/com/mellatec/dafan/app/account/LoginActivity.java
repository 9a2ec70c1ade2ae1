/*
 * Signs a user in with a phone number and password, or through a Weixin or QQ account, then hands
 * the returned user to AccountManager and closes. onCreate wires the views, prefills the
 * remembered phone and password from PreferenceStore, and creates the LoginHelper and the waiting
 * dialog. login() validates the input, stores or clears the remembered credentials, then calls
 * AccountAPI.login. loginBySns() lets LoginHelper fetch the platform profile and forwards it to
 * AccountAPI.loginBySNS. onActivityResult passes results to the social SSO handler so that
 * authorization can finish, and treats a successful registration as a finished login.
 */
package com.mellatec.dafan.app.account;

import app.share.LoginHelper;
import app.share.ShareHelper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import account.AccountManager;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.lib.utils.EnvironmentUtils;
import com.mellatec.common.lib.utils.LogUtils;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.dafan.R;
import com.mellatec.dafan.app.component.InputValidator;
import com.mellatec.dafan.core.api.AccountAPI;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.data.LoginResult;
import com.mellatec.dafan.core.data.UserInfo;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.sso.UMSsoHandler;

import ui.dialog.ButtonDialog;
import ui.dialog.Dialogs;
import ui.dialog.MessageDialog;
import ui.dialog.WaitingDialog;
import prefs.PreferenceStore;
import app.shared.PrefKeys;

public class LoginActivity extends StickActionBarActivity implements AccountManager.UserInfoListener {

    private static final String TAG = LoginActivity.class.getSimpleName();

    private Button loginButton;
    private EditText accountInput;
    private EditText passwordInput;
    private CheckBox rememberPasswordBox;
    private View weixinButton;
    private View qqButton;
    private LoginHelper snsHelper;
    private TextView findPasswordView;
    private TextView registerView;

    /**
     * Request code for RegisterActivity; onActivityResult matches it so that a RESULT_OK from
     * registration closes this screen as a login.
     */
    private final static int REQUEST_REGISTER = 1;

    /**
     * Despite the name, this flag only stops the phone check on the password field from running
     * again while its dialog is open; loginCallback clears it.
     */
    private boolean loginInProgress = false;

    private WaitingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("登录");
        setActionIconVisible(false);
        setActionTextVisible(false);
        setContentView(R.layout.login_layout);
        // The entity init result is only logged; nothing else waits on it.
        ShareHelper.getInstance(this).getSocialService().initEntity(this, new SocializeListeners.SocializeClientListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(int i, SocializeEntity entity) {
                LogUtils.debug(TAG, "initentity:" + i + ":");
            }
        });
        weixinButton = findViewById(R.id.login_weixin);
        weixinButton.requestFocus();
        weixinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginBySns(SHARE_MEDIA.WEIXIN);
            }
        });

        qqButton = findViewById(R.id.login_qq);
        qqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginBySns(SHARE_MEDIA.QQ);
            }
        });
        // Defaults to true when the preference was never written; it decides below whether the
        // saved phone and password are filled in.
        boolean rememberPassword = PreferenceStore.getBoolean("is_remember_password", true);

        rememberPasswordBox = (CheckBox) findViewById(R.id.remember_password);
        rememberPasswordBox.setChecked(rememberPassword);
        rememberPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Written as soon as the box is toggled, whether or not a login follows.
                PreferenceStore.putBoolean("is_remember_password", isChecked);
            }
        });

        findPasswordView = (TextView) findViewById(R.id.find_password);
        findPasswordView.getPaint().setUnderlineText(true);
        findPasswordView.getPaint().setAntiAlias(true);
        findPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, FindPasswordActivity.class));
            }
        });

        registerView = (TextView) findViewById(R.id.register);
        registerView.getPaint().setUnderlineText(true);
        registerView.getPaint().setAntiAlias(true);
        registerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(LoginActivity.this, RegisterActivity.class), REQUEST_REGISTER);
            }
        });

        loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });

        // The password is stored under a key equal to the phone number (see login()), so the
        // lookup below uses phone as its key; PrefKeys.nullString and PrefKeys.nullObject are the
        // same values login() writes when remembering is off.
        String phone = PreferenceStore.getString("phone_number", PrefKeys.nullString);
        accountInput = (EditText) findViewById(R.id.login_account);
        // Caps the account field at 11 characters and the password field at 15.
        accountInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        accountInput.setText(rememberPassword ? phone : "");

        passwordInput = (EditText) findViewById(R.id.login_password);
        passwordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        passwordInput.setText(rememberPassword ? PreferenceStore.getString(phone, PrefKeys.nullObject) : "");

        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Runs on every focus change of the password field, gaining or losing. When
                // checkPhone rejects the phone, the flag is set and focus moves back to the
                // account field; that move makes the password field lose focus again, and the flag
                // skips the check so it does not repeat until loginCallback, passed for both
                // callbacks, clears the flag.
                if (!loginInProgress && !InputValidator.checkPhone(LoginActivity.this, accountInput.getText().toString().trim(), loginCallback, loginCallback))
                {
                    loginInProgress = true;
                    accountInput.requestFocus();
                }
            }
        });

        // Paired with removeListener in onDestroy; the three listener methods below do nothing.
        AccountManager.getInstance().addListener(this);
        snsHelper = new LoginHelper(this);

        loadingDialog = new WaitingDialog(this);
        loadingDialog.setMessage("正在登录，请稍候...");
    }

    /**
     * Passed as both dialog callbacks in the focus check, so either button re-arms the phone
     * check.
     */
    private ButtonDialog.Callback<MessageDialog> loginCallback = new ButtonDialog.Callback<MessageDialog>() {
        @Override
        public void onResult(MessageDialog SHWCustomAlertDialog) {
            loginInProgress = false;
        }
    };


    /**
     * Checks the network, then the phone, then the password; any failure returns before anything
     * is stored or sent.
     */
    private void login() {
        if (!EnvironmentUtils.NetworkState.isAvailable()) {
            Dialogs.showMessage(this, "网络连接异常，请检查您的网络");
            return;
        }

        String contact = accountInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        if (!InputValidator.checkPhone(this, contact, null, null)) {
            return;
        }

        if (!InputValidator.checkPassword(this, password, null, null)) {
            return;
        }

        // Credentials are saved or cleared before the request is sent, so they are remembered even
        // when the login then fails. When the box is off, both entries are overwritten with the
        // same null values that onCreate reads as defaults.
        PreferenceStore.putString("phone_number", rememberPasswordBox.isChecked() ? contact : PrefKeys.nullString);
        PreferenceStore.putString(contact, rememberPasswordBox.isChecked() ? password : PrefKeys.nullObject);

        loadingDialog.show();

        AccountAPI.login(contact, password, new BaseAPI.APIRequestListener<LoginResult>() {
            @Override
            public void onAPIRequestFail(LoginResult loginResult, String errorMsg) {
                loadingDialog.dismiss();
                if (loginResult != null) {
                    Dialogs.showMessage(LoginActivity.this, loginResult.getMessage());
                    // Code 501 clears the account field and 401 clears the password field; any
                    // other code only shows the server message.
                    if (501 == loginResult.getCode()) {
                        accountInput.requestFocus();
                        accountInput.setText("");
                    } else if (401 == loginResult.getCode()) {
                        passwordInput.requestFocus();
                        passwordInput.setText("");
                    }
                } else {
                    // With no parsed result, errorMsg is shown, or the generic failure text when
                    // errorMsg is empty.
                    Dialogs.showMessage(LoginActivity.this, TextUtils.isEmpty(errorMsg) ? "登录失败" : errorMsg);
                }
            }

            @Override
            public void onAPIRequestSuccess(LoginResult result) {
                loadingDialog.dismiss();
                UserInfo userInfo = result.getUserInfo();
                // Only a user with a non-empty id is passed to AccountManager and closes the
                // screen; otherwise only the dialog is dismissed.
                if (userInfo != null && !TextUtils.isEmpty(userInfo.getUserId())) {
                    AccountManager.getInstance().login(userInfo);
                    ToastUtils.showToast("登录成功");
                    finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        AccountManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onLogin(UserInfo userInfo) {

    }

    @Override
    public void onLogout(UserInfo oldUserInfo) {

    }

    @Override
    public void onUserInfoChanged(UserInfo userInfo) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The social SDK's SSO handler for this request code, if it has one, must receive the
        // result or the Weixin or QQ authorization started in loginBySns does not complete.
        UMSsoHandler ssoHandler = snsHelper.getSocialService().getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }

        // A successful registration counts as logged in, so this screen closes too.
        if (REQUEST_REGISTER == requestCode && resultCode == RESULT_OK)
        {
            ToastUtils.showToast("登录成功");
            finish();
        }
    }

    /**
     * LoginHelper authorizes with the platform and returns the profile; it is then sent to the
     * server, which returns the app's own user.
     */
    private void loginBySns(SHARE_MEDIA shareMedia) {

        snsHelper.login(this, shareMedia, new LoginHelper.LoginListener() {

            @Override
            public void onUserInfo(LoginHelper.UserInfo2 info) {
                AccountAPI.loginBySNS(info.getOpenId(), info.getPlatform(), info.getGender(), info.getAvatarUrl(), info.getNickname(), info.getToken(), new BaseAPI.APIRequestListener<LoginResult>() {
                    @Override
                    public void onAPIRequestFail(LoginResult loginResult, String errorMsg) {
                        if (loginResult != null) {
                            ToastUtils.showToast(loginResult.getMessage());
                        } else {
                            ToastUtils.showToast("登录失败");
                        }
                    }

                    @Override
                    public void onAPIRequestSuccess(LoginResult result) {
                        UserInfo userInfo = result.getUserInfo();
                        if (userInfo != null && !TextUtils.isEmpty(userInfo.getUserId())) {
                            AccountManager.getInstance().login(userInfo);
                            // Unlike the password path, this sets RESULT_OK before finishing, so a
                            // caller that started this screen for a result sees success.
                            setResult(RESULT_OK);
                            ToastUtils.showToast("登录成功");
                            finish();
                        }
                    }
                });
            }
        });
    }

    public static void start(Context context)
    {
        context.startActivity(new Intent(context, LoginActivity.class));
    }
}
