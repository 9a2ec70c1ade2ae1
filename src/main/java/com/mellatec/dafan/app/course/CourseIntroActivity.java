/*
 * Shows a course introduction made of three fixed texts plus title, price, struck-through market
 * price, lesson count, class size, image and lesson list taken from a server response. On create
 * it first reads a disk-cached copy under KEY_COURSE_INTRO and shows it if one exists, then
 * requests a fresh copy in either case. A successful response is shown and written back to the
 * same cache key, so the next visit starts from it. Failed requests are repeated through the
 * shared retryCount, which each request raises and success or giving up resets.
 */
package com.mellatec.dafan.app.course;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.lib.utils.ImageLoader;
import com.mellatec.dafan.R;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.CourseAPI;
import com.mellatec.dafan.core.data.CourseIntroResult;

import diskcache.DiskCache;
import phone.Dialer;

/**
 * 课程介绍
 */
public class CourseIntroActivity extends StickActionBarActivity {
    private static final String KEY_COURSE_INTRO = "course_intro";
    private static final String GOAL_TEXT = "使零基础的学员初步掌握上海话，能进行日常的交流，能用上海话流利连贯地表达自己的想法和意愿";
    private static final String FEATURE_TEXT = "从基本语音和常用词汇开始，让学员掌握上海话发音技巧\n" +
            "对照文本教程，老师进行实时的语音教学，1对1辅导和纠正学员发音\n" +
            "实战性的情景教学互动方式，模拟不同真实生活场景，提高学员实际会话能力";
    private static final String STUDENT_TEXT = "在上海经营事业的外地人士，公司白领，机关人员，销售人员，客服人员，窗口服务行业人员，在上海的外国朋友，以及工作和生活需要用上海话的人士";

    private TextView priceView;
    private TextView marketPriceView;
    private TextView lessonsView;
    private TextView studentCountView;
    private LinearLayout lessonListLayout;
    private View phoneCallView;
    private CourseIntroResult.CourseIntro courseIntro;
    private ImageView introImage;
    private TextView goalView;
    private TextView featureView;
    private TextView studentView;
    private TextView titleView3;

    /**
     * Counts requests in the current chain; reset to 0 after a cache hit, after success and when
     * retries stop.
     */
    private int retryCount = 0;

    @Override
    protected void onCreate(Bundle o) {
        super.onCreate(o);
        setTitle("课程介绍");
        setContentView(R.layout.course_intro_layout);
        introImage = (ImageView) findViewById(R.id.intro_img);
        goalView = (TextView) findViewById(R.id.goal_view);
        featureView = (TextView) findViewById(R.id.feature_view);
        studentView = (TextView) findViewById(R.id.student_view);
        titleView3 = (TextView) findViewById(R.id.course_title);
        priceView = (TextView) findViewById(R.id.course_price);
        marketPriceView = (TextView) findViewById(R.id.course_m_price);
        lessonsView = (TextView) findViewById(R.id.course_lessons);
        studentCountView = (TextView) findViewById(R.id.course_student);
        lessonListLayout = (LinearLayout) findViewById(R.id.course_list);
        phoneCallView = findViewById(R.id.phone_call);
        goalView.setText(GOAL_TEXT);
        featureView.setText(FEATURE_TEXT);
        studentView.setText(STUDENT_TEXT);
        // Whatever the cache returns, the request below follows, so a cached copy is only shown
        // until fresh data replaces it.
        DiskCache.getInstance().loadFromCacheDir(KEY_COURSE_INTRO, new DiskCache.LoadCallback<CourseIntroResult.CourseIntro>() {
            @Override
            public void onLoaded(CourseIntroResult.CourseIntro result) {
                if (result != null) {
                    courseIntro = result;
                    showCourseIntro(courseIntro);
                    retryCount = 0;
                }
                loadCourseIntro();
            }
        });
        phoneCallView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialer.call(CourseIntroActivity.this, getString(R.string.official_phone));
            }
        });
    }

    // retries up to 5 times on failure
    private void loadCourseIntro() {
        // Counting happens before each request: the first call makes 1, and the request made at
        // count 5 ends the chain if it fails, so at most five requests are sent.
        retryCount++;
        CourseAPI.requestCourseIntro(new BaseAPI.APIRequestListener() {
            public void handleResult(CourseIntroResult result) {
                // The field is set before showCourseIntro because addLessonItems reads the field,
                // not its parameter.
                courseIntro = result.getCourseIntro();
                showCourseIntro(courseIntro);
                retryCount = 0;
                // Only data from a successful response is cached, replacing any earlier copy.
                DiskCache.getInstance().saveToCacheDir(KEY_COURSE_INTRO, CourseIntroActivity.this.courseIntro);
            }

            public void handleError(CourseIntroResult result, String errorMsg) {
                // A failure at counts 1 to 4 starts another request; at 5 the count is reset and
                // nothing more is shown.
                if (retryCount < 5) {
                    loadCourseIntro();
                } else {
                    retryCount = 0;
                }
            }

            @Override
            public void onAPIRequestSuccess(Object result) {
                handleResult((CourseIntroResult) result);
            }

            @Override
            public void onAPIRequestFail(Object result, String errorMsg) {
                handleError((CourseIntroResult) result, errorMsg);
            }
        });
    }


    public static void start(Context context) {
        context.startActivity(new Intent(context, CourseIntroActivity.class));
    }

    private void showCourseIntro(CourseIntroResult.CourseIntro item) {
        titleView3.setText(item.getTitle());
        // For price 980 this builds "RMB:980元"; index is 4, so the span covers the four characters
        // "980元".
        String price = item.getPrice() + "元";
        String s = "RMB:" + price;
        SpannableString text = new SpannableString(s);
        ForegroundColorSpan orange = new ForegroundColorSpan(0xffda444f);
        int index = s.indexOf(price);
        text.setSpan(orange, index, price.length() + index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceView.setText(text);
        marketPriceView.setText(String.format("(市场价%d元)", item.getMarketPrice()));
        // setFlags replaces all paint flags, leaving just strike-through and anti-aliasing on the
        // market price.
        marketPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        lessonsView.setText(String.format("标准课时:%d个", item.getLessonCount()));
        studentCountView.setText(String.format("班级人数:%d人", item.getStudentCount()));
        // The image view's current width and height are passed as the size for loading, with a
        // default drawable as placeholder.
        ImageLoader.displayImage(introImage, item.getImg(), introImage.getWidth(), introImage.getHeight(), R.drawable.img_gallery_default);

        // Both callers set courseIntro to this same item first, so the list matches the rest of
        // the page.
        addLessonItems();
    }

    private void addLessonItems() {
        // There is one row per lesson content, with title and content separated by two spaces.
        // The rows of a cached copy shown earlier are replaced.
        lessonListLayout.removeAllViews();
        for (CourseIntroResult.LessonContent content : courseIntro.getLessonContents()) {
            TextView text = (TextView) getLayoutInflater().inflate(R.layout.course_intro_item, null, false);
            text.setText(String.format("%s  %s", content.getTitle(), content.getContent()));
            // Inflating with no parent drops the row's layout parameters, so full width and
            // content height are set here.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lessonListLayout.addView(text, param);
        }
    }
}
