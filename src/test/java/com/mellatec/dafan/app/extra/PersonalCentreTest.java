/*
 * Robolectric tests of the personal centre reached from the home page, and of the settings,
 * feedback, about and update screens that open from it. Each test starts Host logged out.
 * personalCentre builds MainActivity and taps the back button in the pager's first fragment to
 * open AdvanceActivity, which the other screens are opened from through Screens.open. The Garden
 * shadows named in @Config stand in for the download and shared-storage system calls, so an update
 * can be queued and fetched without a device.
 */
package com.mellatec.dafan.app.extra;

import static com.mellatec.dafan.Screens.click;
import static com.mellatec.dafan.Screens.dialogText;
import static com.mellatec.dafan.Screens.drain;
import static com.mellatec.dafan.Screens.find;
import static com.mellatec.dafan.Screens.open;
import static com.mellatec.dafan.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import account.AccountManager;

import com.mellatec.dafan.Host;
import com.mellatec.dafan.R;
import com.mellatec.dafan.app.MainActivity;
import com.mellatec.dafan.app.account.ModifyProfileActivity;
import com.mellatec.dafan.app.account.ServiceClauseActivity;
import com.mellatec.dafan.app.garden.Garden;
import com.mellatec.dafan.core.module.download.DownloadInfo;
import com.mellatec.dafan.core.module.download.DownloadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The personal centre, opened from the home page, and the settings it leads to: log out, check
 * for an update, send feedback, about.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Garden.Downloads.class, Garden.SharedStorageRequest.class })
public class PersonalCentreTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.logout();
    }

    @Test
    public void showsALoginEntryThenTheUser() throws Exception {
        AdvanceActivity centre = personalCentre();
        assertEquals(View.VISIBLE, centre.findViewById(R.id.login).getVisibility());
        assertEquals(View.GONE, centre.findViewById(R.id.nickname).getVisibility());

        Host.login("13800000001");
        // The centre is not rebuilt after login, so it must refresh itself and show the user's
        // name and city.
        String text = screen(centre);
        assertTrue(text, text.contains("张老师") && text.contains("上海"));
        assertEquals(View.GONE, centre.findViewById(R.id.login).getVisibility());
        assertEquals(View.VISIBLE, centre.findViewById(R.id.cert).getVisibility());
        open(centre, R.id.avatar, ModifyProfileActivity.class);
    }

    @Test
    public void logsOutAfterConfirmation() throws Exception {
        Host.login("13800000002");
        AdvanceActivity centre = personalCentre();
        SettingActivity settings = open(centre, R.id.setting_panel, SettingActivity.class);
        assertEquals("退出登录", ((TextView) settings.findViewById(R.id.logout)).getText().toString());

        click(settings, R.id.logout);
        assertTrue(dialogText().contains("确定要退出登录吗？"));
        // The right button is the cancel: the user stays logged in.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_right).performClick();
        assertTrue(AccountManager.getInstance().isLoggedIn());

        click(settings, R.id.logout);
        // The left button confirms: the user is logged out, the settings screen closes and the
        // centre shows its login entry again.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_left).performClick();
        assertFalse(AccountManager.getInstance().isLoggedIn());
        assertTrue(settings.isFinishing());
        assertEquals(View.VISIBLE, centre.findViewById(R.id.login).getVisibility());
    }

    @Test
    public void offersANewerVersionAndDownloadsIt() throws Exception {
        SettingActivity settings = open(personalCentre(), R.id.setting_panel, SettingActivity.class);
        ShadowToast.reset();
        click(settings, R.id.check_update);
        Host.waitFor("update answer", () -> ShadowToast.getTextOfLatestToast() != null);
        // With no newer release set on the backend, the check answers with a toast saying this is
        // the latest version.
        assertEquals("您的当前版本是最新版本", ShadowToast.getTextOfLatestToast());

        // a newer release is offered with its notes, and 立即更新 queues its download
        String url = "http://127.0.0.1:" + Host.backend.getPort() + "/media/start.mp4";
        Host.backend.setRelease(2, "1.1", url, "课堂的声音更清楚了");
        click(settings, R.id.check_update);
        Host.waitFor("the offer", () -> dialogText().contains("发现新版本"));
        assertTrue(dialogText(), dialogText().contains("课堂的声音更清楚了"));
        tap(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "立即更新"));
        Host.waitFor("the download queued", () -> Garden.queued().size() == 1);

        // the download is not signed like the app, so it is not installed
        drain();
        Garden.download(Garden.queued().get(0));
        Host.pass(100);
        // The local path is built from APP_DIR plus the release number 2 given to setRelease, so
        // 2.apk is where the update would have been saved.
        assertFalse(new File(new DownloadInfo(url, "", "", DownloadService.APP_DIR_NAME, DownloadService.APP_DIR + "2.apk", "").getLocalPath()).exists());
        // No installer activity was started for the unsigned download.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void sendsFeedback() throws Exception {
        SettingActivity settings = open(personalCentre(), R.id.setting_panel, SettingActivity.class);
        FeedbackActivity feedback = open(settings, R.id.feedback, FeedbackActivity.class);
        EditText input = (EditText) feedback.findViewById(R.id.feedback_input);
        input.setText("太慢了");
        assertFalse(feedback.getActionTextView().isEnabled());
        // The counter shows the characters left out of 200: "太慢了" is 3 characters, so 200 - 3 =
        // 197.
        assertEquals("197", ((TextView) feedback.findViewById(R.id.feedback_clear)).getText().toString());

        input.setText("课堂的声音有点小，希望能调大一些");
        // Sending is off at 3 characters but on at 16, so the minimum length lies somewhere from 4
        // to 16 characters.
        assertTrue(feedback.getActionTextView().isEnabled());
        feedback.getActionTextView().performClick();
        Host.waitFor("sent", feedback::isFinishing);
        assertEquals("发送成功，谢谢您的反馈", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        SettingActivity settings = open(personalCentre(), R.id.setting_panel, SettingActivity.class);
        open(settings, R.id.setting_clause, ServiceClauseActivity.class);
        // Opening the clause screen first shows settings can open one screen after another from
        // the same instance.
        AboutActivity about = open(settings, R.id.about, AboutActivity.class);
        String text = Host.screenText(about.getWindow().getDecorView());
        assertTrue(text, text.contains("关于产品") && text.contains("版本：1.0"));
    }

    // ---- helpers ----

    /** The home page's back button opens the personal centre. */
    static AdvanceActivity personalCentre() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.pump();
        // "android:switcher:<pager id>:0" is the tag FragmentPagerAdapter gives the fragment at
        // position 0, so this reaches the home pager's first page.
        View back = main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.main_content_pager + ":0")
                .getView().findViewById(R.id.actionbar_back);
        return open(main, back, AdvanceActivity.class);
    }

    static String screen(Activity activity) {
        // Reads only the activity's content view, leaving out the window decor.
        return Host.screenText(activity.findViewById(android.R.id.content));
    }
}
