/*
 * Lists the course's chapters with their sections and lets the teacher pick a section to switch
 * the class to. The chapter list comes from CourseAPI and fills a ChapterListAdapter. A
 * LoadingView covers the loading, empty and failed states, and its retry calls loadChapters again.
 * Picking a section other than the current one calls ClassAPI.setClassIssue behind a waiting
 * dialog and closes the screen on success; no result goes back to the caller.
 */
package com.mellatec.dafan.app.course.classroom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.common.view.LoadingView;
import com.mellatec.dafan.R;
import com.mellatec.dafan.app.component.ChapterListAdapter;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.ClassAPI;
import com.mellatec.dafan.core.api.CourseAPI;
import com.mellatec.dafan.core.data.BaseData;
import com.mellatec.dafan.core.data.ChapterInfo;
import com.mellatec.dafan.core.data.ChapterListResult;
import com.mellatec.dafan.core.data.SectionInfo;

import java.util.ArrayList;
import java.util.List;

import ui.dialog.WaitingDialog;

/**
 * The course's chapters with their sections, for the teacher to move the class room to another
 * section. The class room is not told directly: the server announces the new section to everyone
 * in the room, the teacher included, and ClassRoomActivity follows that.
 */
public class ClassSectionListActivity extends StickActionBarActivity implements ExpandableListView.OnChildClickListener {

    /**
     * Read from the starting intent; each is 0 when its extra is missing.
     */
    private int courseId;
    private int chapterId;
    private int sectionId;

    private ExpandableListView listView;
    private LoadingView loadingView;
    private WaitingDialog waitingDialog;
    private ChapterListAdapter adapter;
    /**
     * Replaced by the list from each successful load; the adapter holds the same list.
     */
    private List<ChapterInfo> chapters = new ArrayList<ChapterInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("课件");
        setContentView(R.layout.class_section_list_layout);

        Intent intent = getIntent();
        courseId = intent.getIntExtra("course_id", 0);
        chapterId = intent.getIntExtra("chapter_id", 0);
        sectionId = intent.getIntExtra("section_id", 0);

        listView = (ExpandableListView) findViewById(R.id.section_ex_list);
        // The section on the board is marked with selected_icon.
        adapter = new ChapterListAdapter(this, sectionId);
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(this);

        waitingDialog = new WaitingDialog(this);
        // Retry reloads the whole list; the view covers the content container.
        loadingView = new LoadingView(this, new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                loadChapters();
            }
        }, (ViewGroup) getContentContainer());
        loadChapters();
    }

    private void loadChapters() {
        // Shown before every request, retries included.
        loadingView.showLoading(null);
        CourseAPI.requestChapterList(courseId, new BaseAPI.APIRequestListener<ChapterListResult>() {
            @Override
            public void onAPIRequestSuccess(ChapterListResult result) {
                ChapterListResult.ChapterListInfo info = result.getChapterListInfo();
                // A response without list info is treated as an empty course.
                chapters = info != null ? info.getChapterInfos() : new ArrayList<ChapterInfo>();
                adapter.setChapters(chapters);
                // An empty list shows a message and skips the chapter search below.
                if (chapters.isEmpty()) {
                    loadingView.showMessage("没有课件");
                    return;
                }
                loadingView.hide();
                // The chapter being taught is opened, so its current section shows at once.
                for (int i = 0; i < chapters.size(); i++) {
                    if (chapters.get(i).getId() == chapterId) {
                        listView.expandGroup(i);
                        // Scrolls the list so that chapter is in view.
                        listView.setSelectedGroup(i);
                        break;
                    }
                }
            }

            @Override
            public void onAPIRequestFail(ChapterListResult result, String message) {
                // Shows the retry view; chapters from an earlier load are left in the adapter.
                loadingView.showError(null);
            }
        });
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The section comes from the adapter, whose list is the same one held in chapters.
        final SectionInfo section = adapter.getChild(groupPosition, childPosition);
        // Picking the section already on the board changes nothing.
        if (section.getId() == sectionId) {
            finish();
            return true;
        }
        waitingDialog.setMessage("正在切换，请稍后...");
        waitingDialog.show();
        // On failure the screen stays open with a toast so the teacher can pick again; on success
        // it simply closes.
        ClassAPI.setClassIssue(courseId, section.getId(), new BaseAPI.APIRequestListener<BaseData>() {
            @Override
            public void onAPIRequestSuccess(BaseData response) {
                waitingDialog.dismiss();
                finish();
            }

            @Override
            public void onAPIRequestFail(BaseData response, String error) {
                waitingDialog.dismiss();
                ToastUtils.showToast("切换章节失败");
            }
        });
        // The click is consumed in every case, so the list does nothing more with it.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps the dialog from outliving the screen; the request callback still calls dismiss
        // when it ends.
        if (waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        }
    }

    /**
     * Not for a result: the new section reaches the class room through the chat server.
     */
    public static void start(Activity activity, int courseId, int chapterId, int sectionId) {
        // The extras are read back in onCreate under the same keys.
        activity.startActivity(new Intent(activity, ClassSectionListActivity.class)
                .putExtra("course_id", courseId)
                .putExtra("chapter_id", chapterId)
                .putExtra("section_id", sectionId));
    }
}
