/*
 * Runs a logged-in user's course tasks against the app's screens under Robolectric, starting each
 * from a fresh home tab, with the tasks being paying to sign up, quick sign-up, my courses, a
 * teacher adding and moving lessons, applying to teach, income, the invite code and VIP. Every
 * test first restarts the host and logs out, then logs in with a phone number whose account fits
 * the task. It then drives screens through the shared Screens helpers and checks toasts, screen
 * text and backend replies. Screens are chained by capturing each intent a tap starts and opening
 * it, and results go back with returnResult. Payments share one backend order counter and a static
 * Alipay answer that tearDown resets.
 */
package com.mellatec.dafan.app.course;

import static com.mellatec.dafan.Screens.day;
import static com.mellatec.dafan.Screens.find;
import static com.mellatec.dafan.Screens.listener;
import static com.mellatec.dafan.Screens.open;
import static com.mellatec.dafan.Screens.passUntil;
import static com.mellatec.dafan.Screens.returnResult;
import static com.mellatec.dafan.Screens.tap;
import static com.mellatec.dafan.Screens.tapOpens;
import static com.mellatec.dafan.Screens.text;
import static com.mellatec.dafan.Screens.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import account.AccountManager;
import app.share.ShareHelper;

import com.alipay.android.app.sdk.AliPay;
import com.mellatec.dafan.Host;
import com.mellatec.dafan.R;
import com.mellatec.dafan.Screens;
import com.mellatec.dafan.app.MainActivity;
import com.mellatec.dafan.app.account.AddCourseActivity;
import com.mellatec.dafan.app.account.CityChooseActivity;
import com.mellatec.dafan.app.account.CoursePreviewActivity;
import com.mellatec.dafan.app.account.IncomeIntroActivity;
import com.mellatec.dafan.app.account.MyCouponCodeActivity;
import com.mellatec.dafan.app.account.MyCourseActivity;
import com.mellatec.dafan.app.account.MyInComeActivity;
import com.mellatec.dafan.app.account.ApplyVIPActivity;
import com.mellatec.dafan.app.course.classroom.ClassRoomActivity;
import com.mellatec.dafan.app.course.classroom.CourseApplyActivity;
import com.mellatec.dafan.app.extra.AdvanceActivity;
import com.mellatec.dafan.core.api.AliPayAPI;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.CourseAPI;
import com.mellatec.dafan.core.data.AliPayResultResult;
import com.mellatec.dafan.core.data.BaseData;
import com.mellatec.dafan.core.data.CourseDetailResult;
import com.mellatec.dafan.core.data.MainCourseInfo;
import com.mellatec.dafan.core.data.TeacherAPI;
import com.mellatec.dafan.core.data.TimetableItem;
import com.mellatec.dafan.view.CalendarView;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.shared.CityManager;
import kankan.wheel.widget.WheelView;
import ui.dialog.BirthdayDialog;
import ui.dialog.TimePickDialog;

/**
 * The course jobs of a logged-in user: signing up and paying, quick sign-up, my courses, the
 * teacher's tools, applying to teach, income, the invite code and VIP. Each starts at the home
 * tab or at the personal centre it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class CourseAccountTest {

    /**
     * One view id per weekday column of a calendar row; tapDay indexes it with the cell number
     * modulo 7.
     */
    private static final int[] CELLS = { R.id.cell_1, R.id.cell_2, R.id.cell_3, R.id.cell_4, R.id.cell_5, R.id.cell_6, R.id.cell_7 };

    /**
     * Starting the host and then logging out leaves each test logged out, so each must log in with
     * the account it needs.
     */
    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.logout();
    }

    /**
     * The Alipay answer is static, so a test that switched it to paid would otherwise make later
     * tests' payments look paid.
     */
    @After
    public void tearDown() {
        AliPay.setAnswerPaidForTest(false);
    }

    @Test
    public void applyingForACourseTakesPaymentThroughAlipay() throws Exception {
        Host.login("13800000002");
        // The 19:00-20:00 row on the home tab opens the detail of the course this user signs up
        // for.
        CourseDetailActivity detail = open(CourseDetailActivity.class, tapOpens(home(), "19:00-20:00"));
        waitForText(detail, "立即报名");
        Intent request = tapOpens(detail, "立即报名");
        CourseApplyActivity apply = open(CourseApplyActivity.class, request);
        waitForText(apply, "支付478元");
        assertTrue(text(apply).contains("授课人:张老师"));
        String first = day(3);
        // day(3) gives a yyyy-MM-dd string, so substring(5,7) is the month and substring(8) the
        // day; the first lesson is three days from today at 19:00.
        assertTrue(text(apply), text(apply).contains("预计开课时间:" + first.substring(5, 7) + "月" + first.substring(8) + "日 19:00"));

        // the invite price needs an invite code
        tap(apply, "支付478元");
        // Tapping the cheaper invite price with an empty invite field is refused by a toast, and
        // no order is made.
        assertEquals("请输入邀请码", ShadowToast.getTextOfLatestToast());

        // Alipay answers unpaid: the order stays unpaid and the screen stays
        String order = pay(apply, "支付498元");
        // Lets time pass so the unpaid Alipay answer is handled before the order's state is read
        // back from the backend.
        Host.pass(3000);
        assertFalse(payResult(order).getIsSuccess());
        assertFalse(apply.isFinishing());
        assertFalse(ShadowToast.showedToast("报名成功"));

        // paid, once Alipay tells the backend: signed up, the user's cost refreshed
        AliPay.setAnswerPaidForTest(true);
        // Alipay answering paid is not enough on its own: the backend only reports the order paid
        // once markPaid is called on the order that pay returned.
        Host.backend.markPaid(pay(apply, "支付498元"));
        passUntil("signed up", apply::isFinishing);
        assertTrue(ShadowToast.showedToast("报名成功"));
        // The user's cost after refreshing equals the 498 just paid.
        assertEquals(498, AccountManager.getInstance().getUserInfo().getCost());
        // Hands the apply screen's result back to the detail screen for the request that started
        // it, which makes the detail screen finish as well.
        returnResult(apply, request, detail);
        assertTrue(detail.isFinishing());
    }

    @Test
    public void quickSignUpShowsTheStandardCourseAndTheServersAnswer() throws Exception {
        Host.login("13800000004");
        QuickApplyActivity quick = open(QuickApplyActivity.class, tapOpens(home(), "快速报名"));
        waitForText(quick, "欢迎报名<上海话入门>");
        assertTrue(text(quick).contains("本课程包含3个课时"));

        ((EditText) quick.findViewById(R.id.phone_input)).setText("13800000004");
        ((EditText) quick.findViewById(R.id.invite_input)).setText("NOCODE");
        tap(quick, "支付478");
        // The refusal comes from the server's reply, so the test waits for the toast instead of
        // reading it at once.
        Host.waitFor("refusal", () -> "邀请码无效".equals(ShadowToast.getTextOfLatestToast()));

        // Paying without a code makes a new order, and pay waits for it; the order then reads as
        // unpaid because Alipay still answers unpaid.
        String order = pay(quick, "我没有邀请码，支付498");
        Host.pass(3000);
        assertFalse(payResult(order).getIsSuccess());
        assertFalse(quick.isFinishing());
    }

    @Test
    public void myCoursesListsTheSignedUpCourse() throws Exception {
        Host.login("13800000003");
        MainActivity main = home();
        assertTrue(text(main).contains("我报名的课程"));
        MyCourseActivity mine = myCourses(main);
        waitForText(mine, "上海话入门");
        // This account's signed-up course shows its sign-up count and the offer to apply as a
        // teacher.
        assertTrue(text(mine).contains("1人报名") && text(mine).contains("申请老师"));

        Intent detail = tapRow(mine, 0);
        assertEquals(CourseDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The row opens the course detail with the editable flag set.
        assertTrue(detail.getBooleanExtra("editable", false));

        // the lesson is on: entering asks first on a mobile network
        mine = myCourses(main);
        waitForText(mine, "进入课堂");
        // Clears the started intents so that Screens.started() below returns the one this tap
        // starts.
        Screens.drain();
        tap(mine, "进入课堂");
        Dialog ask = ShadowDialog.getLatestDialog();
        // The confirm dialog only shows when the network is not Wi-Fi; otherwise the tap starts
        // the classroom directly, so both paths end with the classroom intent.
        if (ask != null && ask.isShowing() && find(ask.getWindow().getDecorView(), "非Wi-Fi") != null)
            tap(find(ask.getWindow().getDecorView(), "进入"));
        Intent room = Screens.started();
        assertEquals(ClassRoomActivity.class.getName(), room.getComponent().getClassName());

        // without courses, the screen offers the list open for sign-up
        Host.login("13800000004");
        // The same home screen is reused after switching to an account with no courses, and the
        // empty state is awaited instead of list rows.
        MyCourseActivity none = myCourses(main);
        waitForText(none, "您还没有课程");
        assertEquals(MoreSignCourseActivity.class.getName(), tapOpens(none, "去选课").getComponent().getClassName());
    }

    @Test
    public void teacherSchedulesANewCourse() throws Exception {
        Host.login("13800000001");
        MyCourseActivity mine = myCourses(home());
        waitForText(mine, "19:00-20:00");
        Intent request = tapOpens(mine, "添加课程");
        AddCourseActivity add = open(AddCourseActivity.class, request);
        waitForText(add, "上海话入门 498/3课时");
        assertTrue(text(add).contains("课时安排(共指定3课时)"));
        // the textbooks drop down under the course button
        tap(add.findViewById(R.id.select_course));
        // The textbook list is a PopupWindow, which Robolectric records on the application shadow
        // rather than on the activity.
        PopupWindow books = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(books.isShowing());
        tap(find(books.getContentView(), "上海话入门 498/3课时"));
        assertFalse(books.isShowing());
        CalendarView calendar = (CalendarView) add.findViewById(R.id.course_calendar);

        // two days are too few for three lessons
        tapDay(calendar, 2);
        tapDay(calendar, 4);
        tap(add, "预览");
        assertEquals("课时不足，请选满3个课时", ShadowToast.getTextOfLatestToast());
        tapDay(calendar, 6);

        // the start time comes from the time picker; the lesson ends an hour later
        tap(add.findViewById(R.id.select_start_time));
        // Tapping the start-time field opens a TimePickDialog whose hour and minute wheels are set
        // directly.
        TimePickDialog time = (TimePickDialog) ShadowDialog.getLatestDialog();
        ((WheelView) time.findViewById(R.id.hour)).setCurrentItem(9);
        ((WheelView) time.findViewById(R.id.minute)).setCurrentItem(1);
        // button_left confirms the wheels; the screen then shows the start time and an end time
        // one hour later.
        tap(time.findViewById(R.id.button_left));
        assertTrue(text(add).contains("09:30") && text(add).contains("10:30"));

        Intent previewRequest = tapOpens(add, "预览");
        CoursePreviewActivity preview = open(CoursePreviewActivity.class, previewRequest);
        assertTrue(text(preview), text(preview).contains("￥498/3课时，授课时间段为09:30-10:30"));
        tap(preview, "保存");
        Host.waitFor("course added", preview::isFinishing);
        assertEquals("添加课程成功", ShadowToast.getTextOfLatestToast());
        // Results travel back one screen at a time: preview to add, then add to my courses, which
        // then shows the new lesson time.
        returnResult(preview, previewRequest, add);
        assertTrue(add.isFinishing());
        returnResult(add, request, mine);
        waitForText(mine, "09:30-10:30");
    }

    @Test
    public void teacherMovesALessonOfTheirCourse() throws Exception {
        Host.login("13800000001");
        MyCourseActivity mine = myCourses(home());
        waitForText(mine, "19:00-20:00");
        ListView list = (ListView) mine.findViewById(R.id.my_course_listview);
        // The teacher has more than one course, so the row is found by its lesson time and not by
        // its position.
        int row = 0;
        while (!"19:00-20:00".equals(((MainCourseInfo) list.getAdapter().getItem(row)).getLessonTimeDes()))
            row++;
        CourseDetailActivity detail = open(CourseDetailActivity.class, tapRow(mine, row));
        waitForText(detail, "编辑课时");
        tap(detail, "编辑课时");
        CalendarView calendar = (CalendarView) detail.findViewById(R.id.calendar_view);

        // the last lesson (in 17 days) moves a day later; saving with a day missing is refused
        tapDay(calendar, 17);
        // Tapping the day 17 days out clears that lesson, leaving two of three, so saving is
        // refused until day 18 is chosen.
        tap(detail, "保存");
        assertEquals("请选满3个课时", ShadowToast.getTextOfLatestToast());
        tapDay(calendar, 18);
        tap(detail, "保存");
        Host.waitFor("saved", detail::isFinishing);
        assertEquals("编辑课时成功", ShadowToast.getTextOfLatestToast());

        // A one-element array holds the async reply, since the lambda cannot assign a local
        // variable.
        final CourseDetailResult[] reply = new CourseDetailResult[1];
        // The course id is read back from the detail screen's own intent, defaulting to 0 if the
        // extra is missing.
        CourseAPI.requestCourseDetail(detail.getIntent().getIntExtra("course_id", 0), listener(r -> reply[0] = r));
        Host.waitFor("detail", () -> reply[0] != null);
        List<TimetableItem> hours = reply[0].getCourseDetailInfo().getTimetableItems();
        // getDate is in seconds, so it is multiplied by 1000 for the formatter; the third
        // timetable item is the moved lesson and must fall on day(18).
        assertEquals(day(18), new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(hours.get(2).getDate() * 1000));
    }

    @Test
    public void applyingToTeachSendsTheFormAndTheIdCardPhoto() throws Exception {
        Host.login("13800000002");
        // Waits until CityManager has loaded its province list before the application screens
        // open.
        Host.waitFor("city list", () -> CityManager.getInstance().getProvinceList() != null);
        ApplyCertActivity cert = open(ApplyCertActivity.class, tapOpens(myCourses(home()), "申请老师"));
        Intent infoRequest = tapOpens(cert, "同意并申请");
        ApplyInfoActivity info = open(ApplyInfoActivity.class, infoRequest);
        View next = info.getActionTextView();
        // The next action stays disabled until every field, both places included, is filled.
        assertFalse(next.isEnabled());

        ((EditText) info.findViewById(R.id.apply_input_name)).setText("王小明");
        ((EditText) info.findViewById(R.id.apply_input_live_time)).setText("10");
        ((EditText) info.findViewById(R.id.apply_input_job)).setText("会计");
        // pickCity answers the city picker with province and city codes; the screen then shows
        // their names, as asserted below.
        pickCity(info, R.id.apply_input_address, 11, 0);
        assertFalse("the birthplace is still missing", next.isEnabled());
        pickCity(info, R.id.apply_input_born, 22, 2201);
        assertTrue(text(info).contains("上海") && text(info).contains("浙江.杭州"));
        assertTrue(next.isEnabled());

        Intent photoRequest = tapOpens(next);
        ApplyPhotoActivity photo = open(ApplyPhotoActivity.class, photoRequest);
        ((EditText) photo.findViewById(R.id.apply_input_phone)).setText("13800000002");
        assertFalse("no photo yet", photo.getActionTextView().isEnabled());
        pickPhoto(photo);
        // The action only enables once a cropped photo is in place.
        assertTrue(photo.getActionTextView().isEnabled());

        tap(photo.getActionTextView());
        Host.waitFor("submitted", photo::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("您的申请已提交"));
        returnResult(photo, photoRequest, info);
        returnResult(info, infoRequest, cert);
        assertTrue(cert.isFinishing());

        // the backend holds the application
        final String[] again = new String[1];
        // Sending the same application again straight to the API shows that the backend kept the
        // first one: it refuses with a pending-review message that onAPIRequestFail stores.
        TeacherAPI.applyTeacherCert("王小明", "13800000002", 11, 0, 10, 22, 2201, "会计", "x", "", "",
                new BaseAPI.APIRequestListener<BaseData>() {
                    public void onAPIRequestSuccess(BaseData data) {
                        again[0] = "accepted";
                    }

                    public void onAPIRequestFail(BaseData data, String error) {
                        again[0] = data.getMessage();
                    }
                });
        Host.waitFor("second application", () -> again[0] != null);
        assertEquals("您的申请正在审核中，请耐心等待", again[0]);
    }

    @Test
    public void theIdCardPhotoOutlivesARotationAndOnePickedAfterARefusalIsUploaded() throws Exception {
        Host.login("13800000004");
        // a new application, left without a name, which the server refuses
        open(ApplyCertActivity.class, new Intent(RuntimeEnvironment.getApplication(), ApplyCertActivity.class));
        // The photo screen is built on its own and not through the info screen, so the application
        // carries no name and the server refuses it.
        ActivityController<ApplyPhotoActivity> screen = Robolectric.buildActivity(ApplyPhotoActivity.class).setup();
        ((EditText) screen.get().findViewById(R.id.apply_input_phone)).setText("13800000004");
        pickPhoto(screen.get());

        // recreate() rebuilds the activity as a rotation would; the photo picked before must
        // survive it.
        ApplyPhotoActivity photo = screen.recreate().get();
        assertTrue("the picked photo is still there", photo.getActionTextView().isEnabled());
        tap(photo.getActionTextView());
        Host.waitFor("refusal", () -> "请填写姓名并上传身份证照片".equals(ShadowToast.getTextOfLatestToast()));

        // The upload count taken before a second pick lets the test prove that exactly one new
        // upload happens.
        int uploads = Host.uploads();
        pickPhoto(photo);
        // Clears the earlier identical refusal toast so the wait below only passes on a new one.
        ShadowToast.reset();
        tap(photo.getActionTextView());
        Host.waitFor("refusal", () -> "请填写姓名并上传身份证照片".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("the new photo goes up", uploads + 1, Host.uploads());
    }

    @Test
    public void incomeShowsTheTeachersEarningsInADateRange() throws Exception {
        Host.login("13800000001");
        MyInComeActivity income = open(MyInComeActivity.class, tapOpens(advance(home()).findViewById(R.id.my_income_panel)));
        waitForText(income, "小红报名《上海话入门》");
        assertTrue(text(income).contains("498.00元") && text(income).contains("总计:"));
        assertEquals(IncomeIntroActivity.class.getName(), tapOpens(income, "说明").getComponent().getClassName());

        // the end date can't go before the start: a year far back stops at the start date
        String start = ((android.widget.TextView) income.findViewById(R.id.start_time)).getText().toString();
        // Opens the end-date picker; setting the year wheel to item 90 picks a year before the
        // start date, and the confirmed end date is clamped to the start date.
        tap(income.findViewById(R.id.end_time));
        BirthdayDialog picker = (BirthdayDialog) ShadowDialog.getLatestDialog();
        ((WheelView) picker.findViewById(R.id.year)).setCurrentItem(90);
        tap(picker.findViewById(R.id.button_left));
        assertEquals(start, ((android.widget.TextView) income.findViewById(R.id.end_time)).getText().toString());

        tap(income, "查询");
        // A query over a one-day range with no earnings gives a zero total and a toast.
        Host.waitFor("empty range", () -> text(income).contains("总计:0.00元"));
        assertEquals("暂无收入", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inviteCodeIsShownAndShared() throws Exception {
        Host.login("13800000003");
        MyCouponCodeActivity coupon = open(MyCouponCodeActivity.class, tapOpens(advance(home()).findViewById(R.id.code_panel)));
        String code = AccountManager.getInstance().getUserInfo().getInviteCode();
        // The logged-in account must carry an invite code for the screen to show.
        assertFalse(code.isEmpty());
        assertTrue(text(coupon).contains(code));
        waitForText(coupon, "立即减免20元");
        assertTrue(text(coupon).contains("10元的推荐奖励"));

        final List<SHARE_MEDIA> shared = new ArrayList<SHARE_MEDIA>();
        // Records each platform whose share completes with status 200, so the wait below sees only
        // successful posts.
        ShareHelper.getInstance(coupon).getSocialService().registerListener(new SocializeListeners.SnsPostListener() {
            public void onStart() {
            }

            public void onComplete(SHARE_MEDIA platform, int status, SocializeEntity entity) {
                if (status == 200)
                    shared.add(platform);
            }
        });
        tap(coupon.findViewById(R.id.coupon_share));
        // The share dialog's Weixin panel posts to WEIXIN_CIRCLE.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.share_weixin_panel));
        Host.waitFor("shared", () -> shared.contains(SHARE_MEDIA.WEIXIN_CIRCLE));
    }

    @Test
    public void buyingVipTakesPaymentThroughAlipay() throws Exception {
        Host.login("13800000004");
        ApplyVIPActivity vip = open(ApplyVIPActivity.class, tapOpens(advance(home()).findViewById(R.id.apply_vip_panel)));
        waitForText(vip, "您当前剩余的会员天数:0");

        // The one-month payment is left unpaid, so the VIP level stays 0.
        String order = pay(vip, "1个月");
        Host.pass(3000);
        assertFalse(payResult(order).getIsSuccess());
        assertEquals(0, AccountManager.getInstance().getUserInfo().getVIPLevel());

        AliPay.setAnswerPaidForTest(true);
        // The three-month payment is marked paid on the backend.
        Host.backend.markPaid(pay(vip, "3个月"));
        passUntil("VIP", vip::isFinishing);
        assertTrue(ShadowToast.showedToast("开通会员成功"));
        assertEquals(1, AccountManager.getInstance().getUserInfo().getVIPLevel());
        // Remaining time is in seconds; 86400 seconds make a day, so three months must leave at
        // least 89 days (90 days is 7,776,000 s, giving 90).
        assertTrue(AccountManager.getInstance().getUserInfo().getVIPRemainTime() / 86400 >= 89);
    }

    // ---- screens on the way ----

    private static MainActivity home() throws Exception {
        // Sections load asynchronously, so the home screen is only returned once a section title
        // has appeared.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForText(main, "可报名的课程");
        return main;
    }

    /** The personal centre, behind the course tab's back button. */
    private static AdvanceActivity advance(MainActivity main) {
        View tab = main.findViewById(R.id.poster_gallery);
        // Climbs up from the banner gallery until reaching the ancestor that holds the tab's back
        // button.
        while (tab.findViewById(R.id.actionbar_back) == null)
            tab = (View) tab.getParent();
        return open(AdvanceActivity.class, tapOpens(tab.findViewById(R.id.actionbar_back)));
    }

    private static MyCourseActivity myCourses(MainActivity main) throws Exception {
        // Waits until the list has rows or the empty-state text shows, since either is a finished
        // load.
        MyCourseActivity mine = open(MyCourseActivity.class, tapOpens(advance(main).findViewById(R.id.my_course_panel)));
        ListView list = (ListView) mine.findViewById(R.id.my_course_listview);
        Host.waitFor("my courses", () -> list.getAdapter().getCount() > 0 || text(mine).contains("您还没有课程"));
        return mine;
    }

    private static Intent tapRow(MyCourseActivity mine, int row) {
        ListView list = (ListView) mine.findViewById(R.id.my_course_listview);
        // Clears the started intents so that the returned intent is the one this click starts.
        Screens.drain();
        // The row view is built from the adapter and clicked with its position used as the id too.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return Screens.started();
    }

    /** Taps the calendar cell of the day so many days from today (the calendar starts this week). */
    private static void tapDay(CalendarView calendar, int fromToday) {
        // The calendar's first row starts on Sunday of this week, so today is at DAY_OF_WEEK - 1;
        // on a Wednesday (4), 6 days ahead gives cell 3 + 6 = 9.
        int cell = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1 + fromToday;
        ListView list = (ListView) calendar.findViewById(R.id.calendar_list_view);
        // Row index is cell / 7 past the list's headers; cell 9 gives row 1.
        View row = list.getAdapter().getView(list.getHeaderViewsCount() + cell / 7, null, list);
        // The column is cell % 7; cell 9 taps CELLS[2].
        row.findViewById(CELLS[cell % 7]).performClick();
    }

    /** Taps a place field and answers for the city picker it opens. */
    private static void pickCity(ApplyInfoActivity info, int field, int province, int city) {
        Intent request = tapOpens(info.findViewById(field));
        assertEquals(CityChooseActivity.class.getName(), request.getComponent().getClassName());
        // Answers the picker as if the user chose, passing the codes in the _province and _city
        // extras.
        shadowOf(info).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("_province", province).putExtra("_city", city));
    }

    /** Picks the ID card from the gallery; the crop screen leaves its picture where it is asked to. */
    private static void pickPhoto(ApplyPhotoActivity photo) throws Exception {
        // Lets time pass so the photo frame has a width; the assertion guards against tapping a
        // frame that has no size yet.
        Host.pass(50);
        assertTrue("the photo frame is laid out", photo.findViewById(R.id.apply_avatar).getWidth() > 0);
        tap(photo.findViewById(R.id.apply_avatar));
        // Tapping the frame opens a chooser dialog, and its gallery option starts the pick intent.
        Intent gallery = tapOpens(ShadowDialog.getLatestDialog().findViewById(R.id.pick_from_gallery));
        // Cleared so that started() after the gallery result returns the crop intent.
        Screens.drain();
        shadowOf(photo).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        Intent crop = Screens.started();
        // The crop intent's output extra names the file the screen reads; the test writes a 60x40
        // JPEG there in place of a cropped picture.
        File output = new File(crop.getStringExtra("output"));
        FileOutputStream out = new FileOutputStream(output);
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // Finishes the crop with an empty result; the screen then picks up the file written above.
        shadowOf(photo).receiveResult(crop, Activity.RESULT_OK, new Intent());
        Host.pump();
    }

    /** Taps a pay button and gives back the order it made. */
    private static String pay(Activity screen, String button) throws Exception {
        // Remembering the last order id first means a new, different id shows this tap made an
        // order, even when the same button is tapped twice.
        String before = Host.backend.lastOrderId();
        tap(screen, button);
        Host.waitFor("order", () -> Host.backend.lastOrderId() != null && !Host.backend.lastOrderId().equals(before));
        return Host.backend.lastOrderId();
    }

    private static AliPayResultResult.AliPayResult payResult(String order) throws Exception {
        final AliPayResultResult[] reply = new AliPayResultResult[1];
        // Asks the backend for the order's Alipay state and waits for the async reply.
        AliPayAPI.getPayResult(order, listener(r -> reply[0] = r));
        Host.waitFor("pay result", () -> reply[0] != null);
        return reply[0].getAliPayResult();
    }
}
