/*
 * Settings screen whose buttons open the password, feedback, about, terms and login screens, start
 * an update check, open the app-market page, or log out. onCreate labels the last button as logout
 * or login from the current AccountManager state and registers this activity as a listener, and
 * onDestroy unregisters it. A login or logout reported through onLogin or onLogout relabels that
 * button and closes the screen; the confirmed-logout path also closes it.
 */
package com.mellatec.dafan.app.extra;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.dafan.R;
import com.mellatec.dafan.app.account.FindPasswordActivity;
import com.mellatec.dafan.app.account.LoginActivity;
import com.mellatec.dafan.app.account.ModifyPasswordActivity;
import com.mellatec.dafan.app.account.ServiceClauseActivity;
import com.mellatec.dafan.core.data.UserInfo;

import account.AccountManager;
import ui.dialog.ButtonDialog;
import ui.dialog.Dialogs;
import ui.dialog.MessageDialog;
import app.update.UpdateChecker;

public class SettingActivity extends StickActionBarActivity implements AccountManager.UserInfoListener {
    private Button modifyPasswordButton;
    private Button feedbackButton;
    private Button checkUpdateButton;
    private Button aboutButton;
    private Button rateButton;
    private Button logoutButton;
    private Button findPasswordButton;
    private Button clauseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("设置");
        setActionIconVisible(false);
        setActionTextVisible(false);

        setContentView(R.layout.setting_layout);
        modifyPasswordButton = (Button) findViewById(R.id.modify_password);
        feedbackButton = (Button) findViewById(R.id.feedback);
        checkUpdateButton = (Button) findViewById(R.id.check_update);
        aboutButton = (Button) findViewById(R.id.about);
        rateButton = (Button) findViewById(R.id.rate);
        logoutButton = (Button) findViewById(R.id.logout);
        findPasswordButton = (Button) findViewById(R.id.find_setting_password);
        clauseButton = (Button) findViewById(R.id.setting_clause);

        modifyPasswordButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);
        checkUpdateButton.setOnClickListener(this);
        aboutButton.setOnClickListener(this);
        rateButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        findPasswordButton.setOnClickListener(this);
        clauseButton.setOnClickListener(this);

        // One button serves both roles. onClick chooses between logout and login from isLoggedIn
        // at tap time, not from this label.
        logoutButton.setText(AccountManager.getInstance().isLoggedIn() ? "退出登录" : "登录");

        AccountManager.getInstance().addListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AccountManager.getInstance().removeListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.modify_password:
                // Fetched before accept(this) and dereferenced only after it passes. Accounts with
                // SNS type 0 or below may change their password, while a positive SNS type only
                // gets a toast.
                UserInfo userInfo = AccountManager.getInstance().getUserInfo();

                if (AccountManager.getInstance().accept(this)) {
                    if (userInfo.getSNSType() <= 0) {
                        startActivity(new Intent(this, ModifyPasswordActivity.class));
                    } else {
                        ToastUtils.showToast("SNS账号登录，无法修改回密码");
                    }
                }

                break;

            case R.id.feedback:
                startActivity(new Intent(this, FeedbackActivity.class));

                break;

            case R.id.check_update:
                // Only the no-update and failure outcomes show a toast here; when hasNew is true,
                // this callback shows nothing itself.
                UpdateChecker.checkForUpdate(this, new UpdateChecker.UpdateCallback() {
                    @Override
                    public void onResult(boolean hasNew) {
                        if (!hasNew) {
                            ToastUtils.showToast("您的当前版本是最新版本");
                        }
                    }

                    @Override
                    public void onFailure() {
                        ToastUtils.showToast("检查更新失败");
                    }
                });

                break;
            case R.id.about:
                startActivity(new Intent(this, AboutActivity.class));
                break;

            case R.id.rate:
                // The market URI is built from this app's package name and shown through a
                // chooser. If startActivity throws ActivityNotFoundException, it is caught and
                // printed, leaving the screen as it is.
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
                try {
                    startActivity(Intent.createChooser(marketIntent, "市场"));
                } catch (ActivityNotFoundException ane) {
                    ane.printStackTrace();
                }

                break;

            case R.id.find_setting_password:
                // The same SNS rule as for password change applies: only accounts with SNS type 0
                // or below reach password recovery.
                UserInfo userInfo1 = AccountManager.getInstance().getUserInfo();

                if (AccountManager.getInstance().accept(this)) {
                    if (userInfo1.getSNSType() <= 0) {
                        startActivity(new Intent(this, FindPasswordActivity.class));
                    } else {
                        ToastUtils.showToast("SNS账号登录，无法找回密码");
                    }
                }

                break;

            case R.id.logout:
                // When logged in, the user confirms first; the app then logs out, relabels the
                // button and closes the screen. When logged out, the button acts as login and
                // opens LoginActivity, and a login reported to onLogin later closes this screen.
                if (AccountManager.getInstance().isLoggedIn()) {
                    Dialogs.showConfirmDialog(this, null, "确定要退出登录吗？", new ButtonDialog.Callback<MessageDialog>() {
                        @Override
                        public void onResult(MessageDialog confirmDialog) {
                            AccountManager.getInstance().logout();
                            logoutButton.setText("登录");
                            finish();
                        }
                    }, null);
                } else {
                    startActivity(new Intent(this, LoginActivity.class));
                }

                break;
            case R.id.setting_clause:
                startActivity(new Intent(this, ServiceClauseActivity.class));
                break;
        }
    }

    /**
     * Any login state change closes this screen instead of updating it in place, while profile
     * changes are ignored.
     */
    @Override
    public void onLogin(UserInfo userInfo) {
        logoutButton.setText("退出登录");
        finish();
    }

    @Override
    public void onLogout(UserInfo userInfo) {
        logoutButton.setText("登录");
        finish();
    }

    @Override
    public void onUserInfoChanged(UserInfo userInfo) {
    }

    /**
     * Launcher that other screens such as AdvanceActivity use to open settings.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, SettingActivity.class));
    }
}
