package com.mellatec.dafan.app.relation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import account.AccountManager;
import app.audio.AudioManager2;
import chat.ChatClient;
import chat.ChatClientTest;
import chat.ChatMessage;

import com.mellatec.common.view.LoadingView;
import com.mellatec.dafan.Host;
import com.mellatec.dafan.R;
import com.mellatec.dafan.app.MainActivity;
import com.mellatec.dafan.app.account.LoginActivity;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.RelationAPI;
import com.mellatec.dafan.core.data.ClassInfo;
import com.mellatec.dafan.core.data.ClassInfoResult;
import com.mellatec.dafan.core.data.UserClassInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The 师友信息 tab's class circle: its badge and login hint, the class list, a class's group
 * messages (text and voice, to and from other members), and the class settings. 张老师 owns both
 * seed classes; 小红 is the student of 上海话入门一班.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassCircleTest {

    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
    private final List<ChatClient> members = new ArrayList<ChatClient>();

    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.logout();
    }

    @After
    public void tearDown() {
        for (ChatClient client : members)
            client.close();
        for (int i = opened.size() - 1; i >= 0; i--)
            opened.get(i).pause().stop().destroy();
    }

    @Test
    public void loggedOutTabAsksForLoginAndTheBadgeFollowsLogin() throws Exception {
        MainActivity main = open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        selectTab(main, "师友信息");
        Host.waitFor("login hint", () -> Host.screenText(pager(main)).contains("没有登录，点击登录..."));
        View hint = findText(pager(main), "没有登录，点击登录...");
        while (!(hint instanceof LoadingView))
            hint = (View) hint.getParent();
        hint.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(Host.screenText(dialog.getWindow().getDecorView()).contains("登录后才能使用本功能，是否登录？"));
        findText(dialog.getWindow().getDecorView(), "确定").performClick();
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // Logged in (as the login screen does) on another tab, once polling has stopped for the
        // logged-out user: the poll that login starts shows the badge, as 小红 has unread messages.
        selectTab(main, "课程老师");
        Host.pass(10500);
        View badge = indicator(main, "师友信息").findViewById(R.id.main_flag);
        assertEquals(View.GONE, badge.getVisibility());
        Host.login("13800000003");
        Host.pass(10500);
        Host.waitFor("badge", () -> badge.getVisibility() == View.VISIBLE);

        // Opening the tab hides it and shows her classes; logging out hides it for good.
        selectTab(main, "师友信息");
        assertEquals(View.GONE, badge.getVisibility());
        Host.waitFor("her classes", () -> rowOf(classList(main), "上海话入门一班") >= 0);
        selectTab(main, "课程老师");
        assertEquals(View.VISIBLE, badge.getVisibility());
        AccountManager.getInstance().logout();
        assertEquals(View.GONE, badge.getVisibility());
        Host.pass(10500);
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void classMessagesGoBothWaysWithOtherMembers() throws Exception {
        // 小红, on her own phone, has written a page of messages since the class began.
        OtherUser other = OtherUser.login("13800000003");
        String classId = other.act("userclass").getAsJsonArray("info").get(0).getAsJsonObject().get("class_id").getAsString();
        for (int i = 1; i <= 20; i++)
            other.act("classsendmsg", "class_id", classId, "content", "第" + i + "句");
        Host.login("13800000001");
        ClassMessageActivity chat = openClass("上海话入门一班");
        assertEquals("上海话入门一班", ((TextView) chat.findViewById(R.id.actionbar_title)).getText().toString());
        Host.waitFor("history", () -> findText(list(chat), "第20句") != null);
        assertNull(findText(list(chat), "欢迎大家来到上海话入门一班！"));

        // Pulling the list down brings the older page, once; then there is nothing more.
        pull(list(chat));
        Host.waitFor("older page", () -> findText(list(chat), "欢迎大家来到上海话入门一班！") != null);
        assertNotNull(findText(list(chat), "老师好！"));
        pull(list(chat));
        assertEquals("没有更多数据", ShadowToast.getTextOfLatestToast());
        Host.pass(500);
        assertNotNull(findText(list(chat), "欢迎大家来到上海话入门一班！"));
        assertNotNull(findText(list(chat), "第20句"));

        // 小红 is in the class room too.
        ChatClientTest.Handler xiaohong = join("class_" + classIdOf(chat), other.userId, other.nickname);
        Host.waitFor("connection", () -> chat.connection.connected());
        type(chat, "今天学数字");
        chat.findViewById(R.id.tv_send).performClick();
        HashMap<String, Object> heard = xiaohong.messages.poll(5, TimeUnit.SECONDS);
        assertNotNull("小红 got nothing", heard);
        assertEquals("今天学数字", new ChatMessage(heard).getContent());
        Host.waitFor("own message", () -> findText(list(chat), "今天学数字") != null);
        assertEquals("", input(chat).getText().toString());

        // 小红 answers through the server: it reaches the open class chat.
        other.act("classsendmsg", "class_id", String.valueOf(classIdOf(chat)), "content", "好的老师");
        Host.waitFor("小红's answer", () -> findText(list(chat), "好的老师") != null);
        Host.pass(500);
        xiaohong.messages.clear();

        // A blank message is not sent.
        int shown = chat.adapter.getCount();
        type(chat, "   ");
        chat.findViewById(R.id.tv_send).performClick();
        Host.pass(1000);
        assertEquals(shown, chat.adapter.getCount());
        assertEquals("   ", input(chat).getText().toString());
        assertNull(xiaohong.messages.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void voiceNoteIsRecordedSentAndPlayed() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Host.login("13800000001");
        ClassMessageActivity chat = openClass("上海话入门一班");
        Host.waitFor("connection", () -> chat.connection.connected());

        chat.findViewById(R.id.btn_voice).performClick();
        View record = chat.findViewById(R.id.comment_voice_play);
        record.performClick();
        assertTrue(Host.screenText(chat.findViewById(R.id.record_view)).contains("正在录音，点击停止"));
        // The microphone: what the recorder writes while 2 seconds pass.
        String path = AudioManager2.getInstance(chat).getRecordPath(null);
        FileOutputStream out = new FileOutputStream(new File(path));
        out.write(new byte[] { '#', '!', 'A', 'M', 'R', '\n', 1, 2, 3, 4 });
        out.close();
        Host.pass(2000);
        record.performClick();
        assertTrue(Host.screenText(chat.findViewById(R.id.record_view)).contains("点击试听，再点发送"));
        chat.findViewById(R.id.tv_send).performClick();

        // Uploaded, sent to the class, and back from the class room as a 2'' voice row of mine.
        Host.waitFor("voice row", () -> findText(list(chat), "2''") != null);
        View row = (View) findText(list(chat), "2''").getParent();
        View play = row.findViewById(R.id.my_voice);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        Host.waitFor("playing", () -> AudioManager2.getInstance(chat).isPlaying());
        Host.pass(1500);
        assertFalse(AudioManager2.getInstance(chat).isPlaying());
    }

    @Test
    public void ownerRenamesAndBansButCannotLeave() throws Exception {
        Host.login("13800000001");
        ClassMessageActivity chat = openClass("上海话入门二班");
        ClassSettingActivity setting = openSettings(chat);
        assertTrue(Host.screenText(setting.getWindow().getDecorView()).contains("张老师"));
        EditText name = (EditText) setting.findViewById(R.id.class_name);
        assertTrue(name.isEnabled());

        // Renamed 2 s after typing stops; a blank name is neither kept nor saved.
        name.setText("上海话周末班");
        Host.pass(2100);
        int classId = classIdOf(chat);
        Host.waitFor("rename saved", () -> "上海话周末班".equals(onServer(classId).getClassName()));
        name.setText("  ");
        Host.pass(2100);
        assertEquals("上海话周末班", onServer(classId).getClassName());

        // The ban switch saves at once, both ways.
        setting.findViewById(R.id.class_forbid_msg).performClick();
        Host.waitFor("ban saved", () -> onServer(classId).getIsBan() == 1);
        setting.findViewById(R.id.class_forbid_msg).performClick();
        Host.waitFor("ban lifted", () -> onServer(classId).getIsBan() == 0);

        setting.findViewById(R.id._report).performClick();
        assertEquals("举报成功", ShadowToast.getTextOfLatestToast());

        // The owner may not leave his own class.
        setting.findViewById(R.id.exit_class).performClick();
        Host.waitFor("refusal", () -> "老师不能退出自己的班级".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(setting.isFinishing());

        // Back in the class chat, the title is the new name.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent,
                shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
        assertEquals("上海话周末班", ((TextView) chat.findViewById(R.id.actionbar_title)).getText().toString());
    }

    @Test
    public void studentLeavesTheClass() throws Exception {
        // 阿强 pays for course 2 on his phone; the payment is confirmed by the test's own call.
        OtherUser aqiang = OtherUser.login("13800000004");
        String course = aqiang.act("cansigncourse").getAsJsonArray("info").get(0).getAsJsonObject().get("id").getAsString();
        aqiang.act("alipayquick", "pay_type", "0", "course_id", course);
        assertTrue(Host.backend.markPaid(Host.backend.lastOrderId()));

        Host.login("13800000004");
        MainActivity main = open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        ClassMessageActivity chat = openClass(main, null);
        ClassSettingActivity setting = openSettings(chat);
        assertFalse(((EditText) setting.findViewById(R.id.class_name)).isEnabled());

        setting.findViewById(R.id.exit_class).performClick();
        Host.waitFor("left", setting::isFinishing);
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent,
                shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
        assertTrue(chat.isFinishing());

        // Back on the tab, the list no longer holds the class.
        opened.get(0).pause().resume();
        Host.waitFor("empty list", () -> Host.screenText(pager(main)).contains("报名课程才有班级圈哦~"));
        assertEquals(-1, rowOf(classList(main), null));
    }

    // ---- the screens, reached the way the user reaches them ----

    private <A extends Activity> A open(Class<A> type, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private ClassMessageActivity openClass(String name) throws Exception {
        MainActivity main = open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        return openClass(main, name);
    }

    /** 师友信息 tab, 班级圈, then a tap on the class's row (the first class for a null name). */
    private ClassMessageActivity openClass(MainActivity main, String name) throws Exception {
        selectTab(main, "师友信息");
        Host.waitFor("class list", () -> rowOf(classList(main), name) >= 0);
        ListView list = classList(main);
        int position = rowOf(list, name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ClassMessageActivity.class.getName(), intent.getComponent().getClassName());
        return open(ClassMessageActivity.class, intent);
    }

    /** The action 班级设置, once the class has loaded. */
    private ClassSettingActivity openSettings(ClassMessageActivity chat) throws Exception {
        TextView action = (TextView) chat.findViewById(R.id.actionbar_action_text);
        assertEquals("班级设置", action.getText().toString());
        Host.waitFor("settings", () -> {
            action.performClick();
            return shadowOf(chat).peekNextStartedActivityForResult() != null;
        });
        Intent intent = shadowOf(chat).peekNextStartedActivityForResult().intent;
        assertEquals(ClassSettingActivity.class.getName(), intent.getComponent().getClassName());
        return open(ClassSettingActivity.class, intent);
    }

    /**
     * A tab's indicator. Robolectric's TabHost keeps the indicators as its own children after the
     * content, and wires no clicks to them.
     */
    static View indicator(Activity screen, String label) {
        List<View> hosts = new ArrayList<View>();
        collect(screen.getWindow().getDecorView(), android.R.id.tabhost, hosts);
        for (View host : hosts)
            for (int i = 1; i < ((TabHost) host).getChildCount(); i++)
                if (findText(((TabHost) host).getChildAt(i), label) != null)
                    return ((TabHost) host).getChildAt(i);
        throw new AssertionError("no tab " + label);
    }

    /** What a tap on the tab's indicator does: its TabWidget selects the tab. */
    static void selectTab(Activity screen, String label) {
        View indicator = indicator(screen, label);
        TabHost host = (TabHost) indicator.getParent();
        host.setCurrentTab(host.indexOfChild(indicator) - 1);
        Host.pump();
    }

    static View pager(MainActivity main) {
        return main.findViewById(R.id.relation_pager);
    }

    /** The 班级圈 page's list: the first of the two relation lists. */
    private static ListView classList(MainActivity main) {
        List<View> lists = new ArrayList<View>();
        collect(pager(main), R.id.relation_listview, lists);
        return (ListView) lists.get(0);
    }

    private static int rowOf(ListView list, String className) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof UserClassInfo && (className == null || className.equals(((UserClassInfo) item).getClassName())))
                return i;
        }
        return -1;
    }

    private static int classIdOf(ClassMessageActivity chat) {
        return chat.getIntent().getIntExtra("class_info", 0);
    }

    /** The class as the server holds it, asked through the app's own call. */
    private static ClassInfo onServer(int classId) throws Exception {
        final ClassInfo[] reply = new ClassInfo[1];
        RelationAPI.requestClassInfo(classId, new BaseAPI.APIRequestListener<ClassInfoResult>() {
            public void onAPIRequestSuccess(ClassInfoResult result) {
                reply[0] = result.getClassInfo();
            }

            public void onAPIRequestFail(ClassInfoResult result, String error) {
                throw new AssertionError(result.getMessage());
            }
        });
        Host.waitFor("class info", () -> reply[0] != null);
        return reply[0];
    }

    private static ListView list(BaseMessageActivity chat) {
        return chat.messageListView;
    }

    private static EditText input(BaseMessageActivity chat) {
        return (EditText) chat.findViewById(R.id.et_comment);
    }

    private static void type(BaseMessageActivity chat, String text) {
        input(chat).setText(text);
    }

    /** The user scrolls to the top and pulls the list down. */
    static void pull(ListView list) {
        list.setSelection(0);
        Host.pump();
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
        for (int y = 25; y <= 800; y += 20)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y / 10, MotionEvent.ACTION_MOVE, 50, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, 800, 0));
    }

    /** The texts of a list are those of the rows its adapter gives. */
    static View findText(View root, String text) {
        if (root instanceof ListView) {
            ListView list = (ListView) root;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View found = findText(list.getAdapter().getView(i, null, list), text);
                if (found != null)
                    return found;
            }
            return null;
        }
        if (root.getVisibility() != View.VISIBLE)
            return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim()))
            return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    static void collect(View root, int id, List<View> into) {
        if (root.getId() == id)
            into.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                collect(((ViewGroup) root).getChildAt(i), id, into);
    }

    /** A member of a chat room on another phone, hearing what the room says. */
    private ChatClientTest.Handler join(String room, String userId, String nickname) {
        ChatClientTest.Handler handler = new ChatClientTest.Handler();
        ChatClient client = new ChatClient();
        members.add(client);
        client.client(handler);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userid", userId);
        params.put("nickname", nickname);
        client.connect(Host.chat.roomUrl(room), params);
        assertTrue(client.connected());
        return handler;
    }
}
