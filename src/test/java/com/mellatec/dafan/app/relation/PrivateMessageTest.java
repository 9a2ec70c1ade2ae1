/*
 * Drives the app under Robolectric as one logged-in seed user while a second seed user acts
 * through OtherUser over HTTP, and checks private messages both on screen and in what that other
 * user's API call returns. Every activity is opened through open(), which records its controller
 * so tearDown can destroy it. openConversation follows the user's path: main screen, the two tabs,
 * a tap on the row, then the intent that tap started is used to build the conversation activity.
 * Text lookup and tab selection come from ClassCircleTest's static helpers.
 */
package com.mellatec.dafan.app.relation;

import static com.mellatec.dafan.app.relation.ClassCircleTest.findText;
import static com.mellatec.dafan.app.relation.ClassCircleTest.selectTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import account.AccountManager;

import com.google.gson.JsonArray;
import com.mellatec.dafan.Host;
import com.mellatec.dafan.R;
import com.mellatec.dafan.app.MainActivity;
import com.mellatec.dafan.core.data.RelationInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Private messages: the 私聊 list of the 师友信息 tab and the conversation with one user (history,
 * sending, messages arriving while it is open, deleting one, clearing all). The seed has one
 * message, 张老师 to 小红.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateMessageTest {

    /**
     * Controllers of the activities a test opened, in order of opening; tearDown walks it
     * backwards so a conversation is destroyed before the main screen it was started from.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception {
        // Host is started and any session is ended before each test, so the test's own Host.login
        // decides who the app user is.
        Host.start();
        Host.logout();
    }

    @After
    public void tearDown() {
        for (int i = opened.size() - 1; i >= 0; i--)
            opened.get(i).pause().stop().destroy();
    }

    @Test
    public void conversationFromTheListGoesBothWays() throws Exception {
        OtherUser teacher = OtherUser.login("13800000001");
        Host.login("13800000003");
        // The app user's id, read after login; the API calls below use it as the other end (toid)
        // of the conversation.
        String me = AccountManager.getInstance().getUserInfo().getUserId();
        MainActivity main = open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        PrivateMessageActivity chat = openConversation(main, "张老师");
        assertEquals("张老师", ((TextView) chat.findViewById(R.id.actionbar_title)).getText().toString());
        Host.waitFor("history", () -> findText(chat.messageListView, "明朝记得来上课。") != null);
        // The answer sent at the end of the test must arrive while the conversation is open, so
        // the test waits for the conversation's connection as well as its history.
        Host.waitFor("connection", () -> chat.connection.connected());

        input(chat).setText("好的，老师");
        chat.findViewById(R.id.tv_send).performClick();
        Host.waitFor("sent", () -> findText(chat.messageListView, "好的，老师") != null);
        assertEquals("", input(chat).getText().toString());
        // The reply's info array is read with the newest message last, so its final element must
        // be the one just typed.
        JsonArray theirs = teacher.act("getlastmessage", "fromid", teacher.userId, "toid", me).getAsJsonArray("info");
        assertEquals("好的，老师", theirs.get(theirs.size() - 1).getAsJsonObject().get("msg").getAsString());

        // 张老师 answers: it arrives in the open conversation.
        teacher.act("sendmessage", "fromid", teacher.userId, "toid", me, "msg", "明天见");
        Host.waitFor("answer", () -> findText(chat.messageListView, "明天见") != null);
    }

    @Test
    public void messagesAreDeletedAndTheConversationCleared() throws Exception {
        OtherUser aqiang = OtherUser.login("13800000004");
        Host.login("13800000002");
        String me = AccountManager.getInstance().getUserInfo().getUserId();
        aqiang.act("sendmessage", "fromid", aqiang.userId, "toid", me, "msg", "你好小明");
        aqiang.act("sendmessage", "fromid", aqiang.userId, "toid", me, "msg", "一起练习吧");
        MainActivity main = open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        PrivateMessageActivity chat = openConversation(main, "阿强");
        Host.waitFor("history", () -> findText(chat.messageListView, "一起练习吧") != null);

        // A blank message is not sent.
        int shown = chat.adapter.getCount();
        input(chat).setText("  ");
        chat.findViewById(R.id.tv_send).performClick();
        Host.pass(1000);
        assertEquals(shown, chat.adapter.getCount());
        // Two is the pair of messages the other user sent before the screen was opened; the blank
        // one never reached the server.
        assertEquals(2, conversation(aqiang, me).size());

        // A long press on a message offers to delete it.
        longPress(chat.messageListView, "你好小明");
        confirm("确定删除这条消息吗？");
        Host.waitFor("deleted", () -> findText(chat.messageListView, "你好小明") == null);
        assertEquals(1, conversation(aqiang, me).size());

        // 清空 clears the whole conversation, here and on the server.
        chat.findViewById(R.id.actionbar_action_text).performClick();
        confirm("确定清空与TA的聊天记录吗？");
        Host.waitFor("cleared", () -> chat.adapter.getCount() == 0);
        assertEquals(0, conversation(aqiang, me).size());
    }

    // ---- the screens, reached the way the user reaches them ----

    private <A extends Activity> A open(Class<A> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views and list
        // adapters exist once this returns.
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** 师友信息 tab, 私聊, then a tap on the row of the other user. */
    private PrivateMessageActivity openConversation(MainActivity main, String nickname) throws Exception {
        selectTab(main, "师友信息");
        selectTab(main, "私聊");
        // The conversation list fills asynchronously; rowOf returns -1 until a row with the
        // nickname is present.
        Host.waitFor("conversations", () -> rowOf(conversations(main), nickname) >= 0);
        ListView list = conversations(main);
        int position = rowOf(list, nickname);
        // getView with no convertView builds a fresh row for the position; it is used to check the
        // text and as the clicked view.
        View row = list.getAdapter().getView(position, null, list);
        assertTrue(Host.screenText(row).contains(nickname));
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        // Under Robolectric the click only records the intent; the conversation is built from that
        // recorded intent by open().
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PrivateMessageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(nickname, intent.getStringExtra("nickname"));
        return open(PrivateMessageActivity.class, intent);
    }

    /** The 私聊 page's list: the second of the two relation lists. */
    private static ListView conversations(MainActivity main) {
        List<View> lists = new ArrayList<View>();
        ClassCircleTest.collect(ClassCircleTest.pager(main), R.id.relation_listview, lists);
        // Index 1 depends on the pager holding exactly two views with this id in order, the 私聊
        // page second; any page change breaks it.
        return (ListView) lists.get(1);
    }

    private static int rowOf(ListView list, String nickname) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Items that are not RelationInfo are skipped, so such rows never match a nickname.
            if (item instanceof RelationInfo && nickname.equals(((RelationInfo) item).getNickName()))
                return i;
        }
        return -1;
    }

    private static EditText input(BaseMessageActivity chat) {
        return (EditText) chat.findViewById(R.id.et_comment);
    }

    private static void longPress(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (findText(row, text) != null) {
                // The long-click listener is called directly with the row's position and id
                // instead of simulating a gesture.
                list.getOnItemLongClickListener().onItemLongClick(list, row, i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no message " + text);
    }

    private static void confirm(String question) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View content = dialog.getWindow().getDecorView();
        assertTrue(Host.screenText(content).contains(question));
        findText(content, "确定").performClick();
        // The dialog must close on 确定; the question is matched against all text in its decor view
        // first.
        assertFalse(dialog.isShowing());
    }

    /** The conversation as the other user's phone loads it. */
    private static JsonArray conversation(OtherUser other, String me) throws Exception {
        return other.act("getlastmessage", "fromid", other.userId, "toid", me).getAsJsonArray("info");
    }
}
