/*
 * Keeps the one signed-in user for the process. It is restored from preferences when the instance
 * is created and saved as JSON after every login, logout and change notification. A sentinel user
 * object stands for "logged out", and isLoggedIn also rejects a user with an empty id. Registered
 * listeners are told about login, logout and info changes before the new state is written. As a
 * ContextFilter it blocks features behind login and offers a dialog that opens the login screen,
 * while requestUserInfo refreshes the profile from the server by merging into the current object.
 */
package account;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.mellatec.common.lib.utils.JsonUtils;
import com.mellatec.dafan.app.account.LoginActivity;
import com.mellatec.dafan.core.api.AccountAPI;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.PushAPI;
import com.mellatec.dafan.core.data.LoginResult;
import com.mellatec.dafan.core.data.UserInfo;

import java.util.ArrayList;
import java.util.List;

import ui.dialog.ButtonDialog;
import ui.dialog.Dialogs;
import ui.dialog.MessageDialog;
import filter.ContextFilter;
import prefs.PreferenceStore;

public class AccountManager implements ContextFilter {

    /**
     * volatile so that a thread passing the unlocked check in getInstance sees a fully constructed
     * instance.
     */
    private static volatile AccountManager instance;
    private UserInfo userInfo;
    private List<UserInfoListener> listeners = new ArrayList<AccountManager.UserInfoListener>();

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each building one.
     */
    public static AccountManager getInstance() {
        if (instance == null) {
            synchronized (AccountManager.class) {
                if (instance == null) {
                    instance = new AccountManager();
                }
            }
        }
        return instance;
    }

    private AccountManager() {
        UserInfo ret = JsonUtils.fromJson(
                PreferenceStore.getString("KEY_USER_INFO", ""), UserInfo.class);
        // Anything that fails to parse, or parses with no user id, falls back to the sentinel, so
        // userInfo starts as either a usable user or the logged-out marker.
        if (ret == null || TextUtils.isEmpty(ret.getUserId())) {
            userInfo = UserInfo.NULL_USER_INFO;
        } else {
            userInfo = ret;
        }
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void updateUserInfo(UserInfo newInfo) {
        // Merges into the current object instead of replacing it, and neither notifies nor saves;
        // callers follow it with notifyUserChanged, as requestUserInfo does.
        userInfo.update(newInfo);
    }

    public void login(UserInfo user) {
        // A null user is ignored entirely. Listeners run before saving, and then the stored push
        // client id is bound to the new user's id.
        if (user != null) {
            userInfo = user;
            for (UserInfoListener listener : listeners) {
                listener.onLogin(userInfo);
            }
            saveUserInfo();

            String clientId = PreferenceStore.getString("push_client_id", "");

            PushAPI.bindClienId(AccountManager.getInstance().getUserInfo().getUserId(), clientId, null);
        }
    }

    public void logout() {

        // Runs before userInfo is replaced so it still reads the outgoing user's id; the empty
        // client id unbinds push for that user.
        PushAPI.bindClienId(userInfo.getUserId(), "", null);

        userInfo = UserInfo.NULL_USER_INFO;
        for (UserInfoListener listener : listeners) {
            listener.onLogout(userInfo);
        }
        saveUserInfo();
    }

    public boolean isLoggedIn() {
        // Compares by identity with the sentinel and also checks the id, so an object with an
        // empty id still counts as logged out.
        return userInfo != null && userInfo != UserInfo.NULL_USER_INFO
                && !TextUtils.isEmpty(userInfo.getUserId());
    }

    @Override
    public boolean accept(final Context context) {
        // When logged out it returns false at once while the dialog stays open, so the caller must
        // not continue; the login screen opens only if the user confirms.
        if (isLoggedIn()) {
            return true;
        } else {
            Dialogs.showConfirmDialog(context, null, "登录后才能使用本功能，是否登录？",
                    new ButtonDialog.Callback<MessageDialog>() {
                        @Override
                        public void onResult(MessageDialog dialog) {
                            // FLAG_ACTIVITY_NEW_TASK is required because the filtered context need
                            // not be an Activity.
                            context.startActivity(new Intent(context,
                                    LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    }, null);
            return false;
        }
    }

    public boolean isCurrentUser(String userId) {
        // False whenever logged out, even if the ids would match; a null userId also gives false
        // through equals.
        return isLoggedIn() && userInfo.getUserId().equals(userId);
    }

    public void notifyUserChanged() {
        for (UserInfoListener listener : listeners) {
            listener.onUserInfoChanged(userInfo);
        }
        saveUserInfo();
    }

    private void saveUserInfo() {
        PreferenceStore.putString("KEY_USER_INFO", JsonUtils.toJson(userInfo));
    }

    public static interface UserInfoListener {
        void onLogin(UserInfo userInfo);

        void onLogout(UserInfo userInfo);

        void onUserInfoChanged(UserInfo userInfo);
    }

    public void addListener(UserInfoListener listener) {
        // Null is ignored. The ArrayList accepts the same listener twice, which then gets every
        // event twice, and removeListener drops only one occurrence.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(UserInfoListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }
    
    public static interface RefreshCallback {
        void onFinished();
    }

    public void requestUserInfo(final RefreshCallback callback) {
        // When logged out no request is made and the callback is never invoked.
        if (isLoggedIn()) {
            AccountAPI.requestUserInfo(getInstance().getUserInfo().getUserId(), new BaseAPI.APIRequestListener() {

                @Override
                public void onAPIRequestFail(Object result, String errorMessage) {
                    // Both paths cast the result to LoginResult; on failure the stored user stays
                    // unchanged and only the callback runs.
                    handleFailure((LoginResult) result, errorMessage);
                }

                @Override
                public void onAPIRequestSuccess(Object result) {
                    handleSuccess((LoginResult) result);
                }

                public void handleSuccess(LoginResult result) {
                    UserInfo userInfo = result.getUserInfo();
                    // A response without user info leaves the state alone but still finishes the
                    // callback.
                    if (userInfo != null ) {
                        AccountManager.getInstance().updateUserInfo(userInfo);
                        AccountManager.getInstance().notifyUserChanged();
                    }
                    if (callback != null) {
                        callback.onFinished();
                    }
                }

                public void handleFailure(LoginResult result, String errorMessage) {
                    if (callback != null) {
                        callback.onFinished();
                    }
                }
            });
        }
    }
}
