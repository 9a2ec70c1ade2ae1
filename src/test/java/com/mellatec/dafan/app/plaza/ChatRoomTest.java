package com.mellatec.dafan.app.plaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.gson.JsonObject;
import com.mellatec.dafan.Host;
import com.mellatec.dafan.R;
import com.mellatec.dafan.app.MainActivity;
import com.mellatec.dafan.app.plaza.chatroom.ChatRoomActivity;
import com.mellatec.dafan.app.plaza.chatroom.ChatRoomSettingActivity;
import com.mellatec.dafan.app.plaza.chatroom.ImportIssueActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import account.AccountManager;
import chat.ChatClient;
import chat.ChatClientTest;
import chat.ChatMessage;
import chat.ChatSender;
import chat.VoiceSpeaker;
import voice.ToneSource;
import voice.VoicePeer;

/**
 * The chat room a course banner opens: its information and members, text chat, push to talk,
 * the owner's moderation, topic and settings; and applying to create a room from the plaza tab.
 * The other member, 小红, joins through the backend, a chat client and a voice peer.
 * The plaza's classes are instrumented so that their clock is the looper's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.mellatec.dafan.app.plaza")
public class ChatRoomTest {

    /**
     * JUnit makes a new instance for each test, so the screens and peers this helper tracks belong
     * to one test only.
     */
    private final Plaza plaza = new Plaza();
    /**
     * Null until xiaohongJoins connects 小红's chat client.
     */
    private ChatClient member;
    /**
     * Set by xiaohongJoins and used as the sender id when 小红 sends text.
     */
    private String xiaohongId;

    @Before
    public void setUp() throws Exception {
        plaza.setUp();
    }

    @After
    public void tearDown() throws Exception {
        // Only tests that called xiaohongJoins have a client to close.
        if (member != null)
            member.close();
        plaza.tearDown();
    }

    /** Logs the app user in and opens the room from the course tab's banner. */
    private ChatRoomActivity openRoom(String mobile) throws Exception {
        // Login comes before openMain so the home screen opens as this user; the owner tests pass
        // 13800000001.
        Host.login(mobile);
        MainActivity main = plaza.openMain();
        // The banner pager is the gallery's first child, and its pages load later, so the test
        // waits for one before clicking it.
        ViewGroup pager = (ViewGroup) ((ViewGroup) main.findViewById(R.id.poster_gallery)).getChildAt(0);
        Host.waitFor("banners", () -> pager.getChildCount() > 0);
        pager.getChildAt(0).performClick();
        // Plaza.next skips other started screens until the room's intent appears; Plaza.open
        // builds the room so tearDown destroys it.
        ChatRoomActivity room = plaza.open(ChatRoomActivity.class, Plaza.next(ChatRoomActivity.class));
        // The room's name on screen shows that its information has loaded.
        Host.waitFor("the room", () -> Plaza.screen(room).contains("上海话角"));
        return room;
    }

    /** 小红 comes into the room: a member on the backend, in its chat and in its voice channel. */
    private VoicePeer xiaohongJoins(int channelId, ChatClientTest.Handler events) throws Exception {
        // 小红 logs in to the backend as her own seed account, apart from the app user.
        Plaza.User xiaohong = new Plaza.User("13800000003");
        xiaohongId = xiaohong.uid;
        // channelinfo yields the chat_url and room_id used below; ok fails the test unless the
        // reply code is 200.
        JsonObject info = xiaohong.ok("channelinfo", "id", String.valueOf(channelId)).getAsJsonObject("info");
        member = new ChatClient();
        member.client(events);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userid", xiaohong.uid);
        params.put("nickname", xiaohong.nickname);
        params.put("avatar", "");
        params.put("user_type", 2);
        params.put("isreconnect", false);
        member.connect(info.get("chat_url").getAsString(), params);
        // room_id is a Base64 JSON code that joinVoice decodes for the voice server id; the peer
        // it returns is closed by Plaza.tearDown.
        return plaza.joinVoice(xiaohong.uid, info.get("room_id").getAsString());
    }

    /**
     * Reads the number after the five-character label "频道ID:" up to the line end, e.g. "频道ID:
     * 42\n" gives " 42", trimmed to 42; the label must be on screen.
     */
    private static int channelId(ChatRoomActivity room) {
        String text = Plaza.screen(room);
        int at = text.indexOf("频道ID:");
        return Integer.parseInt(text.substring(at + 5, text.indexOf('\n', at)).trim());
    }

    /**
     * Only an ACTION_UP at (0,0) is sent, because performLongClick already began the talk; the
     * pump lets the app handle it.
     */
    private static void release(View button) {
        button.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        Host.pump();
    }

    @Test
    public void membersChatAndTalkToEachOther() throws Exception {
        ChatRoomActivity room = openRoom("13800000004");
        int id = channelId(room);
        ChatClientTest.Handler events = new ChatClientTest.Handler();
        VoicePeer xiaohong = xiaohongJoins(id, events);
        // The join notice shows that the app saw 小红 enter.
        Host.waitFor("小红 comes in", () -> Plaza.screen(room).contains("小红进入频道"));

        // The member list.
        Plaza.selectTab(room, "成员");
        View members = room.findViewById(R.id.class_member_list);
        // The app user appears in the member list as 我.
        Host.waitFor("members", () -> Plaza.find(members, "小红") != null && Plaza.find(members, "我") != null);

        // Text both ways.
        Plaza.selectTab(room, "公屏");
        // The input action opens a dialog, which is then found as the latest one.
        room.findViewById(R.id.chat_action_input).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.et_comment)).setText("侬好，小红");
        input.findViewById(R.id.tv_send).performClick();
        // events collects what 小红's client receives, so this is the app user's text as it arrived
        // at her.
        HashMap<String, Object> sent = events.messages.poll(5, TimeUnit.SECONDS);
        assertEquals("侬好，小红", new ChatMessage(sent).getContent());
        ChatSender.sendText(member, "阿强侬好", "小红", xiaohongId, "");
        Host.waitFor("小红's text", () -> Plaza.screen(room).contains("阿强侬好"));

        // Push to talk, 10 s after coming in: 小红 hears it and is told who talks.
        String me = AccountManager.getInstance().getUserInfo().getUserId();
        // The app's AudioRecord reads a tone from this source, so its voice packets carry sound;
        // Plaza.tearDown clears it.
        ShadowAudioRecord.setSource(new ToneSource(300));
        Host.waitFor("in the voice channel", () -> xiaohong.seesMember(me));
        // The heading's 10 s after coming in is passed here, once 小红 sees the app user in the
        // voice channel.
        Host.pass(10000);
        View talk = room.findViewById(R.id.chat_action_voice);
        talk.performLongClick();
        // At least 10 packets must arrive before the sound is checked.
        Host.waitFor("voice at 小红", () -> xiaohong.packetsFrom(me) >= 10);
        assertEquals(me, new VoiceSpeaker(events.starts.poll(5, TimeUnit.SECONDS)).getUserId());
        // The loudest absolute sample must exceed 0.1 to count as sound rather than silence.
        float loudest = 0;
        for (float x : xiaohong.voiceFrom(me))
            loudest = Math.max(loudest, Math.abs(x));
        assertTrue("silence at 小红", loudest > 0.1f);
        release(talk);
        // A talk state of 0 marks the end of talking, and 1 marks talking in the next test.
        Host.waitFor("talk ended", () -> xiaohong.talkState(me) == 0);
        assertEquals(me, new VoiceSpeaker(events.ends.poll(5, TimeUnit.SECONDS)).getUserId());
    }

    @Test
    public void aMemberTalksForAtMost20Seconds() throws Exception {
        ChatRoomActivity room = openRoom("13800000002");
        ChatClientTest.Handler events = new ChatClientTest.Handler();
        VoicePeer xiaohong = xiaohongJoins(channelId(room), events);
        String me = AccountManager.getInstance().getUserInfo().getUserId();
        Host.waitFor("in the voice channel", () -> xiaohong.seesMember(me));
        Host.pass(10000);
        View talk = room.findViewById(R.id.chat_action_voice);
        talk.performLongClick();
        Host.waitFor("talking", () -> xiaohong.talkState(me) == 1);
        // 19 s after talking starts, the talk is still on; 1.5 s more passes the 20 s limit, so
        // the app shows the toast and stops.
        Host.pass(19000);
        assertEquals(1, xiaohong.talkState(me));
        Host.pass(1500);
        assertEquals("连续说话不能超过20秒", ShadowToast.getTextOfLatestToast());
        Host.waitFor("talk stopped", () -> xiaohong.talkState(me) == 0);
        assertTrue(events.ends.poll(5, TimeUnit.SECONDS) != null);
    }

    @Test
    public void theOwnerBansAndUnbansAMember() throws Exception {
        Plaza.User xiaohong = new Plaza.User("13800000003");
        ChatRoomActivity room = openRoom("13800000001");
        String id = String.valueOf(channelId(room));
        // 小红 asking for channelinfo makes her a member of the room, so she is listed.
        xiaohong.ok("channelinfo", "id", id);

        Plaza.selectTab(room, "成员");
        ListView list = (ListView) room.findViewById(R.id.class_member_list);
        Host.waitFor("members", () -> Plaza.find(list, "小红") != null);
        View row = Plaza.find(list, "小红");
        // Climbs from the name's TextView to the list's own row, so performItemClick gets the row
        // and its position.
        while (row.getParent() != list)
            row = (View) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        // The item click opens a dialog with the ban and unban choices.
        Plaza.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "禁止文聊");
        Host.waitFor("banned", () -> "小红已被禁止文聊".equals(ShadowToast.getTextOfLatestToast()));
        // The backend's ban_chat flag is 1 after the ban and 0 after the unban.
        assertEquals(1, xiaohong.ok("channelinfo", "id", id).getAsJsonObject("info").get("ban_chat").getAsInt());

        list.performItemClick(row, list.getPositionForView(row), 0);
        Plaza.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "允许文聊");
        Host.waitFor("unbanned", () -> "小红的文聊已解禁".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, xiaohong.ok("channelinfo", "id", id).getAsJsonObject("info").get("ban_chat").getAsInt());
    }

    /**
     * The action icon opens a PopupWindow, found as the application's latest popup, and the item
     * is clicked by its text.
     */
    private static void ownerMenu(ChatRoomActivity room, String item) {
        room.getActionIconView().performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Plaza.click(menu.getContentView(), item);
    }

    @Test
    public void theOwnerImportsATopicOfAtLeast7Characters() throws Exception {
        ChatRoomActivity room = openRoom("13800000001");
        ownerMenu(room, "导入话题");
        ImportIssueActivity importer = plaza.open(ImportIssueActivity.class, Plaza.next(ImportIssueActivity.class));
        EditText topic = (EditText) importer.findViewById(R.id.issue_input);

        // "侬好伐" has 3 characters, so the action stays off; "今朝大家讲讲上海小吃" has 10, so it turns on.
        topic.setText("侬好伐");
        assertFalse("a topic under 7 characters", importer.getActionTextView().isEnabled());
        topic.setText("今朝大家讲讲上海小吃");
        assertTrue(importer.getActionTextView().isEnabled());
        importer.getActionTextView().performClick();
        // The importer finishes only once the topic is accepted.
        Host.waitFor("imported", importer::isFinishing);
        Host.waitFor("the new topic in the room", () -> Plaza.screen(room).contains("今朝大家讲讲上海小吃"));
    }

    @Test
    public void theOwnerSetsTheIconAndA4DigitPassword() throws Exception {
        ChatRoomActivity room = openRoom("13800000001");
        String id = String.valueOf(channelId(room));
        ownerMenu(room, "频道设置");
        ChatRoomSettingActivity settings = plaza.open(ChatRoomSettingActivity.class, Plaza.next(ChatRoomSettingActivity.class));

        EditText password = (EditText) settings.findViewById(R.id.chat_setting_room_password);
        // "123" has 3 digits, so it is refused with a toast and the screen stays open.
        password.setText("123");
        settings.getActionTextView().performClick();
        assertEquals("请输入4位数字密码或者不设密码", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());

        password.setText("2468");
        // pickIcon goes through the picker dialog, the gallery chooser and the crop screen.
        plaza.pickIcon(settings, settings.findViewById(R.id.chat_setting_channel_icon));
        settings.getActionTextView().performClick();
        Host.waitFor("saved", settings::isFinishing);
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        // The saved values are read back as another user through channelinfo.
        JsonObject info = new Plaza.User("13800000003").ok("channelinfo", "id", id).getAsJsonObject("info");
        assertEquals("2468", info.get("password").getAsString());
        // None of the addresses Host recorded may carry the password in their query.
        assertFalse("the password stays out of the address", Host.addresses.toString().contains("password=2468"));
        // The stored image path shows that the icon was uploaded.
        assertTrue(info.get("img").getAsString(), info.get("img").getAsString().contains("/upload/"));
    }

    @Test
    public void applyingToCreateARoom() throws Exception {
        Host.login("13800000002");
        MainActivity main = plaza.openMain();
        Plaza.click(main.getWindow().getDecorView(), "申请创建频道");
        CreateRoomActivity rules = plaza.open(CreateRoomActivity.class, Plaza.next(CreateRoomActivity.class));
        Plaza.click(rules.getWindow().getDecorView(), "同意并申请");
        // Rules starts the form for a result; toForm is kept so the result can go back to it.
        ShadowActivity.IntentForResult toForm = shadowOf(rules).getNextStartedActivityForResult();
        CreateRoomInputActivity form = plaza.open(CreateRoomInputActivity.class, toForm.intent);

        ((EditText) form.findViewById(R.id._input_name)).setText("苏州话角");
        ((EditText) form.findViewById(R.id._input_phone)).setText("13800000002");
        ((EditText) form.findViewById(R.id._personal_comment)).setText("一道讲讲苏州闲话");
        // Name, phone and comment are filled, but sending stays off until an icon is picked.
        assertFalse("no icon yet", form.getActionTextView().isEnabled());
        plaza.pickIcon(form, form.findViewById(R.id.pic_input));
        assertTrue(form.getActionTextView().isEnabled());
        form.getActionTextView().performClick();
        Host.waitFor("applied", form::isFinishing);
        assertEquals("申请成功", ShadowToast.getTextOfLatestToast());
        // Handing the form's result to the rules screen makes it finish.
        shadowOf(rules).receiveResult(toForm.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertTrue(rules.isFinishing());
    }

    @Test
    public void theRoomIconOutlivesARotationAndOnePickedAfterARefusalIsUploaded() throws Exception {
        Host.login("13800000002");
        // Built with its own controller so recreate can stand in for a rotation; Plaza's opened
        // list does not hold it.
        ActivityController<CreateRoomInputActivity> screen = Robolectric.buildActivity(CreateRoomInputActivity.class).setup();
        CreateRoomInputActivity form = screen.get();
        // a name that a room already has, which the server refuses
        ((EditText) form.findViewById(R.id._input_name)).setText("上海话角");
        ((EditText) form.findViewById(R.id._input_phone)).setText("13800000002");
        ((EditText) form.findViewById(R.id._personal_comment)).setText("再开一只");
        plaza.pickIcon(form, form.findViewById(R.id.pic_input));

        // recreate destroys the form and builds a new one; an enabled action shows that the icon
        // survived.
        form = screen.recreate().get();
        assertTrue("the picked icon is still there", form.getActionTextView().isEnabled());
        form.getActionTextView().performClick();
        Host.waitFor("refusal", () -> "该聊天室名称已被使用".equals(ShadowToast.getTextOfLatestToast()));

        // Uploads are counted before the second pick, which must add exactly one upload after the
        // refusal.
        int uploads = Host.uploads();
        plaza.pickIcon(form, form.findViewById(R.id.pic_input));
        // Without the reset, the first refusal's toast would satisfy the wait below at once.
        ShadowToast.reset();
        form.getActionTextView().performClick();
        Host.waitFor("refusal", () -> "该聊天室名称已被使用".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("the new icon goes up", uploads + 1, Host.uploads());
    }
}
