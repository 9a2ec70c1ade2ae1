/*
 * Robolectric tests of the 影视台词 tab in 自学园地: the clip list, a clip's detail screen, and the
 * comments, likes and shares it sends to Host's backend. Each test reaches a clip by tapping it on
 * the list and confirming the mobile-network dialog, then opens the started VideoDetailActivity.
 * Assertions compare the counters on screen with the clip as the server returns it through video.
 * The backend's comments and counts carry over between tests, which is why
 * aCommentLeavesTheOlderPagesToLoad deletes the comment it posts.
 */
package com.mellatec.dafan.app.garden;

import static com.mellatec.dafan.Screens.find;
import static com.mellatec.dafan.Screens.started;
import static com.mellatec.dafan.Screens.text;
import static com.mellatec.dafan.Screens.waitForText;
import static com.mellatec.dafan.app.garden.Garden.open;
import static com.mellatec.dafan.app.garden.Garden.tap;
import static com.mellatec.dafan.app.garden.Garden.tapInDialog;
import static com.mellatec.dafan.app.garden.Garden.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mellatec.dafan.Host;
import com.mellatec.dafan.R;
import com.mellatec.dafan.Screens;
import com.mellatec.dafan.app.MainActivity;
import com.mellatec.dafan.app.account.LoginActivity;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.SelfStudyAPI;
import com.mellatec.dafan.core.data.VideoCommentInfo;
import com.mellatec.dafan.core.data.VideoInfo;
import com.mellatec.dafan.core.data.VideoInfoResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 影视台词: the clips two to a row, a clip played with its comments, and commenting, liking and
 * sharing it.
 */
@RunWith(RobolectricTestRunner.class)
public class FilmClipTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.logout();
    }

    @After
    public void tearDown() {
        // Closes the screens Garden opened, so none carries into the next test.
        Garden.closeAll();
    }

    @Test
    public void aClipPlaysAndTakesACommentALikeAndAShare() throws Exception {
        Host.login("13800000002");
        MainActivity main = clips();
        // newest first, two to a row
        assertTrue(text(main), text(main).contains("上海话点菜\n30学习 赞0\n上海话数字\n"));

        // on a mobile network the app asks first
        tap(find(main, "上海话问候语"));
        tapInDialog("进入");
        VideoDetailActivity detail = open(VideoDetailActivity.class, started());
        waitForText(detail, "小红:讲得老好了！");
        // The seek bar's maximum of 60 matches the "/01:00" total, which shows the bar counts
        // seconds.
        until("the clip to play", () -> ((SeekBar) detail.findViewById(R.id.video_play_seekbar)).getMax() == 60);
        waitForText(detail, "/01:00");
        int id = ((VideoInfo) detail.getIntent().getSerializableExtra("video_info")).getId();
        assertEquals("1", count(detail, R.id.comment_count));
        assertEquals("1", count(detail, R.id.peak_count));

        // a comment through the input panel goes on top
        tap(find(detail, "评论"));
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.et_comment)).setText("侬讲得老好额");
        tap(input.findViewById(R.id.tv_send));
        // The new comment by 小明, the logged-in 13800000002, must be listed above the older one.
        waitForText(detail, "小明:侬讲得老好额\n小红:讲得老好了！");
        assertEquals("2", count(detail, R.id.comment_count));

        // a like, taken back
        tap(find(detail, "赞"));
        until("the like", () -> "2".equals(count(detail, R.id.peak_count)));
        // Liking sets isFav to 1 for this user on the server as well as raising the counter from 1
        // to 2.
        assertEquals(1, video(id).getIsFav());
        tap(find(detail, "赞"));
        until("the like taken back", () -> "1".equals(count(detail, R.id.peak_count)));

        // a share to Weibo is reported
        tap(find(detail, "分享"));
        tapInDialog("新浪微博");
        until("the share", () -> "1".equals(count(detail, R.id.share_count)));

        // After the like is taken back, the server holds 2 comments, 1 like, no fav for this user
        // and 1 share.
        VideoInfo after = video(id);
        assertEquals(2, after.getCommentcount());
        assertEquals(1, after.getLikeCount());
        assertEquals(0, after.getIsFav());
        assertEquals(1, after.getShareCount());
        // A changed clip leaves the detail screen with RESULT_OK for whoever opened it.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    @Test
    public void moreCommentsLoadFromTheFooter() throws Exception {
        MainActivity main = clips();
        tap(find(main, "上海话数字"));
        tapInDialog("进入");
        VideoDetailActivity detail = open(VideoDetailActivity.class, started());
        waitForText(detail, "点击加载更多");
        // The first page holds 10 of the clip's 12 comments, newest first.
        assertEquals(10, comments(detail).size());
        assertEquals("第12遍跟读，越来越顺了", comments(detail).get(0).getContent());

        // the next page follows the first
        tap(find(detail, "点击加载更多"));
        waitForText(detail, "没有更多数据");
        List<VideoCommentInfo> all = comments(detail);
        // The second page adds the 2 oldest comments: 10 + 2 = 12, ending at the first comment.
        assertEquals(12, all.size());
        assertEquals("第12遍跟读，越来越顺了", all.get(0).getContent());
        assertEquals("第1遍跟读，越来越顺了", all.get(11).getContent());
    }

    @Test
    public void aCommentLeavesTheOlderPagesToLoad() throws Exception {
        Host.login("13800000002");
        MainActivity main = clips();
        tap(find(main, "上海话数字"));
        tapInDialog("进入");
        VideoDetailActivity detail = open(VideoDetailActivity.class, started());
        waitForText(detail, "点击加载更多");

        tap(find(detail, "评论"));
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.et_comment)).setText("数字老难额");
        tap(input.findViewById(R.id.tv_send));
        until("the comment on top", () -> "数字老难额".equals(comments(detail).get(0).getContent()));
        tap(find(detail, "点击加载更多"));
        waitForText(detail, "没有更多数据");
        // One new comment plus 12 existing ones gives 13. The page loaded after posting neither
        // repeats nor drops the comment pushed off the first page.
        assertEquals(13, comments(detail).size());

        // the clip's comments are left as the other cases expect them
        boolean[] deleted = new boolean[1];
        // The new comment is deleted through the API so the clip keeps the 12 comments
        // moreCommentsLoadFromTheFooter counts on.
        SelfStudyAPI.deleteVideoComment(comments(detail).get(0).getId(), Screens.listener(data -> deleted[0] = true));
        Host.waitFor("the comment deleted", () -> deleted[0]);
    }

    @Test
    public void aBlankCommentIsNotSent() throws Exception {
        Host.login("13800000004");
        VideoDetailActivity detail = firstClip();
        tap(find(detail, "评论"));
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.et_comment)).setText("   ");
        tap(input.findViewById(R.id.tv_send));
        Host.pass(500);

        // A comment of only spaces leaves the input open and sends nothing, so both the screen and
        // the server still count 1.
        assertTrue(input.isShowing());
        assertEquals("1", count(detail, R.id.comment_count));
        assertEquals(1, video(clipId(detail)).getCommentcount());
    }

    @Test
    public void aLikeWhileLoggedOutAsksToLogIn() throws Exception {
        VideoDetailActivity detail = firstClip();
        tap(find(detail, "赞"));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(Host.screenText(prompt.getWindow().getDecorView()).contains("登录后才能使用本功能，是否登录？"));
        // The prompt appears before any request: the like counter stays at 1.
        assertEquals("1", count(detail, R.id.peak_count));

        tapInDialog("确定");
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
        // Choosing 确定 only opens the login screen. The server's like count is still 1.
        assertEquals(1, video(clipId(detail)).getLikeCount());
    }

    /** The home screen on 自学园地's second tab, its clips shown. */
    private static MainActivity clips() throws Exception {
        // Opens 自学园地, selects its 影视台词 tab and waits until the list shows the clip every test
        // opens.
        MainActivity main = Garden.garden();
        Garden.selectTab(main, "影视台词");
        waitForText(main, "上海话问候语");
        return main;
    }

    private static VideoDetailActivity firstClip() throws Exception {
        MainActivity main = clips();
        tap(find(main, "上海话问候语"));
        tapInDialog("进入");
        VideoDetailActivity detail = open(VideoDetailActivity.class, started());
        waitForText(detail, "小红:讲得老好了！");
        return detail;
    }

    /** The comments the list holds, top to bottom. */
    private static List<VideoCommentInfo> comments(VideoDetailActivity detail) {
        ListAdapter adapter = ((ListView) detail.findViewById(R.id.video_comment_list)).getAdapter();
        List<VideoCommentInfo> comments = new ArrayList<VideoCommentInfo>();
        // Skips any adapter item that is not a VideoCommentInfo, so the footer is not counted as a
        // comment.
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof VideoCommentInfo)
                comments.add((VideoCommentInfo) adapter.getItem(i));
        return comments;
    }

    private static int clipId(VideoDetailActivity detail) {
        return ((VideoInfo) detail.getIntent().getSerializableExtra("video_info")).getId();
    }

    private static String count(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The clip as the server now tells it to this user. */
    private static VideoInfo video(int id) throws Exception {
        // A one-element array carries the reply out of the anonymous listener, which can only
        // capture effectively final locals. Host.waitFor polls until it is set, and a failed
        // request throws AssertionError inside the callback.
        final VideoInfoResult[] reply = new VideoInfoResult[1];
        SelfStudyAPI.requestVideoDetailInfo(id, new BaseAPI.APIRequestListener<VideoInfoResult>() {
            public void onAPIRequestSuccess(VideoInfoResult result) {
                reply[0] = result;
            }

            public void onAPIRequestFail(VideoInfoResult result, String message) {
                throw new AssertionError(message);
            }
        });
        Host.waitFor("the clip", () -> reply[0] != null);
        return reply[0].getVideoInfo();
    }
}
