/*
 * Robolectric tests that drive the class room screen end to end against the servers that Host
 * starts: a backend, a chat server and a voice server. Each test reaches the room the way a user
 * does. home() launches the splash and then the home screen, and enterWithWifiPrompt() taps a
 * course entry and accepts the network prompt. The other side of the room is played by ChatPeer
 * objects joined to the same chat room, and in one test by a VoicePeer. Every activity built,
 * every peer and the audio listener are kept in fields so that tearDown can dispose of them. setUp
 * resets the login and static state that the app keeps across activities, so each test starts from
 * a fresh launch. api() turns the app's callback-style API calls into blocking calls, so tests can
 * read seed data directly.
 */
package com.mellatec.dafan.app.course.classroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import account.AccountManager;
import chat.ChatClient;
import chat.ChatSender;

import com.mellatec.dafan.DafanActivity;
import com.mellatec.dafan.Host;
import com.mellatec.dafan.R;
import com.mellatec.dafan.Screens;
import com.mellatec.dafan.app.MainActivity;
import com.mellatec.dafan.app.relation.PrivateMessageActivity;
import com.mellatec.dafan.core.api.AccountAPI;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.ClassAPI;
import com.mellatec.dafan.core.api.CourseAPI;
import com.mellatec.dafan.core.data.ClassRoomInfoResult;
import com.mellatec.dafan.core.data.LoginResult;
import com.mellatec.dafan.core.data.MainCourseListResult;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import voice.ToneSource;
import voice.VoicePeer;

/**
 * The live class room of course 1 (in lesson time), entered from the home screen's course list:
 * a member chats and talks with the teacher, the teacher runs the lesson and bans, a member rates
 * it, and the login and free-trial gates in front of it. The other member of the room is a second
 * chat client and a voice peer.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassRoomTest {

    /**
     * Passed both to the VoicePeer and to Host.voice.openChannel, so the peer joins a channel
     * opened under the same key.
     */
    private static final String APP_KEY = "YOUR_TALDELOR_APP_KEY";
    /**
     * Mobile numbers of seed accounts; home() logs in with them through Host.login, and uid()
     * looks up their user ids.
     */
    private static final String TEACHER = "13800000001";
    private static final String MEMBER = "13800000003";

    /**
     * Every activity built through build() is recorded here, and tearDown destroys them in reverse
     * order.
     */
    private final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();
    private final List<ChatPeer> chatPeers = new ArrayList<ChatPeer>();
    /**
     * Only the member chat test sets this, so tearDown null-checks it before closing.
     */
    private VoicePeer voicePeer;
    /**
     * Wall-clock milliseconds taken right after the room activity is built. The member test sleeps
     * for max(0, enteredAt + 10500 - now): if it is now 3000 ms after entering, it sleeps 7500 ms
     * and lands 500 ms past the 10-second mark.
     */
    private long enteredAt;
    /**
     * Running total of bytes the app writes to any AudioTrack. A value above 8000 means the app
     * actually played the teacher's audio.
     */
    private final AtomicInteger played = new AtomicInteger();
    /**
     * Registered in setUp and removed in tearDown, so the count covers only the current test.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = new ShadowAudioTrack.OnAudioDataWrittenListener() {
        @Override
        public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
            played.addAndGet(data.length);
        }
    };

    /**
     * Another member of the room on the chat server: keeps every event it is sent.
     */
    public static class ChatPeer {
        /**
         * joinChat binds this client to the peer with client(peer) before connecting, so the
         * handler methods below record what the server sends.
         */
        final ChatClient client = new ChatClient();
        /**
         * A copy-on-write list lets got() iterate while entries are being added, without a
         * ConcurrentModificationException.
         */
        final List<String> events = new CopyOnWriteArrayList<String>();

        private void add(String event, HashMap<String, Object> data) {
            // Stores the event name plus the map's toString(), for example "ServerChangeClass
            // {status=1}". This is why callers can match "key=value" pieces such as "status=1" or
            // "isban=0".
            events.add(event + " " + data);
        }

        public void getMessage(HashMap<String, Object> data) { add("getMessage", data); }
        public void ServerStartVoice(HashMap<String, Object> data) { add("ServerStartVoice", data); }
        public void ServerEndVoice(HashMap<String, Object> data) { add("ServerEndVoice", data); }
        public void ServerChangeClass(HashMap<String, Object> data) { add("ServerChangeClass", data); }
        public void ServerSetCourseSection(HashMap<String, Object> data) { add("ServerSetCourseSection", data); }
        public void ServerBanMessage(HashMap<String, Object> data) { add("ServerBanMessage", data); }

        /**
         * True when any single recorded event contains every part. Parts spread over different
         * events do not match, and with no parts at all it is true as soon as any event has
         * arrived.
         */
        boolean got(String... parts) {
            for (String e : events) {
                boolean all = true;
                for (String p : parts)
                    all &= e.contains(p);
                if (all)
                    return true;
            }
            return false;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Host.logout() follows Host.start() so every test begins logged out; home() logs in again
        // only when it is given a number.
        Host.start();
        Host.logout();
        // Each test is a fresh start of the app: the splash runs its first-launch setup (voice
        // init) again and no lesson is remembered as a trial yet.
        setStatic(DafanActivity.class, "splashShown", false);
        setStatic(FreeTrialManager.class, "instance", null);
        // Hooks the byte counter into every AudioTrack written to during the test.
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void tearDown() throws Exception {
        // Reverse order destroys later screens, such as the room or the section list, before the
        // screens that started them.
        for (int i = activities.size() - 1; i >= 0; i--) {
            try {
                // An activity that has already finished or been destroyed throws here, and the
                // exception is swallowed so the remaining ones still get torn down.
                activities.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        // Runs the work queued by the destroy calls before the chat and voice connections go away
        // underneath it.
        Host.pump();
        for (ChatPeer peer : chatPeers)
            peer.client.close();
        if (voicePeer != null)
            voicePeer.close();
        ShadowAudioTrack.removeAudioDataListener(speaker);
        // Clears the tone source so a microphone source set in one test does not feed the next.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void memberChatsAndTalksWithTheTeacher() throws Exception {
        // The room is entered as a member, so the welcome line is this user's own entry
        // announcement.
        ClassRoomActivity room = enterWithWifiPrompt(home(MEMBER));
        assertTrue(forum(room).contains("欢迎小红进入课堂"));

        // The teacher joins the room's chat and voice channel.
        int courseId = room.getIntent().getIntExtra("course_id", 0);
        // The room info is fetched again through the app's own API to learn the teacher's id and
        // the room code for the voice channel.
        ClassRoomInfoResult.ClassRoomInfo info = roomInfo(courseId);
        String me = AccountManager.getInstance().getUserInfo().getUserId();
        String teacher = info.getTeacherUserId();
        ChatPeer teacherChat = joinChat(courseId, teacher, "张老师");
        voicePeer = new VoicePeer(teacher, Host.voice.getHost(), Host.voice.getPort(), Host.voice.getUdpPort(), APP_KEY);
        // The room code decodes to the voice server channel, which the peer then joins as the
        // teacher.
        voicePeer.connect(Host.voice.openChannel(APP_KEY, serverId(info.getRoomId())));

        // Talking right after entering is refused.
        Host.waitFor("voice channel joined", () -> voicePeer.seesMember(me));
        View voice = room.findViewById(R.id.class_action_voice);
        press(voice);
        // (the room's own hint that the lesson was not prepared may show as well)
        assertTrue(ShadowToast.showedToast("10秒后才能说话"));
        release(voice);
        // A refused press must not tell the chat room that the member started talking.
        assertFalse(teacherChat.got("ServerStartVoice"));

        // Text, both ways.
        Host.waitFor("the teacher's welcome", () -> text(room).contains("欢迎老师（张老师）进入课堂"));
        // The input action opens a dialog, and the send button inside that dialog delivers the
        // text to the chat room.
        room.findViewById(R.id.class_action_input).performClick();
        View input = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) input.findViewById(R.id.et_comment)).setText("老师好");
        input.findViewById(R.id.tv_send).performClick();
        Host.waitFor("the teacher gets the text", () -> teacherChat.got("getMessage", "老师好", "小红"));
        // The teacher's text goes through the real chat server, so the member's forum shows it as
        // "nickname: text".
        ChatSender.sendText(teacherChat.client, "同学们好", "张老师", teacher, "");
        Host.waitFor("the member sees the text", () -> forum(room).contains("张老师: 同学们好"));

        // 10 s after entering (the room counts them on the wall clock) the teacher hears the member.
        Thread.sleep(Math.max(0, enteredAt + 10500 - System.currentTimeMillis()));
        // Gives the shadow microphone a tone, so the member's push-to-talk produces audio packets.
        ShadowAudioRecord.setSource(new ToneSource(300));
        press(voice);
        Host.waitFor("the teacher told the member talks", () -> teacherChat.got("ServerStartVoice", me));
        // The test waits for at least ten voice packets from the member's user id at the teacher's
        // peer.
        Host.waitFor("the teacher hears the member", () -> voicePeer.packetsFrom(me) >= 10);
        release(voice);
        Host.waitFor("the member's talk ends", () -> teacherChat.got("ServerEndVoice", me) && voicePeer.endReceivedFrom(me));

        // The teacher talks: the member sees who and hears it.
        ChatSender.notifyStartTalking(teacherChat.client, teacher, "张老师");
        voicePeer.startTalking(400);
        Host.waitFor("the member sees the teacher talk", () -> text(room).contains("张老师正在发言"));
        // More than 8000 bytes written to AudioTrack shows that the teacher's stream reached the
        // speaker and was not just received.
        Host.waitFor("the member hears the teacher", () -> played.get() > 8000);
        voicePeer.stopTalking();
        ChatSender.notifyStopTalking(teacherChat.client, teacher, "张老师");
        Host.waitFor("the teacher's talk ends", () -> text(room).contains("张老师发言结束"));
    }

    @Test
    public void teacherStartsTheClassAndSwitchesSections() throws Exception {
        // Entered as the teacher account, so the room shows the teacher's class controls.
        ClassRoomActivity room = enterWithWifiPrompt(home(TEACHER));
        int courseId = room.getIntent().getIntExtra("course_id", 0);
        ChatPeer member = joinChat(courseId, uid(MEMBER), "小红");

        // Start the class: the member is told, the teacher sees it on the board.
        TextView start = (TextView) room.findViewById(R.id.class_action_control_mic);
        assertTrue(start.isShown());
        start.performClick();
        // The chat server forwards the status change with status=1 to every member of the room.
        Host.waitFor("the member told the class started", () -> member.got("ServerChangeClass", "status=1"));
        Host.waitFor("the class status shown", () -> forum(room).contains("张老师:上课喽~~"));
        Host.waitFor("the toast", () -> "已经开始上课".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(room.findViewById(R.id.class_time).isShown());

        // Previous on the first section is refused; next moves everyone to the second.
        room.findViewById(R.id.section_prev).performClick();
        assertEquals("已经是第一节了", ShadowToast.getTextOfLatestToast());
        room.findViewById(R.id.section_next).performClick();
        Host.waitFor("the member told of the section", () -> member.got("ServerSetCourseSection", "自我介绍"));
        // The board shows both the section number and a line of the new section's content.
        Host.waitFor("the board on section 2", () -> text(room).contains("第2节") && text(room).contains("我叫小明"));

        // The courseware list moves the room to a section of another chapter.
        room.findViewById(R.id.actionbar_action_text).performClick();
        Intent list = shadowOf(room).getNextStartedActivity();
        assertEquals(ClassSectionListActivity.class.getName(), list.getComponent().getClassName());
        ClassSectionListActivity sections = build(ClassSectionListActivity.class, list);
        ExpandableListView chapters = (ExpandableListView) sections.findViewById(R.id.section_ex_list);
        // The list loads its chapters asynchronously; the course has three chapters.
        Host.waitFor("chapters", () -> chapters.getExpandableListAdapter().getGroupCount() == 3);
        chapters.expandGroup(1);
        // The packed position selects child 1 of group 1, that is, the second section of the
        // second chapter. It is converted to a flat position only after the group is expanded.
        chapters.performItemClick(null, chapters.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1)), 0);
        Host.waitFor("the list closes", sections::isFinishing);
        Host.waitFor("the member told of the section", () -> member.got("ServerSetCourseSection", "买小菜"));
        // The board text starts with the back label and then the section title, which shows that
        // the room switched chapters and not just sections.
        Host.waitFor("the board on the new chapter", () -> text(room).startsWith("返回\n买小菜\n") && text(room).contains("第2节"));
    }

    @Test
    public void teacherBansAndUnbansAMembersText() throws Exception {
        ClassRoomActivity room = enterWithWifiPrompt(home(TEACHER));
        int courseId = room.getIntent().getIntExtra("course_id", 0);
        String memberId = uid(MEMBER);
        ChatPeer member = joinChat(courseId, memberId, "小红");

        // Opens the member's menu from the member tab, which offers the ban option and private
        // chat.
        memberMenu(room, "小红");
        assertTrue(text(ShadowDialog.getLatestDialog()).contains("与TA私聊"));
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "禁止文聊");
        // ban_type=0 marks a text ban, and isban goes 1 to ban and 0 to lift the ban.
        Host.waitFor("the member is banned", () -> member.got("ServerBanMessage", "userid=" + memberId, "ban_type=0", "isban=1"));
        // the chat server may tell the member before the app has the reply
        Host.waitFor("the toast", () -> "小红已被禁言".equals(ShadowToast.getTextOfLatestToast()));
        // The member row shows a ban mark once the app has the reply.
        Host.waitFor("the ban mark", () -> memberRow(room, "小红").findViewById(R.id._forbid_txt).isShown());

        memberMenu(room, "小红");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "允许文聊");
        Host.waitFor("the ban is lifted", () -> member.got("ServerBanMessage", "userid=" + memberId, "ban_type=0", "isban=0"));
        Host.waitFor("the toast", () -> "小红的文聊已解禁".equals(ShadowToast.getTextOfLatestToast()));

        // The same menu opens a private chat with the member.
        memberMenu(room, "小红");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "与TA私聊");
        Intent chat = shadowOf(room).getNextStartedActivity();
        assertEquals(PrivateMessageActivity.class.getName(), chat.getComponent().getClassName());
        // The private chat is started with the member's user id in the "user_id" extra.
        assertEquals(memberId, chat.getStringExtra("user_id"));
    }

    @Test
    public void theTeacherOpensAPrivateChatWithATrialListenerFromTheirMessage() throws Exception {
        ClassRoomActivity room = enterWithWifiPrompt(home(TEACHER));
        int courseId = room.getIntent().getIntExtra("course_id", 0);
        // 小明 is no member of the class, as a trial listener.
        String listenerId = uid("13800000002");
        // Joins the chat as a user who is not a member of the class, so the room treats them as a
        // trial listener.
        ChatPeer listener = joinChat(courseId, listenerId, "小明");
        ChatSender.sendText(listener.client, "老师好", "小明", listenerId, "");
        Host.waitFor("the listener's text", () -> forum(room).contains("小明: 老师好"));

        // The message is found by its exact display text in the public screen list.
        TextView message = Screens.find(room.findViewById(R.id.class_content_list), "小明: 老师好");
        Spanned spanned = (Spanned) message.getText();
        // The sender's name in the message is a clickable span, and clicking the first span opens
        // the user menu.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(message);
        Host.pump();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(text(menu).contains("与TA私聊"));
        // The menu for a trial listener has private chat but no ban option.
        assertFalse(text(menu).contains("禁止文聊"));
        click(menu.getWindow().getDecorView(), "与TA私聊");
        Intent chat = shadowOf(room).getNextStartedActivity();
        assertEquals(PrivateMessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(listenerId, chat.getStringExtra("user_id"));
    }

    @Test
    public void theMemberTabOpenedAtOnceLeavesTheRoomToJoinItsChat() throws Exception {
        // Same entry path as enterWithWifiPrompt, but the room is built by hand so that the tab
        // switch can happen inside the lock.
        entry(home(MEMBER)).performClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "进入");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        final ClassRoomActivity room;
        // the member tab is tapped while the backend still holds the room's first answers
        synchronized (Host.backend) {
            // Both the build and the tab switch happen before anything waits or pumps, so the
            // member tab opens before the room has had its first answers.
            room = build(ClassRoomActivity.class, intent);
            ((android.support.v4.view.ViewPager) room.findViewById(R.id.class_room_pager)).setCurrentItem(1);
        }
        // The room must still reach its chat after that early tab switch.
        Host.waitFor("the room's chat", () -> forum(room).contains("欢迎小红进入课堂"));
    }

    @Test
    public void memberRatesTheTeacher() throws Exception {
        ClassRoomActivity room = enterWithWifiPrompt(home(MEMBER));
        room.findViewById(R.id.class_action_rate).performClick();
        Dialog rate = ShadowDialog.getLatestDialog();
        // The rating dialog offers the choices as text rows; "非常满意" is the top choice.
        assertTrue(text(rate).contains("非常满意"));
        click(rate.getWindow().getDecorView(), "非常满意");
        Host.waitFor("rated", () -> "评价成功".equals(ShadowToast.getTextOfLatestToast()));
        int courseId = room.getIntent().getIntExtra("course_id", 0);
        // The backend stores that choice as a lesson rate of 5, read back through the room info.
        assertEquals(5, roomInfo(courseId).getLessonRate());
    }

    @Test
    public void newUserTakesAFreeTrialLesson() throws Exception {
        // This seed account is not a class member and has free trial lessons left.
        MainActivity main = home("13800000002");
        entry(main).performClick();
        Dialog trial = ShadowDialog.getLatestDialog();
        // The dialog states three trial chances before entering.
        assertTrue(text(trial).contains("您还有3次免费试听机会，试听本课将用去一次机会。是否试听？"));
        click(trial.getWindow().getDecorView(), "确定");
        ClassRoomActivity room = acceptWifiPrompt();
        // Entering the room uses one chance, so 3 becomes 2 in the stored user info.
        assertEquals(2, AccountManager.getInstance().getUserInfo().getFreeLessonCount());

        // A trial listener is no member of the class: the room does not let them speak.
        room.findViewById(R.id.class_action_input).performClick();
        // The input action is refused with a toast instead of opening the text dialog.
        assertEquals("矮油，偷师弟子不能说话哦~", ShadowToast.getTextOfLatestToast());
        // Rating is also hidden for a trial listener.
        assertFalse(room.findViewById(R.id.class_action_rate).isShown());
    }

    @Test
    public void userWithNoFreeLessonsLeftStaysOut() throws Exception {
        // 阿强's one free lesson is taken by the room info of course 1, as entering it would.
        Host.login("13800000004");
        // Takes the first course of the class course list (page 0), which is the course the home
        // screen's first entry leads to.
        int courseId = ((MainCourseListResult) api(l -> CourseAPI.requestClassCourseList(0, l))).getInfos().get(0).getCourseId();
        api(l -> ClassAPI.requestClassRoomInfo(courseId, l));
        // Logs out so that home() starts the app through its usual login path.
        AccountManager.getInstance().logout();

        MainActivity main = home("13800000004");
        entry(main).performClick();
        // Pumps so the check on the user's remaining chances can finish and show its dialog.
        Host.pump();
        assertTrue(text(ShadowDialog.getLatestDialog()).contains("您的免费试听机会已经用完"));
        // The user stays on the home screen: no activity has been started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void loggedOutUserIsAskedToLogIn() throws Exception {
        MainActivity main = home(null);
        entry(main).performClick();
        assertTrue(text(ShadowDialog.getLatestDialog()).contains("登录后才能使用本功能，是否登录？"));
        // No screen opens until the user answers the login dialog.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    // ---- the way in ----

    /**
     * Starts the app as its launcher does, with the user logged in (null: logged out), and
     * waits for the home screen's course list.
     */
    private MainActivity home(String mobile) throws Exception {
        if (mobile != null)
            Host.login(mobile);
        // The splash activity runs with a null intent, as the launcher would start it.
        build(DafanActivity.class, null);
        // Lets 2500 ms pass so the splash moves on to the home screen.
        Host.pass(2500);
        // The splash's next started activity is the home screen, which is built from that intent.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainActivity main = build(MainActivity.class, next);
        // The course rows load asynchronously; the test waits until a shown entry with the label
        // exists.
        Host.waitFor("course rows", () -> entry(main) != null);
        return main;
    }

    /**
     * Taps the first "进入课堂" of the home screen's lists and enters through the non-Wi-Fi prompt.
     */
    private ClassRoomActivity enterWithWifiPrompt(MainActivity main) throws Exception {
        entry(main).performClick();
        return acceptWifiPrompt();
    }

    private ClassRoomActivity acceptWifiPrompt() throws Exception {
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The room is entered only through the non-Wi-Fi warning; its "进入" button starts the room.
        assertTrue(text(prompt).contains("非Wi-Fi网络环境会消耗你的手机流量"));
        click(prompt.getWindow().getDecorView(), "进入");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ClassRoomActivity.class.getName(), intent.getComponent().getClassName());
        ClassRoomActivity room = build(ClassRoomActivity.class, intent);
        // Taken right after the build, so the 10-second speaking rule is measured from about when
        // the room opened.
        enteredAt = System.currentTimeMillis();
        // The section name and the entry line show that both the backend and the chat server have
        // answered.
        Host.waitFor("the room's section", () -> ((TextView) room.findViewById(R.id.section_name)).getText().length() > 0);
        Host.waitFor("the room's chat", () -> forum(room).contains("进入课堂"));
        return room;
    }

    private <A extends Activity> A build(Class<A> type, Intent intent) {
        // setup() takes the activity through create, start and resume; the controller is kept for
        // tearDown.
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    private static TextView entry(Activity activity) {
        return entry(activity, "进入课堂");
    }

    /**
     * The first shown entry of the home screen's course rows with the label, or null.
     */
    static TextView entry(Activity activity, String label) {
        return findEntry(activity.getWindow().getDecorView(), label);
    }

    private static TextView findEntry(View view, String label) {
        // Matches the course_entry id, visibility and the exact label; the cast assumes that
        // course_entry views are TextViews.
        if (view.getId() == R.id.course_entry && view.isShown() && label.equals(((TextView) view).getText().toString()))
            return (TextView) view;
        // Depth-first search in child order, so the first match found in layout order wins.
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = findEntry(g.getChildAt(i), label);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Opens the member tab and taps the member's row.
     */
    private void memberMenu(ClassRoomActivity room, String nickname) throws Exception {
        ((android.support.v4.view.ViewPager) room.findViewById(R.id.class_room_pager)).setCurrentItem(1);
        // Row lookups use the list's child views, so a row is found only once it has been laid
        // out.
        ListView list = (ListView) room.findViewById(R.id.class_member_list);
        Host.waitFor("the member row", () -> rowOf(list, nickname) >= 0);
        int row = rowOf(list, nickname);
        // The child index is also used as the adapter position. The two agree while the list's
        // first shown row is item 0.
        list.performItemClick(list.getChildAt(row), row, 0);
        Host.pump();
    }

    private static View memberRow(ClassRoomActivity room, String nickname) {
        ListView list = (ListView) room.findViewById(R.id.class_member_list);
        // With no matching row this is getChildAt(-1), which yields null for callers.
        return list.getChildAt(rowOf(list, nickname));
    }

    private static int rowOf(ListView list, String nickname) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Requires the row's first line to equal the nickname exactly, so a name that merely
            // starts with it does not match.
            if (Host.screenText(list.getChildAt(i)).startsWith(nickname + "\n"))
                return i;
        }
        return -1;
    }

    // ---- the other member ----

    private ChatPeer joinChat(int courseId, String userId, String nickname) throws Exception {
        ChatPeer peer = new ChatPeer();
        chatPeers.add(peer);
        // The peer is bound before connect, so events sent on joining are recorded too.
        peer.client.client(peer);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userid", userId);
        params.put("nickname", nickname);
        params.put("avatar", "");
        // The peer joins as user type 1 on a first connection; the chat room is named "course_"
        // plus the course id.
        params.put("user_type", 1);
        params.put("isreconnect", 0);
        peer.client.connect(Host.chat.roomUrl("course_" + courseId), params);
        // The assertion right after connect() shows that connect() has already finished the
        // handshake when it returns.
        assertTrue(peer.client.connected());
        return peer;
    }

    /**
     * A seed user's id, from the app's own login call (the app stays logged in as it is).
     */
    private static String uid(String mobile) throws Exception {
        // All seed accounts share this password.
        return ((LoginResult) api(l -> AccountAPI.login(mobile, "123456", l))).getUserInfo().getUserId();
    }

    private static ClassRoomInfoResult.ClassRoomInfo roomInfo(int courseId) throws Exception {
        return ((ClassRoomInfoResult) api(l -> ClassAPI.requestClassRoomInfo(courseId, l))).getClassRoomInfo();
    }

    /**
     * The voice server channel of a room code (Base64 JSON with serverId).
     */
    private static int serverId(String roomCode) throws Exception {
        // The room code is Base64 text of UTF-8 JSON, and only its serverId field is read.
        return new JSONObject(new String(Base64.decode(roomCode, Base64.DEFAULT), "UTF-8")).getInt("serverId");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object api(Consumer<BaseAPI.APIRequestListener> call) throws Exception {
        // A one-slot array lets the anonymous listener hand the reply back to this method.
        final Object[] reply = new Object[1];
        call.accept(new BaseAPI.APIRequestListener() {
            public void onAPIRequestSuccess(Object data) {
                reply[0] = data;
            }

            public void onAPIRequestFail(Object data, String error) {
                // A failure is stored as an exception carrying the error text, then rethrown on
                // the test thread after the wait.
                reply[0] = new IllegalStateException(error);
            }
        });
        // The wait ends only once the slot is non-null, whether that is a reply or an exception.
        Host.waitFor("the reply", () -> reply[0] != null);
        if (reply[0] instanceof IllegalStateException)
            throw (IllegalStateException) reply[0];
        return reply[0];
    }

    // ---- the screen ----

    private static String text(Activity activity) {
        return Host.screenText(activity.getWindow().getDecorView());
    }

    /**
     * The messages of the room's public screen, one a line, as its list shows them.
     */
    private static String forum(ClassRoomActivity room) {
        // Reads the adapter, not the child views, so messages scrolled out of view still count.
        ListView list = (ListView) room.findViewById(R.id.class_content_list);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.append(((ChatMessage) list.getAdapter().getItem(i)).getDisplayText()).append('\n');
        return out.toString();
    }

    private static String text(Dialog dialog) {
        return Host.screenText(dialog.getWindow().getDecorView());
    }

    static boolean click(View view, String text) {
        // Only a shown TextView whose whole text equals the label matches.
        if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            // the row or button holding the text takes the tap
            View target = view;
            // Climbs to the nearest clickable ancestor. If none is clickable, the climb stops at
            // the root view, and that root gets the click.
            while (!target.isClickable() && target.getParent() instanceof View)
                target = (View) target.getParent();
            target.performClick();
            // Pumps so the click's effects, such as dialogs or started activities, are in place on
            // return.
            Host.pump();
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++)
                if (click(g.getChildAt(i), text))
                    return true;
        }
        // Returns false when no view matches; the tests here ignore the result and rely on later
        // checks.
        return false;
    }

    /**
     * A finger holds the push-to-talk button down until it counts as a long press.
     */
    private static void press(View button) {
        long now = SystemClock.uptimeMillis();
        // A down event at (0,0) with its down time set to now, dispatched straight to the button.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0);
        button.dispatchTouchEvent(down);
        down.recycle();
        // Lets 600 ms pass with the finger still down.
        Host.pass(600);
    }

    /**
     * The finger leaves the push-to-talk button.
     */
    private static void release(View button) {
        long now = SystemClock.uptimeMillis();
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0);
        button.dispatchTouchEvent(up);
        up.recycle();
        // Pumps so the app's reaction to the finger leaving, such as ending the talk, is carried
        // out.
        Host.pump();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // Only static fields work here, since the value is set with a null receiver; setAccessible
        // is needed to reach private ones.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
