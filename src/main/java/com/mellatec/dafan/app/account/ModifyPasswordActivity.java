/*
 * Lets the signed-in user change their password through three length-limited fields and a "submit"
 * action-bar text. One shared watcher enables the action only while all three fields are
 * non-empty. onActionClicked checks that the new password and its confirmation match, validates
 * each field, then calls AccountAPI.modifyPassword. On success it pushes any returned user into
 * AccountManager, notifies listeners, and shows a confirmation dialog that closes the screen from
 * either button.
 */
package com.mellatec.dafan.app.account;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import account.AccountManager;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.dafan.R;
import com.mellatec.dafan.app.component.InputValidator;
import com.mellatec.dafan.core.api.AccountAPI;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.data.ModifyPasswordResult;
import com.mellatec.dafan.core.data.UserInfo;

import ui.dialog.ButtonDialog;
import ui.dialog.Dialogs;
import ui.dialog.MessageDialog;

public class ModifyPasswordActivity extends StickActionBarActivity {

    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("修改密码");
        setActionIconVisible(false);
        setActionTextVisible(true);
        setActionText("提交");
        // Starts disabled; passwordTextWatcher turns it on once all three fields hold text.
        getActionTextView().setEnabled(false);
        setContentView(R.layout.modify_password_layout);
        oldPasswordInput = (EditText) findViewById(R.id.old_password);
        newPasswordInput = (EditText) findViewById(R.id.new_password);
        confirmPasswordInput = (EditText) findViewById(R.id.password_confirm);
        // The same 15-character limit that the login screen puts on its password field.
        oldPasswordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        newPasswordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        confirmPasswordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});

        oldPasswordInput.addTextChangedListener(passwordTextWatcher);
        newPasswordInput.addTextChangedListener(passwordTextWatcher);
        confirmPasswordInput.addTextChangedListener(passwordTextWatcher);
    }

    /**
     * One watcher is attached to all three fields and rechecks all three on any change. It tests
     * the untrimmed text, so a field of only spaces counts as filled here even though
     * onActionClicked trims it.
     */
    private TextWatcher passwordTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            boolean enabled = !TextUtils.isEmpty(oldPasswordInput.getText().toString()) &&
                            !TextUtils.isEmpty(newPasswordInput.getText().toString()) &&
                            !TextUtils.isEmpty(confirmPasswordInput.getText().toString());
            getActionTextView().setEnabled(enabled);

        }
    };


    @Override
    protected void onActionClicked() {
        super.onActionClicked();

        String oldPasswdStr = oldPasswordInput.getText().toString().trim();
        String newPasswdStr = newPasswordInput.getText().toString().trim();
        String confirmStr = confirmPasswordInput.getText().toString().trim();

        // The match is checked before any validation and compares trimmed values, so "abc " and
        // "abc" match; on a mismatch only the confirmation field is cleared.
        if (!newPasswdStr.equals(confirmStr))
        {
            Dialogs.showMessage(this, "两次输入密码不一致，请重新输入");
            confirmPasswordInput.requestFocus();
            confirmPasswordInput.setText("");
            return;
        }

        // Each field is validated in turn, and the first failure stops the submit; InputValidator
        // is given no callbacks here.
        if (!InputValidator.checkPassword(this, oldPasswdStr, null, null)) {
            return;
        }

        if (!InputValidator.checkPassword(this, newPasswdStr, null, null)) {
            return;
        }

        if (!InputValidator.checkPassword(this, confirmStr, null, null)) {
            return;
        }

        AccountAPI.modifyPassword(oldPasswdStr, newPasswdStr, new BaseAPI.APIRequestListener<ModifyPasswordResult>() {
            @Override
            public void onAPIRequestFail(ModifyPasswordResult modifyPasswordResult, String errorMsg) {
                // Shows the server message if a result came back, otherwise errorMsg; when both
                // are missing, nothing is shown.
                if (modifyPasswordResult != null)
                    Dialogs.showMessage(ModifyPasswordActivity.this, modifyPasswordResult.getMessage());
                else if (!TextUtils.isEmpty(errorMsg))
                    Dialogs.showMessage(ModifyPasswordActivity.this, errorMsg);
            }

            @Override
            public void onAPIRequestSuccess(ModifyPasswordResult result) {
                // The server may return no user; the success dialog is shown either way.
                UserInfo userInfo = result.getUserInfo();
                if (userInfo != null) {
                    AccountManager.getInstance().updateUserInfo(userInfo);
                    AccountManager.getInstance().notifyUserChanged();
                }
                // Both callbacks finish the screen, so any way of closing the dialog leaves the
                // page.
                Dialogs.showConfirmDialog(ModifyPasswordActivity.this, null, "修改密码成功^0^",
                        new ButtonDialog.Callback<MessageDialog>() {
                            @Override
                            public void onResult(MessageDialog SHWCustomAlertDialog) {
                                finish();
                            }
                        },  new ButtonDialog.Callback<MessageDialog>() {
                            @Override
                            public void onResult(MessageDialog SHWCustomAlertDialog) {
                                finish();
                            }
                        }
                        );

            }
        });

    }

}
