/*
 * Drives the account screens against the backend Host starts. Each test builds the screen a user
 * would reach, types into its fields by view id and taps through. It then waits on the looper
 * until the result shows as a toast, a dialog or a finished screen. A screen started for a result
 * records only its intent, so its result is handed back with receiveResult. Some tests then check
 * the server side with direct AccountAPI calls, and search Host.addresses to check that a password
 * is absent from the requested addresses.
 */
package com.mellatec.dafan.app.account;

import static com.mellatec.dafan.Screens.click;
import static com.mellatec.dafan.Screens.dialogText;
import static com.mellatec.dafan.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import account.AccountManager;
import app.shared.CityManager;

import com.mellatec.common.imagepicker.CropImageActivity;
import com.mellatec.dafan.Host;
import com.mellatec.dafan.R;
import com.mellatec.dafan.app.extra.AdvanceActivity;
import com.mellatec.dafan.app.extra.SettingActivity;
import com.mellatec.dafan.core.api.AccountAPI;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.data.LoginResult;
import com.mellatec.dafan.core.data.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * The account jobs, each from the screen that opens it: log in (password, social account),
 * register, recover and change the password, edit the profile.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Host.start starts the servers only once per process but resets the services and settings on
     * each call. Every test then begins logged out, and logout pumps the looper so its work is
     * done before the first screen is built.
     */
    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.logout();
    }

    @Test
    public void logsInWithMobileAndPasswordAndRemembersIt() throws Exception {
        AdvanceActivity centre = Robolectric.buildActivity(AdvanceActivity.class).setup().get();
        // The same centre stays alive, so the test can later read how it redraws for the logged-in
        // user.
        LoginActivity login = open(centre, R.id.login, LoginActivity.class);
        type(login, R.id.login_account, "13800000003");
        type(login, R.id.login_password, "123456");
        click(login, R.id.login_button);

        // The looper is pumped until login finishes its screen, and only then are the toast and
        // the centre's redrawn nickname checked.
        Host.waitFor("login", login::isFinishing);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.screenText(centre.findViewById(android.R.id.content)).contains("小红"));
        assertEquals(View.GONE, centre.findViewById(R.id.login).getVisibility());

        // Logging out directly and reopening login shows that the account and password typed
        // before were kept and are filled back in.
        AccountManager.getInstance().logout();
        LoginActivity again = open(centre, R.id.login, LoginActivity.class);
        assertEquals("13800000003", text(again, R.id.login_account));
        assertEquals("123456", text(again, R.id.login_password));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        LoginActivity login = loginFromGate();
        type(login, R.id.login_account, "13800000004");
        type(login, R.id.login_password, "654321");
        click(login, R.id.login_button);

        // A refused login shows a dialog instead of finishing. The password field is emptied and
        // no user is logged in.
        Host.waitFor("refusal", () -> dialogText().contains("密码错误"));
        assertEquals("", text(login, R.id.login_password));
        assertFalse(AccountManager.getInstance().isLoggedIn());
        assertFalse(login.isFinishing());
    }

    @Test
    public void logsInWithQQ() throws Exception {
        LoginActivity login = loginFromGate();
        click(login, R.id.login_qq);

        // The QQ button needs no typing. Login finishes with RESULT_OK, and the logged-in user has
        // the QQ type and a nickname starting with qq_.
        Host.waitFor("sns login", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        UserInfo user = AccountManager.getInstance().getUserInfo();
        assertEquals(AccountAPI.SNS_TYPE_QQ, user.getSNSType());
        assertTrue(user.getNickName(), user.getNickName().startsWith("qq_"));

        // such an account has no password to change
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Settings answers the password change for this social account with a toast.
        click(settings, R.id.modify_password);
        assertEquals("SNS账号登录，无法修改回密码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registersWithAnAuthCode() throws Exception {
        LoginActivity login = loginFromGate();
        click(login, R.id.register);
        // Register is started for a result, so its intent comes from the for-result list. The same
        // intent later hands RESULT_OK back to login.
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, started.intent).setup().get();
        String phone = "13900000009";
        type(register, R.id.phone_numb, phone);
        type(register, R.id.password, "abc123");
        type(register, R.id.confirm_password, "abc123");
        click(register, R.id.get_auth_code_button);
        // The code request is answered with a dialog that names the phone, and the backend keeps
        // the code it sent, which lastAuthCode reads.
        Host.waitFor("auth code sent", () -> dialogText().contains("验证码已发送至手机 " + phone));
        click(register, R.id.gen_nickname_button);
        // The nickname is filled in asynchronously, so the test waits for the field and keeps its
        // value to compare after registering.
        Host.waitFor("nickname", () -> text(register, R.id.nickname_edit).length() > 0);
        String nickname = text(register, R.id.nickname_edit);

        String code = Host.backend.lastAuthCode(phone);
        // This is a code certain to differ from the one sent: if the backend sent 111111 the test
        // types 222222, and otherwise it types 111111.
        type(register, R.id.auth_code, code.equals("111111") ? "222222" : "111111");
        // With every field filled the action is enabled, so the wrong code is refused by the
        // dialog the request brings back.
        assertTrue(register.getActionTextView().isEnabled());
        register.getActionTextView().performClick();
        Host.waitFor("wrong code", () -> dialogText().contains("短信验证码错误，请重新输入"));

        type(register, R.id.auth_code, code);
        register.getActionTextView().performClick();
        Host.waitFor("registered", register::isFinishing);
        assertEquals("恭喜您注册成功", ShadowToast.getTextOfLatestToast());
        assertEquals(nickname, AccountManager.getInstance().getUserInfo().getNickName());

        // Handing RESULT_OK back for the register request makes login finish too.
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
    }

    @Test
    public void recoversThePasswordWithAnAuthCode() throws Exception {
        LoginActivity login = loginFromGate();
        FindPasswordActivity find = open(login, R.id.find_password, FindPasswordActivity.class);
        type(find, R.id.phone_numb, "13800000002");
        click(find, R.id.get_auth_code);
        // Once the code is sent, its button shows the sent text and a countdown.
        Host.waitFor("auth code sent", () -> "已发送验证码".equals(text(find, R.id.get_authcode_txt)));
        Host.pass(1000);
        // One second of looper time takes the countdown to 59, and the button stays disabled while
        // it runs.
        assertEquals("59", text(find, R.id.get_authcode_count_down));
        assertFalse(find.findViewById(R.id.get_auth_code).isEnabled());

        type(find, R.id.new_password, "new123");
        type(find, R.id.new_password_confirm, "new124");
        type(find, R.id.auth_code, Host.backend.lastAuthCode("13800000002"));
        find.getActionTextView().performClick();
        // No wait comes before this check, so the mismatch dialog must be shown by the click
        // itself, with no request.
        assertTrue(dialogText().contains("两次输入密码不一致，请重新输入"));

        type(find, R.id.new_password_confirm, "new123");
        find.getActionTextView().performClick();
        Host.waitFor("recovered", () -> dialogText().contains("找回密码成功^0^"));
        // The left button of the success dialog closes the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_left).performClick();
        assertTrue(find.isFinishing());
        // A fresh login with the new password gets code 200, so the server stored it.
        assertEquals(200, loginCode("13800000002", "new123"));
        // Host.addresses holds each URL the app's HTTP connections requested, so this checks that
        // the new password went into no address.
        assertFalse("the new password stays out of the address", Host.addresses.toString().contains("password=new123"));
    }

    @Test
    public void changesThePassword() throws Exception {
        // Host.login logs the seed user in through AccountAPI before any screen exists, so the
        // centre opens logged in.
        Host.login("13800000001");
        AdvanceActivity centre = Robolectric.buildActivity(AdvanceActivity.class).setup().get();
        SettingActivity settings = open(centre, R.id.setting_panel, SettingActivity.class);
        ModifyPasswordActivity modify = open(settings, R.id.modify_password, ModifyPasswordActivity.class);
        // With the fields empty, the action is disabled.
        assertFalse(modify.getActionTextView().isEnabled());
        type(modify, R.id.old_password, "111111");
        type(modify, R.id.new_password, "abcdef");
        type(modify, R.id.password_confirm, "abcdef");
        modify.getActionTextView().performClick();
        // A wrong old password is refused by a dialog, and the screen stays open for a retry.
        Host.waitFor("refusal", () -> dialogText().contains("原密码错误"));

        type(modify, R.id.old_password, "123456");
        modify.getActionTextView().performClick();
        Host.waitFor("changed", () -> dialogText().contains("修改密码成功^0^"));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_left).performClick();
        assertTrue(modify.isFinishing());
        // After the change, the old password gets 401 at login.
        assertEquals(401, loginCode("13800000001", "123456"));
        assertFalse("the passwords stay out of the address", Host.addresses.toString().contains("password=abcdef"));
    }

    @Test
    public void editsTheProfile() throws Exception {
        Host.login("13800000003");
        // Choosing a city needs the province list, which may still be loading, so the test waits
        // for it first.
        Host.waitFor("cities", () -> CityManager.getInstance().getProvinceList() != null);
        AdvanceActivity centre = Robolectric.buildActivity(AdvanceActivity.class).setup().get();
        ModifyProfileActivity profile = open(centre, R.id.avatar, ModifyProfileActivity.class);
        assertEquals("小红", text(profile, R.id.modify_nickname_input));
        // Nothing has changed yet, so saving is disabled.
        assertFalse(profile.getActionTextView().isEnabled());

        type(profile, R.id.modify_nickname_input, "小红花");
        // The stored user is later read back with gender 1 after this tap.
        click(profile, R.id.modify_gender);

        // city: 广东 / 深圳
        click(profile, R.id.modify_address_panel);
        // City choice is a screen started for a result over an expandable list. Tapping the
        // province row and then the city row finishes it, and its result is handed back by hand.
        ShadowActivity.IntentForResult cityPick = shadowOf(profile).getNextStartedActivityForResult();
        CityChooseActivity cities = Robolectric.buildActivity(CityChooseActivity.class, cityPick.intent).setup().get();
        ExpandableListView list = (ExpandableListView) cities.findViewById(R.id.area_list);
        clickRow(list, "广东");
        clickRow(list, "深圳");
        assertTrue(cities.isFinishing());
        shadowOf(profile).receiveResult(cityPick.intent, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
        // The chosen province and city are shown separated by two spaces.
        assertEquals("广东  深圳", text(profile, R.id.modify_address_input));

        // avatar: a picture from the gallery, cropped
        click(profile, R.id.avatar_entry);
        // The gallery entry of the avatar dialog starts a picker for a result.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.pick_from_gallery).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(profile).getNextStartedActivityForResult();
        Uri picture = Uri.parse("content://media/external/images/media/7");
        byte[] png = picture(300, 200);
        // The picked content URI is served a generated 300 by 200 PNG, so the profile screen can
        // read the picture and start the cropper.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(png));
        shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picture));
        ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        cropper.findViewById(R.id.linearylayout_crop_save).performClick();
        assertTrue(cropper.isFinishing());
        // Saving in the cropper finishes it, and its result code goes back without an intent.
        shadowOf(profile).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), null);

        assertTrue(profile.getActionTextView().isEnabled());
        profile.getActionTextView().performClick();
        Host.waitFor("saved", profile::isFinishing);
        assertEquals("个人资料修改成功", ShadowToast.getTextOfLatestToast());
        String centreText = Host.screenText(centre.findViewById(android.R.id.content));
        assertTrue(centreText, centreText.contains("小红花") && centreText.contains("深圳"));

        // The profile is read back from the server by user id rather than from the local account,
        // so these checks show what was saved. The avatar address holds /upload/ once the picture
        // has been uploaded.
        UserInfo stored = userInfo(AccountManager.getInstance().getUserInfo().getUserId());
        assertEquals("小红花", stored.getNickName());
        assertEquals(1, stored.getGender());
        assertEquals(2002, stored.getCityId());
        assertTrue(stored.getAvatar(), stored.getAvatar().contains("/upload/"));
    }

    // ---- helpers ----

    /** The login gate of a feature that needs an account (the personal centre's "my courses"), answered yes. */
    static LoginActivity loginFromGate() {
        // Tapping my courses while logged out shows the login prompt. Its left button answers yes
        // and starts LoginActivity, which is built from that intent and returned.
        AdvanceActivity centre = Robolectric.buildActivity(AdvanceActivity.class).setup().get();
        click(centre, R.id.my_course_panel);
        assertTrue(dialogText().contains("登录后才能使用本功能，是否登录？"));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_left).performClick();
        Intent intent = shadowOf(centre).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    static void type(Activity activity, int viewId, String text) {
        ((EditText) activity.findViewById(viewId)).setText(text);
    }

    static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /** Taps the row of the list that shows the text. */
    static void clickRow(ExpandableListView list, String text) {
        // The list is measured and laid out at 480 by 4000 pixels on each call, so its rows exist
        // as children, including rows a previous tap added.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (Host.screenText(row).trim().equals(text)) {
                // Children cover only the shown rows, so the adapter position is the first visible
                // position plus the child index. For example, child 3 with the first visible row
                // at 0 is position 3.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * This is a one-colour PNG of the given size, served as gallery content.
     */
    static byte[] picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF70CEDC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Returns the code of a login reply, whether the call succeeds or fails.
     */
    static int loginCode(String mobile, String password) throws Exception {
        final int[] code = new int[1];
        AccountAPI.login(mobile, password, new BaseAPI.APIRequestListener<LoginResult>() {
            public void onAPIRequestFail(LoginResult result, String error) {
                code[0] = result.getCode();
            }

            public void onAPIRequestSuccess(LoginResult result) {
                code[0] = result.getCode();
            }
        });
        // The code stays 0 until a reply comes, so any nonzero code ends the wait.
        Host.waitFor("login reply", () -> code[0] != 0);
        return code[0];
    }

    /**
     * Reads the user's profile from the server, and fails the test if the request fails.
     */
    static UserInfo userInfo(String userId) throws Exception {
        final UserInfo[] user = new UserInfo[1];
        AccountAPI.requestUserInfo(userId, new BaseAPI.APIRequestListener<LoginResult>() {
            public void onAPIRequestFail(LoginResult result, String error) {
                throw new IllegalStateException(error);
            }

            public void onAPIRequestSuccess(LoginResult result) {
                user[0] = result.getUserInfo();
            }
        });
        Host.waitFor("user info", () -> user[0] != null);
        return user[0];
    }
}
