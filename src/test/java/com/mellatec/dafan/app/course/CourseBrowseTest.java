/*
 * Browses the course pages while logged out, starting from the home tab: its sections and banners,
 * pull-to-refresh, the paged sign-up list, a course's detail and timetable, the introduction with
 * its kept copy, and a teacher's page. The home tab's parts are found by walking the course view
 * group, where a child holding a card title starts a section and the children after it are that
 * section's rows. Banners are found by swiping the pager and matching a poster's left edge to the
 * pager's scroll. Every test restarts the host and logs out first; one test logs in briefly to add
 * courses through the API.
 */
package com.mellatec.dafan.app.course;

import static com.mellatec.dafan.Screens.day;
import static com.mellatec.dafan.Screens.find;
import static com.mellatec.dafan.Screens.listener;
import static com.mellatec.dafan.Screens.open;
import static com.mellatec.dafan.Screens.tap;
import static com.mellatec.dafan.Screens.tapOpens;
import static com.mellatec.dafan.Screens.text;
import static com.mellatec.dafan.Screens.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.mellatec.dafan.Host;
import com.mellatec.dafan.R;
import com.mellatec.dafan.Screens;
import com.mellatec.dafan.app.MainActivity;
import com.mellatec.dafan.core.data.BaseData;
import com.mellatec.dafan.core.data.CreateCourseInfoResult;
import com.mellatec.dafan.core.data.TeacherAPI;
import com.mellatec.dafan.core.data.TeacherInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The course pages as anyone sees them, from the home tab: sections, full lists, a course's
 * detail and timetable, the course introduction and a teacher's page.
 */
@RunWith(RobolectricTestRunner.class)
public class CourseBrowseTest {

    /**
     * Each test starts from a restarted host with nobody logged in.
     */
    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.logout();
    }

    @Test
    public void homePageShowsTheSectionsAndOpensWhatIsTapped() throws Exception {
        MainActivity main = home();
        String screen = text(main);
        assertTrue(screen, screen.contains("可试听的课程") && screen.contains("其他老师课程") && screen.contains("报名中"));
        assertFalse("logged out, nothing is signed up", screen.contains("我报名的课程"));

        // a row opens its course, a banner the course it shows (the second banner: course 2)
        Intent row = tapOpens(rows(main, "可报名的课程").get(0));
        assertEquals(CourseDetailActivity.class.getName(), row.getComponent().getClassName());
        assertEquals("上海话入门", row.getStringExtra("course_title"));
        Intent banner = tapOpens(banner(main, 1));
        // The second banner must carry the same course id as that row.
        assertEquals(row.getIntExtra("course_id", 0), banner.getIntExtra("course_id", -1));

        // pulling the page down reloads it
        View pull = main.findViewById(R.id.pulltorefreshscroll_view);
        // A down, a 390-pixel move and an up on the scroll view make a pull-down gesture, which
        // puts the page into its refreshing state.
        long t = SystemClock.uptimeMillis();
        pull.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pull.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 400, 0));
        pull.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, 400, 0));
        assertTrue(text(main).contains("正在刷新…"));
        // The refresh is async; the page must leave the refreshing state and still show its
        // sections.
        Host.waitFor("refresh done", () -> !text(main).contains("正在刷新…"));
        assertTrue(text(main).contains("可报名的课程"));
    }

    @Test
    public void signUpListLoadsTheNextPageFromTheFooter() throws Exception {
        // the teacher schedules eleven more courses, so the twelve open for sign-up take two pages
        Host.login("13800000001");
        // Fetches the teacher's textbooks so that the first textbook id can be used for the new
        // courses.
        final CreateCourseInfoResult[] books = new CreateCourseInfoResult[1];
        TeacherAPI.createCourse(listener(r -> books[0] = r));
        Host.waitFor("textbooks", () -> books[0] != null);
        final List<BaseData> added = new ArrayList<BaseData>();
        // Each new course has three lessons a week apart, starting one day later than the course
        // before, so the eleven courses do not overlap.
        for (int i = 0; i < 11; i++)
            TeacherAPI.addCourse(listener(added::add), books[0].getInfos().get(0).getTextBookId(), "0800",
                    day(2 + i), day(9 + i), day(16 + i));
        Host.waitFor("courses added", () -> added.size() == 11);
        // Logs out again so the list is seen as any visitor sees it.
        Host.logout();

        MainActivity main = home();
        MoreSignCourseActivity list = open(MoreSignCourseActivity.class, tapOpens(more(main, "可报名的课程")));
        ListView listView = (ListView) list.findViewById(R.id.more_course_listview);
        // The first page holds 10 courses; with the one already open plus eleven added, the second
        // page brings the total to 12.
        Host.waitFor("first page", () -> courses(listView) == 10);
        // The footer is the adapter's last view, and its text tells whether more pages exist.
        View footer = footer(listView);
        assertEquals("点击加载更多", find(footer, "加载").getText().toString());

        tap(footer);
        Host.waitFor("second page", () -> courses(listView) == 12);
        assertEquals("没有更多数据", find(footer, "数据").getText().toString());
    }

    @Test
    public void detailShowsPriceTimetableAndWhetherSignUpIsOpen() throws Exception {
        MainActivity main = home();
        // course 1 has its first lesson today: sign-up has closed
        CourseDetailActivity today = open(CourseDetailActivity.class, tapOpens(rows(main, "可试听的课程").get(0)));
        // A course whose first lesson is today shows sign-up as closed.
        waitForText(today, "报名已结束");

        CourseDetailActivity open = open(CourseDetailActivity.class, tapOpens(banner(main, 1)));
        waitForText(open, "立即报名");
        assertTrue(text(open).contains("￥498/3课时，授课时间段为19:00-20:00"));
        // the timetable marks each lesson day with its chapter
        assertTrue(text(open), text(open).contains("问候与介绍") && text(open).contains("问路与交通"));

        // The phone button starts an ACTION_CALL intent with a tel: number.
        Intent call = tapOpens(open, "电话咨询");
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4000000000", call.getDataString());
    }

    @Test
    public void introductionShowsTheStandardCourseAndKeepsACopy() throws Exception {
        MainActivity main = home();
        CourseDetailActivity detail = open(CourseDetailActivity.class, tapOpens(banner(main, 1)));
        CourseIntroActivity intro = open(CourseIntroActivity.class, tapOpens(detail, "详情"));
        waitForText(intro, "RMB:498元");
        String screen = text(intro);
        assertTrue(screen, screen.contains("上海话入门") && screen.contains("标准课时:3个") && screen.contains("(市场价498元)"));
        assertTrue(screen, screen.contains("问候与介绍  侬好、自我介绍"));

        // the next time it opens, the copy kept from this visit shows before any reply comes
        CourseIntroActivity again = Robolectric.buildActivity(CourseIntroActivity.class).create().get();
        // create() alone sends no reply to the screen yet, so this text can only come from the
        // copy kept by the earlier visit.
        assertTrue(text(again).contains("RMB:498元"));
        // Splitting on the chapter title and subtracting one counts its occurrences: one
        // occurrence gives two parts, so a duplicate would show as 2.
        assertEquals(1, text(again).split("问候与介绍").length - 1);
    }

    @Test
    public void teacherPageListsTheTeachersCourses() throws Exception {
        MainActivity main = home();
        // The teacher cover inside a row opens that row's teacher with a TeacherInfo extra.
        Intent intent = tapOpens(rows(main, "可报名的课程").get(0).findViewById(R.id.teacher_cover));
        TeacherInfoActivity teacher = open(TeacherInfoActivity.class, intent);
        waitForText(teacher, "土生土长的上海人");
        assertTrue(text(teacher).contains("张老师"));
        waitForText(teacher, "￥498/3课时");

        Intent detail = tapOpens(teacher, "详情");
        assertEquals(CourseDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("上海话入门", detail.getStringExtra("course_title"));

        // opened by id alone, the page loads the same teacher
        Screens.drain();
        // startById takes only the id read from the earlier intent's TeacherInfo; the page must
        // load the same teacher by itself.
        TeacherInfoActivity.startById(main, ((TeacherInfo) intent.getSerializableExtra("teacher_info")).getId());
        TeacherInfoActivity byId = open(TeacherInfoActivity.class, Screens.started());
        waitForText(byId, "土生土长的上海人");
    }

    @Test
    public void enteringAClassFromTheTeacherPageAsksToLogIn() throws Exception {
        MainActivity main = home();
        TeacherInfoActivity teacher = open(TeacherInfoActivity.class,
                tapOpens(rows(main, "可试听的课程").get(0).findViewById(R.id.teacher_cover)));
        waitForText(teacher, "进入课堂");
        // Cleared so the dialog check is not confused with earlier starts; logged out, entering a
        // class shows a login prompt.
        Screens.drain();
        tap(teacher, "进入课堂");
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertTrue(find(prompt.getWindow().getDecorView(), "登录后才能使用本功能") != null);
    }

    // ---- the home tab and its parts ----

    private static MainActivity home() throws Exception {
        // Returns the home screen only once its sections have loaded.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForText(main, "可报名的课程");
        return main;
    }

    /** The course rows under a section title of the home tab. */
    private static List<View> rows(MainActivity main, String section) {
        ViewGroup group = (ViewGroup) main.findViewById(R.id.course_viewgroup);
        List<View> rows = new ArrayList<View>();
        boolean in = false;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // A child with a card title starts a section and sets whether the rows after it belong
            // to the wanted one; other children are rows of the current section.
            if (child.findViewById(R.id.card_title) != null)
                in = find(child, section) != null;
            else if (in)
                rows.add(child);
        }
        // An empty result fails here, so callers can index get(0).
        assertFalse("no rows under " + section, rows.isEmpty());
        return rows;
    }

    private static View more(MainActivity main, String section) {
        ViewGroup group = (ViewGroup) main.findViewById(R.id.course_viewgroup);
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Returns the more link of the first section whose title matches, and fails if none
            // does.
            if (child.findViewById(R.id.card_title) != null && find(child, section) != null)
                return child.findViewById(R.id.card_title_more);
        }
        throw new AssertionError("no section " + section);
    }

    /** Swipes the banner gallery to a poster and gives back the poster shown. */
    private static View banner(MainActivity main, int position) {
        // The pager is the gallery's first child.
        ViewPager pager = (ViewPager) ((ViewGroup) main.findViewById(R.id.poster_gallery)).getChildAt(0);
        pager.setCurrentItem(position, false);
        // Lets time pass so the pager is laid out at the new position.
        Host.pass(50);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View poster = pager.getChildAt(i);
            // The shown poster is the child whose left edge equals the pager's scroll offset.
            if (poster.getLeft() == pager.getScrollX())
                return poster;
        }
        throw new AssertionError("poster " + position + " not shown");
    }

    private static int courses(ListView listView) {
        // The wrapped adapter's count leaves out header and footer views, so it counts only
        // courses.
        return ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter().getCount();
    }

    private static View footer(ListView listView) {
        // The footer is the last item of the header-wrapping adapter.
        return listView.getAdapter().getView(listView.getAdapter().getCount() - 1, null, listView);
    }
}
