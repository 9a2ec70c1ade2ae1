package com.mellatec.dafan.app.plaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.alipay.android.app.sdk.AliPay;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.igexin.sdk.PushManager;
import com.mellatec.common.view.ScrollableViewGroup;
import com.mellatec.dafan.DafanActivity;
import com.mellatec.dafan.Host;
import com.mellatec.dafan.R;
import com.mellatec.dafan.app.MainActivity;
import com.taldelor.service.VoiceServiceController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;

import account.AccountManager;
import voice.VoicePeer;

/**
 * Voice practice from the plaza tab: matching with a partner, the session, an invitation pushed to
 * this device, buying practice time, and inviting a recent contact. The other user is 阿强 or
 * 张老师 on the backend and in the voice room. The plaza's classes are instrumented so that their
 * clock (the session timer, the minute check) is the looper's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.mellatec.dafan.app.plaza")
public class PracticeTest {

    private final Plaza plaza = new Plaza();

    @Before
    public void setUp() throws Exception {
        plaza.setUp();
    }

    @After
    public void tearDown() throws Exception {
        AliPay.setAnswerPaidForTest(false);
        plaza.tearDown();
    }

    /** The last practice invitation the backend pushed (to any user). */
    private static JsonObject lastInvitation() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            byte[] payload = sent.get(i).getByteArrayExtra("payload");
            if (payload != null) {
                JsonObject push = JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject();
                if (push.get("type").getAsInt() == 9)
                    return push;
            }
        }
        throw new AssertionError("no invitation pushed");
    }

    @Test
    public void matchFindsAPartnerAndTheSessionBillsTheMinutes() throws Exception {
        Host.login("13800000003");
        MainActivity main = plaza.openMain();
        PushManager.getInstance().setSilentTime(main, 0, 0);
        Host.pass(1100);

        main.findViewById(R.id.start_match).performClick();
        Host.waitFor("match reply", () -> ((ScrollableViewGroup) main.findViewById(R.id.layout_gallery)).getChildCount() > 0);
        assertEquals("已向10位学友发出了对练邀请...", ShadowToast.getTextOfLatestToast());

        // 阿强 searches too: he is matched with 小红, who is waiting, and comes into her voice room.
        Plaza.User aqiang = new Plaza.User("13800000004");
        JsonObject match = aqiang.ok("findchat", "type", "0").getAsJsonObject("info");
        assertEquals("小红", match.getAsJsonArray("userlist").get(0).getAsJsonObject().get("nickname").getAsString());
        assertEquals(lastInvitation().get("id").getAsInt(), match.get("chat_id").getAsInt());
        VoicePeer peer = plaza.joinVoice(aqiang.uid, match.get("chat_room_id").getAsString());

        Intent session = Plaza.next(ChattingActivity.class);
        ChattingActivity chatting = plaza.open(ChattingActivity.class, session);
        Host.waitFor("both users", () -> Plaza.screen(chatting).contains("阿强"));
        String text = Plaza.screen(chatting);
        assertTrue(text, text.contains("小红"));
        assertTrue(text, ((ListView) chatting.findViewById(R.id.chat_content_listview)).getAdapter().getCount() > 0);
        Host.waitFor("the partner sees the app in the voice room", () -> peer.seesMember(AccountManager.getInstance().getUserInfo().getUserId()));

        // The home screen under the session stops, as Android stops a covered screen: the voice stays.
        plaza.stop(main);
        stillTalking(peer);

        // A minute of practice: the timer runs and the inviter pays a minute.
        int before = Plaza.minutesOfAppUser();
        Host.pass(61000);
        Host.waitFor("a minute billed", () -> Plaza.minutesOfAppUser() == before - 1);
        assertTrue(Plaza.screen(chatting), Plaza.screen(chatting).contains("01:0"));

        partnerLeaves(peer, chatting);
    }

    /** The partner still sees the app's user in the voice room a while after the screen under the session stopped. */
    private static void stillTalking(VoicePeer peer) throws Exception {
        Thread.sleep(500);
        Host.pump();
        assertTrue(peer.seesMember(AccountManager.getInstance().getUserInfo().getUserId()));
    }

    /** The partner leaves the voice room: the session ends. */
    private static void partnerLeaves(VoicePeer peer, ChattingActivity chatting) throws Exception {
        peer.close();
        Host.waitFor("the session ended", chatting::isFinishing);
        assertEquals("对方已结束对练", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void invitationPushedToThisDeviceIsAcceptedAndTheTopicChanged() throws Exception {
        Host.login("13800000002");
        MainActivity main = plaza.openMain();
        // The invitation comes outside the push SDK's silent hours.
        PushManager.getInstance().setSilentTime(main, 0, 0);

        Plaza.User aqiang = new Plaza.User("13800000004");
        JsonObject call = aqiang.ok("sendsinglechat", "userid", AccountManager.getInstance().getUserInfo().getUserId()).getAsJsonObject("info");
        VoicePeer peer = plaza.joinVoice(aqiang.uid, call.get("chat_room_id").getAsString());

        // The push opens the app, which routes it to the invitation screen.
        plaza.open(DafanActivity.class, Plaza.next(DafanActivity.class));
        plaza.open(MainActivity.class, Plaza.next(MainActivity.class));
        Host.pass(1000);
        ReceiveChatActivity invite = plaza.open(ReceiveChatActivity.class, Plaza.next(ReceiveChatActivity.class));
        Host.waitFor("the caller", () -> Plaza.screen(invite).contains("阿强求对练，是否参与？"));

        Plaza.click(invite.getWindow().getDecorView(), "接受");
        ChattingActivity chatting = plaza.open(ChattingActivity.class, Plaza.next(ChattingActivity.class));
        assertTrue(invite.isFinishing());
        String me = AccountManager.getInstance().getUserInfo().getUserId();
        Host.waitFor("in the voice room, talking", () -> peer.seesMember(me) && peer.talkState(me) == 1);
        Host.waitFor("both users", () -> Plaza.screen(chatting).contains("阿强") && Plaza.screen(chatting).contains("小明"));
        assertEquals(me, aqiang.ok("getchatinfo", "chat_id", call.get("chat_id").getAsString()).getAsJsonObject("info").get("to_userid").getAsString());
        Host.pass(2500);
        assertTrue(Plaza.screen(chatting), Plaza.screen(chatting).contains("00:02"));

        // Another topic from the picker.
        chatting.getActionTextView().performClick();
        Intent pick = Plaza.next(ChatIssuePickerActivity.class);
        ChatIssuePickerActivity picker = plaza.open(ChatIssuePickerActivity.class, pick);
        ExpandableListView topics = (ExpandableListView) picker.findViewById(R.id.section_ex_list);
        Host.waitFor("topics", () -> topics.getExpandableListAdapter().getGroupCount() == 2);
        topics.expandGroup(1);
        Host.pump();
        int position = topics.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
        topics.performItemClick(topics.getChildAt(position - topics.getFirstVisiblePosition()), position, 0);
        assertTrue(picker.isFinishing());
        shadowOf(chatting).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Host.waitFor("the new topic", () -> Plaza.screen(chatting).contains("打出租车") && Plaza.screen(chatting).contains("师傅到外滩"));

        // A sentence tapped opens the invitation screen for this chat.
        ListView sentences = (ListView) chatting.findViewById(R.id.chat_content_listview);
        sentences.performItemClick(sentences.getChildAt(0), 0, 0);
        Intent again = Plaza.next(ReceiveChatActivity.class);
        assertEquals(call.get("chat_id").getAsInt(), again.getIntExtra("chat_id", 0));
        assertEquals(call.get("chat_room_id").getAsString(), again.getStringExtra("chat_room_id"));

        // Leaving the session: the partner sees the app go.
        chatting.onBackPressed();
        Plaza.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        assertTrue(chatting.isFinishing());
        plaza.close(chatting);
        Host.waitFor("left the voice room", () -> !peer.seesMember(me));
    }

    @Test
    public void withoutPracticeTimeTheMatchLeadsToBuyingAndOnlyAPaidOrderAddsTime() throws Exception {
        Host.login("13800000002");
        MainActivity main = plaza.openMain();
        Host.pass(1100);

        main.findViewById(R.id.start_match).performClick();
        Host.waitFor("the buy dialog", () -> ShadowDialog.getLatestDialog() != null
                && Host.screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("您的学习时间不足，请购买后继续"));
        Plaza.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "去购买");
        BuyChatTimeActivity buy = plaza.open(BuyChatTimeActivity.class, Plaza.next(BuyChatTimeActivity.class));
        Host.waitFor("the price list", () -> Plaza.screen(buy).contains("您当前剩余的陪练时间为0分钟"));
        assertTrue(Plaza.screen(buy), Plaza.screen(buy).contains("30分钟") && Plaza.screen(buy).contains("￥30元"));

        // Alipay answers unpaid: the order stays unpaid and no time is added.
        String before = Host.backend.lastOrderId();
        Plaza.click(buy.getWindow().getDecorView(), "购买");
        Host.waitFor("an order", () -> Host.backend.lastOrderId() != null && !Host.backend.lastOrderId().equals(before));
        Host.pass(3000);
        assertEquals(0, Plaza.minutesOfAppUser());
        assertTrue(!buy.isFinishing());

        // Paid, by the test's own call, and the payment notified: the time is added.
        AliPay.setAnswerPaidForTest(true);
        String unpaid = Host.backend.lastOrderId();
        Plaza.click(buy.getWindow().getDecorView(), "购买");
        Host.waitFor("a second order", () -> !Host.backend.lastOrderId().equals(unpaid));
        assertTrue(Host.backend.markPaid(Host.backend.lastOrderId()));
        for (int i = 0; i < 5 && !buy.isFinishing(); i++)
            Host.pass(2000);
        assertEquals("购买成功", ShadowToast.getTextOfLatestToast());
        assertTrue(buy.isFinishing());
        assertEquals(30, Plaza.minutesOfAppUser());
    }

    @Test
    public void aRecentContactIsCalledToPractice() throws Exception {
        Host.login("13800000003");
        MainActivity main = plaza.openMain();
        PushManager.getInstance().setSilentTime(main, 0, 0);
        Plaza.click(main.getWindow().getDecorView(), "最近联系人");
        LatestVisitActivity contacts = plaza.open(LatestVisitActivity.class, Plaza.next(LatestVisitActivity.class));
        Host.waitFor("the contacts", () -> Plaza.screen(contacts).contains("张老师"));

        View row = Plaza.find(contacts.getWindow().getDecorView(), "张老师");
        while (row.findViewById(R.id.chat_to) == null)
            row = (View) row.getParent();
        View chatTo = row.findViewById(R.id.chat_to);
        call(chatTo);

        // Hung up while the voice connection's reports still wait on the main thread: the voice
        // service takes the connect as Android hands it on, the connection reaches the voice
        // server, then "拒绝" and the exit, all with the main looper not run after the connect.
        String me = AccountManager.getInstance().getUserInfo().getUserId();
        Intent[] connect = new Intent[1];
        waitUnpumped("the voice connect", () -> {
            shadowOf(Looper.getMainLooper()).idle();
            connect[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            return connect[0] != null && "client.action.CONNECT".equals(connect[0].getAction());
        });
        VoiceServiceController.getInstance().getService().onStartCommand(connect[0], 0, 1);
        waitUnpumped("the app's voice connection", () -> Host.voice.holds(me));
        Plaza.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "拒绝").performClick();
        waitUnpumped("the exit", () -> !Host.voice.holds(me));
        Thread.sleep(300); // the rest of the exit on its thread
        Host.pump();

        // Called again at once: this call becomes the session.
        call(chatTo);

        // 张老师 answers the pushed invitation and comes into the voice room.
        Plaza.User teacher = new Plaza.User("13800000001");
        JsonObject invitation = lastInvitation();
        teacher.ok("receivechat", "chat_id", invitation.get("id").getAsString());
        VoicePeer peer = plaza.joinVoice(teacher.uid, invitation.get("chat_room_id").getAsString());

        ChattingActivity chatting = plaza.open(ChattingActivity.class, Plaza.next(ChattingActivity.class));
        Host.waitFor("both users", () -> Plaza.screen(chatting).contains("张老师") && Plaza.screen(chatting).contains("小红"));
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());

        // The contacts under the session stop: the voice stays until 张老师 leaves.
        Host.waitFor("张老师 sees the app in the voice room", () -> peer.seesMember(me));
        plaza.stop(contacts);
        stillTalking(peer);
        partnerLeaves(peer, chatting);
    }

    /** Taps "语聊" on a contact: the calling dialog shows, and no service start is handed on yet. */
    private static void call(View chatTo) throws Exception {
        chatTo.performClick();
        waitUnpumped("the call", () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return ShadowDialog.getLatestDialog() instanceof CallingDialog && ShadowDialog.getLatestDialog().isShowing()
                    && Host.screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("正在呼叫张老师");
        });
    }

    /** Waits up to ten seconds for the condition; the main looper runs only where the condition runs it. */
    private static void waitUnpumped(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    @Test
    public void noMoreInvitationsToday() throws Exception {
        Host.login("13800000003");
        MainActivity main = plaza.openMain();
        PushManager.getInstance().setSilentTime(main, 0, 0);
        Plaza.User aqiang = new Plaza.User("13800000004");
        String me = AccountManager.getInstance().getUserInfo().getUserId();
        aqiang.ok("sendsinglechat", "userid", me);

        plaza.open(DafanActivity.class, Plaza.next(DafanActivity.class));
        plaza.open(MainActivity.class, Plaza.next(MainActivity.class));
        Host.pass(1000);
        ReceiveChatActivity invite = plaza.open(ReceiveChatActivity.class, Plaza.next(ReceiveChatActivity.class));
        Host.waitFor("the caller", () -> Plaza.screen(invite).contains("阿强求对练，是否参与？"));
        Plaza.click(invite.getWindow().getDecorView(), "今日不再");
        assertTrue(invite.isFinishing());

        Host.waitFor("invitations refused", () -> aqiang.call("sendsinglechat", "userid", me).get("errormsg").getAsString().equals("对方今天不再接受对练邀请"));
    }
}
