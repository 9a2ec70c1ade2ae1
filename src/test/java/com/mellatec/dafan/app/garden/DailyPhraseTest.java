package com.mellatec.dafan.app.garden;

import static com.mellatec.dafan.Screens.find;
import static com.mellatec.dafan.Screens.started;
import static com.mellatec.dafan.Screens.text;
import static com.mellatec.dafan.Screens.waitForText;
import static com.mellatec.dafan.app.garden.Garden.heard;
import static com.mellatec.dafan.app.garden.Garden.open;
import static com.mellatec.dafan.app.garden.Garden.tap;
import static com.mellatec.dafan.app.garden.Garden.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.mellatec.common.StoragePaths;
import com.mellatec.dafan.Host;
import com.mellatec.dafan.R;
import com.mellatec.dafan.app.MainActivity;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.SelfStudyAPI;
import com.mellatec.dafan.core.data.ChapterInfo;
import com.mellatec.dafan.core.data.ChapterResult;
import com.mellatec.dafan.core.data.Sentence;
import com.mellatec.dafan.core.module.playserver.PlayService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import download.CourseDownloadManager;

/**
 * 日常用语: a chapter's sections read along through the play service, practised with the
 * microphone, and its audio downloaded so that it plays from the phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Garden.Microphone.class, Garden.Downloads.class, Garden.SharedStorageRequest.class })
public class DailyPhraseTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.logout();
        Garden.speaker();
        // unbinding does not call onServiceDisconnected on Android, only a crash of the service does
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    @After
    public void tearDown() {
        Garden.closeAll();
    }

    @Test
    public void readModePlaysTheSentencesOneAfterAnother() throws Exception {
        MainActivity main = Garden.garden();
        waitForText(main, "日常生活");
        tap(find(main, "日常生活"));
        waitForText(main, "第2节  在菜场");
        tap(find(main, "第2节  在菜场"));
        CoursePlayActivity play = playScreen(started());
        ChapterInfo chapter = chapter(play);
        String[] first = voices(chapter, 0);
        String[] second = voices(chapter, 1);
        // the chapter is kept in the app's own folder, where no other app writes it
        File kept = new File(StoragePaths.getObjectDirPath(play), CoursePlayActivity.CHAPTER_KEY_PREFIX + chapter.getId());
        Host.waitFor("the chapter kept", kept::exists);

        // the first sentence of the section plays at once, and when it ends the next one
        waitForText(play, "在菜场");
        until("the first sentence", () -> heard.size() == 1);
        assertEquals(second[0], heard.get(0));
        assertTrue(text(play).contains("第2节"));
        assertTrue(text(play).contains("1/2"));
        assertTrue(text(play).contains("青菜哪能卖"));
        until("the second sentence", () -> heard.size() == 2);
        assertEquals(second[1], heard.get(1));
        waitForText(play, "2/2");

        // this is the chapter's last section
        Host.pass(1000);
        tap(play.findViewById(R.id.play_next));
        assertEquals("已经是最后一节了", ShadowToast.getTextOfLatestToast());

        // the previous section plays, and goes on into the next one
        tap(play.findViewById(R.id.play_prev));
        until("the previous section", () -> heard.size() == 6);
        assertEquals(Arrays.asList(first[0], first[1], second[0], second[1]), heard.subList(2, 6));

        // a tapped sentence plays from there on
        tap(find(play, "青菜哪能卖"));
        until("the tapped sentence", () -> heard.size() == 8);
        assertEquals(Arrays.asList(second[0], second[1]), heard.subList(6, 8));
    }

    @Test
    public void practiceModeRecordsTheReadingAndComparesIt() throws Exception {
        MainActivity main = Garden.garden();
        waitForText(main, "出行");
        tap(find(main, "出行"));
        waitForText(main, "第1节  打出租车");
        tap(find(main, "第1节  打出租车"));
        CoursePlayActivity play = playScreen(started());
        waitForText(play, "1/2");

        // the action switches to practice, which plays the model of the first sentence
        tap(find(play, "复读模式"));
        waitForText(play, "顺序播放");
        waitForText(play, "师傅到外滩");
        until("the model", () -> heard.size() == 2);
        String model = heard.get(1);
        assertTrue(model, model.contains("/media/sentence_"));

        // once the model has played, press and hold to record, two seconds
        Host.pass(600);
        View record = play.findViewById(R.id.practice_record);
        assertTrue(record.isEnabled());
        press(record, MotionEvent.ACTION_DOWN);
        Host.pass(600);
        Host.pass(2000);
        press(record, MotionEvent.ACTION_UP);
        Host.pass(300);
        // the banner shows the recording's length in whole seconds
        waitForText(play, "''");

        // it plays the recording back; compare plays the model, then the recording
        tap(find(play, "''"));
        until("the recording", () -> heard.size() == 3);
        String recording = heard.get(2);
        assertTrue(recording, recording.endsWith(".amr") && new File(recording).length() > 0);
        tap(find(play, "对比"));
        until("the model and the recording", () -> heard.size() == 5);
        assertEquals(model, heard.get(3));
        assertEquals(recording, heard.get(4));
    }

    @Test
    public void aDownloadedChapterPlaysFromThePhone() throws Exception {
        MainActivity main = Garden.garden();
        waitForText(main, "日常生活");
        View icon = chapterRow(main, "日常生活").findViewById(R.id.icon_download);
        assertEquals(View.VISIBLE, icon.getVisibility());
        tap(icon);
        assertEquals(View.VISIBLE, chapterRow(main, "日常生活").findViewById(R.id.download_progress).getVisibility());

        // half-way, the list opened again shows how far it got
        until("the download queued", () -> Garden.queued().size() == 1);
        long download = Garden.queued().get(0);
        Garden.progress(download, 500, 1000);
        MainActivity again = Garden.garden();
        waitForText(again, "日常生活");
        until("the progress", () -> {
            ProgressBar bar = (ProgressBar) chapterRow(again, "日常生活").findViewById(R.id.download_progress);
            return bar.getVisibility() == View.VISIBLE && bar.getProgress() == 50;
        });

        // the system fetches the chapter's zip from the server and says it is done
        Garden.download(download);
        waitForText(main, "已下载");
        assertEquals(View.GONE, chapterRow(main, "日常生活").findViewById(R.id.icon_download).getVisibility());

        // read mode now plays the sentences from the unpacked files
        tap(find(main, "日常生活"));
        waitForText(main, "第1节  在饭店");
        tap(find(main, "第1节  在饭店"));
        CoursePlayActivity play = playScreen(started());
        until("the first sentence", () -> heard.size() == 1);
        ChapterInfo chapter = (ChapterInfo) play.getIntent().getSerializableExtra("chapter_info");
        assertEquals(CourseDownloadManager.getAudioPath(chapter.getId(), sentence(play, 0).getId()), heard.get(0));
    }

    private static View chapterRow(MainActivity main, String title) {
        return (View) find(main, title).getParent();
    }

    /** Opens the screen the list started, with the play service bindable as Android makes it. */
    private static CoursePlayActivity playScreen(Intent intent) {
        Host.bindable(PlayService.class);
        return open(CoursePlayActivity.class, intent);
    }

    /** The chapter the screen shows, as the server has it. */
    private static ChapterInfo chapter(CoursePlayActivity play) throws Exception {
        ChapterInfo opened = (ChapterInfo) play.getIntent().getSerializableExtra("chapter_info");
        final ChapterResult[] reply = new ChapterResult[1];
        SelfStudyAPI.requestChapterInfo(opened.getId(), new BaseAPI.APIRequestListener<ChapterResult>() {
            public void onAPIRequestSuccess(ChapterResult result) {
                reply[0] = result;
            }

            public void onAPIRequestFail(ChapterResult result, String message) {
                throw new AssertionError(message);
            }
        });
        Host.waitFor("the chapter", () -> reply[0] != null);
        return reply[0].getChapterInfo();
    }

    /** The voices of a section's sentences. */
    private static String[] voices(ChapterInfo chapter, int section) {
        List<Sentence> sentences = chapter.getSectionInfos().get(section).getSentences();
        String[] voices = new String[sentences.size()];
        for (int i = 0; i < voices.length; i++)
            voices[i] = sentences.get(i).getVoiceUrl();
        return voices;
    }

    /** A sentence of the section shown, as its row holds it. */
    private static Sentence sentence(CoursePlayActivity play, int index) {
        return (Sentence) ((ListView) play.findViewById(R.id.section_content_list)).getAdapter().getItem(index);
    }

    private static void press(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
        Host.pump();
    }
}
