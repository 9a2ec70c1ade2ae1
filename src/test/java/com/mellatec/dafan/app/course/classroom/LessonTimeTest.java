/*
 * Robolectric tests that run the class and prepare screens against Host's backend and chat server,
 * from login through the built activities. The first test shortens a course's lesson to 15 seconds
 * and enters the class as the teacher. A ChatPeer joins the course's chat room so the test can
 * watch what the room broadcasts when the class starts and when time runs out. The second test
 * pays for a course, then plays its first section in prepare mode until both the screen and the
 * server mark it prepared. Every activity is made by build, which records its controller in the
 * shared activities list.
 */
package com.mellatec.dafan.app.course.classroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import account.AccountManager;

import com.mellatec.dafan.DafanActivity;
import com.mellatec.dafan.Host;
import com.mellatec.dafan.R;
import com.mellatec.dafan.app.MainActivity;
import com.mellatec.dafan.app.account.CoursePrepareActivity;
import com.mellatec.dafan.app.garden.CoursePlayActivity;
import com.mellatec.dafan.core.api.AliPayAPI;
import com.mellatec.dafan.core.api.CourseAPI;
import com.mellatec.dafan.core.data.MainCourseListResult;
import com.mellatec.dafan.core.data.PrepareLessonResult;
import com.mellatec.dafan.core.module.playserver.PlayService;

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

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The lesson's time: when it runs out the teacher's room ends the class for everyone, and a
 * student prepares the next lesson of a course before it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class LessonTimeTest {

    /**
     * Holds the controller of every activity build creates during a test, so each stays referenced
     * until the test ends.
     */
    private final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.logout();
        // Each test is a fresh start of the app.
        Field splash = DafanActivity.class.getDeclaredField("splashShown");
        // A null receiver works in Field.set only because splashShown is static, and setAccessible
        // lets the write through whatever its modifier is.
        splash.setAccessible(true);
        splash.set(null, false);
    }

    @Test
    public void lessonEndsForEveryoneWhenItsTimeRunsOut() throws Exception {
        MainActivity main = home("13800000001");
        // Takes the first course from page 0 of the class course list, so that list must hold at
        // least one course.
        int courseId = ((MainCourseListResult) ClassRoomTest.api(l -> CourseAPI.requestClassCourseList(0, l))).getInfos().get(0).getCourseId();
        // The lesson has 15 seconds left.
        assertTrue(Host.backend.endLessonIn(courseId, 15));
        ClassRoomTest.entry(main, "进入课堂").performClick();
        ClassRoomTest.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "进入");
        ClassRoomActivity room = build(ClassRoomActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Host.waitFor("the room's section", () -> Host.screenText(room.getWindow().getDecorView()).contains("第1节"));
        // A second chat client stands in for a class member, joining the course's room as user 0
        // so it receives what the teacher's room broadcasts.
        ClassRoomTest.ChatPeer member = new ClassRoomTest.ChatPeer();
        member.client.client(member);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userid", "0");
        params.put("nickname", "小红");
        member.client.connect(Host.chat.roomUrl("course_" + courseId), params);
        room.findViewById(R.id.class_action_control_mic).performClick();
        // The mic control is what starts the class: the member must see ServerChangeClass with
        // status=1 before the countdown matters.
        Host.waitFor("the class started", () -> member.got("ServerChangeClass", "status=1"));

        // When the time is up the teacher's room ends the class for everyone and closes.
        long deadline = System.currentTimeMillis() + 30000;
        // A real 200 ms sleep alternates with Host.pass(1000), and a 30 s wall-clock deadline
        // bounds the loop. A room that never closes fails the assertion below instead of hanging.
        while (!room.isFinishing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            Host.pass(1000);
        }
        assertTrue(room.isFinishing());
        assertEquals("本节课已经结束，请到自学园地或到广场实战练习", ShadowToast.getTextOfLatestToast());
        // Closing the room must also broadcast status=0 to the members, not only finish the
        // teacher's screen.
        Host.waitFor("the members told the class ended", () -> member.got("ServerChangeClass", "status=0"));
        member.client.close();
    }

    @Test
    public void studentPreparesTheNextLesson() throws Exception {
        // 小明 signs up for course 2 (open for sign-up) and pays for it.
        Host.login("13800000002");
        int courseId = ((MainCourseListResult) ClassRoomTest.api(l -> CourseAPI.requestSignCourseList(0, l))).getInfos().get(0).getCourseId();
        // The payment order is created through the API, then confirmed directly on the backend by
        // its last order id, so no payment screen is involved.
        ClassRoomTest.api(l -> AliPayAPI.payCourse(courseId, "", 0, "13800000002", l));
        assertTrue(Host.backend.markPaid(Host.backend.lastOrderId()));
        AccountManager.getInstance().logout();

        // home logs in again, so the fresh MainActivity loads this student's courses.
        MainActivity main = home("13800000002");
        Host.waitFor("the prepare entry", () -> ClassRoomTest.entry(main, "课前预习") != null);
        ClassRoomTest.entry(main, "课前预习").performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CoursePrepareActivity.class.getName(), intent.getComponent().getClassName());
        CoursePrepareActivity prepare = build(CoursePrepareActivity.class, intent);
        Host.waitFor("the lesson's sections", () -> Host.screenText(prepare.getWindow().getDecorView()).contains("第1节：侬好"));
        String screen = Host.screenText(prepare.getWindow().getDecorView());
        assertTrue(screen, screen.contains("问候与介绍") && screen.contains("第2节：自我介绍") && screen.contains("预习"));

        // The first section plays through in prepare mode and is marked prepared.
        ListView sections = (ListView) prepare.findViewById(R.id.p_section_listview);
        sections.performItemClick(sections.getChildAt(0), 0, 0);
        Intent play = shadowOf(prepare).getNextStartedActivity();
        assertEquals(CoursePlayActivity.class.getName(), play.getComponent().getClassName());
        // The default false means a missing is_prepare extra fails this check as well.
        assertTrue(play.getBooleanExtra("is_prepare", false));
        // Each MediaPlayer source reports a 500 ms duration and no preparation delay, so every
        // sentence ends after half a second of Host time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Host.bindable(PlayService.class);
        build(CoursePlayActivity.class, play);
        long deadline = System.currentTimeMillis() + 20000;
        // Polls for up to 20 s, advancing Host by 500 per round until the prepare screen, still in
        // the background, shows the section as prepared.
        while (!Host.screenText(prepare.getWindow().getDecorView()).contains("已预习") && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            Host.pass(500);
        }
        // The status text must directly follow the first section's title, which pins it to section
        // 1 and not section 2.
        assertTrue(Host.screenText(prepare.getWindow().getDecorView()).contains("第1节：侬好\n已预习"));
        Host.waitFor("the section marked on the server", () -> ((PrepareLessonResult) ClassRoomTest.api(l -> CourseAPI.requestPrepareLesson(courseId, l)))
                .getPrepareLessonInfo().getPrepareSectionList().get(0).getIsPrepared());
    }

    private MainActivity home(String mobile) throws Exception {
        Host.login(mobile);
        build(DafanActivity.class, null);
        Host.pass(2500);
        // The splash screen launches MainActivity itself once Host.pass(2500) has run, and the
        // test builds it from that started intent.
        MainActivity main = build(MainActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Host.waitFor("course rows", () -> Host.screenText(main.getWindow().getDecorView()).contains("可报名的课程"));
        return main;
    }

    private <A extends Activity> A build(Class<A> type, Intent intent) {
        // setup() takes the activity through create, start and resume to visible before it is
        // returned.
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        return controller.get();
    }
}
