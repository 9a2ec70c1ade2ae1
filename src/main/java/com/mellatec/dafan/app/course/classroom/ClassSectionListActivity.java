package com.mellatec.dafan.app.course.classroom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.common.view.LoadingView;
import com.mellatec.dafan.R;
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

    private int courseId;
    private int chapterId;
    private int sectionId;

    private ExpandableListView listView;
    private LoadingView loadingView;
    private WaitingDialog waitingDialog;
    private ChapterAdapter adapter;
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
        adapter = new ChapterAdapter();
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(this);

        waitingDialog = new WaitingDialog(this);
        loadingView = new LoadingView(this, new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                loadChapters();
            }
        }, (ViewGroup) getContentContainer());
        loadChapters();
    }

    private void loadChapters() {
        loadingView.showLoading(null);
        CourseAPI.requestChapterList(courseId, new BaseAPI.APIRequestListener<ChapterListResult>() {
            @Override
            public void onAPIRequestSuccess(ChapterListResult result) {
                ChapterListResult.ChapterListInfo info = result.getChapterListInfo();
                chapters = info != null ? info.getChapterInfos() : new ArrayList<ChapterInfo>();
                adapter.notifyDataSetChanged();
                if (chapters.isEmpty()) {
                    loadingView.showMessage("没有课件");
                    return;
                }
                loadingView.hide();
                // The chapter being taught is opened, so its current section shows at once.
                for (int i = 0; i < chapters.size(); i++) {
                    if (chapters.get(i).getId() == chapterId) {
                        listView.expandGroup(i);
                        listView.setSelectedGroup(i);
                        break;
                    }
                }
            }

            @Override
            public void onAPIRequestFail(ChapterListResult result, String message) {
                loadingView.showError(null);
            }
        });
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        final SectionInfo section = adapter.getChild(groupPosition, childPosition);
        // Picking the section already on the board changes nothing.
        if (section.getId() == sectionId) {
            finish();
            return true;
        }
        waitingDialog.setMessage("正在切换，请稍后...");
        waitingDialog.show();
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
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        }
    }

    /**
     * Not for a result: the new section reaches the class room through the chat server.
     */
    public static void start(Activity activity, int courseId, int chapterId, int sectionId) {
        activity.startActivity(new Intent(activity, ClassSectionListActivity.class)
                .putExtra("course_id", courseId)
                .putExtra("chapter_id", chapterId)
                .putExtra("section_id", sectionId));
    }

    /**
     * Chapters are the groups and their sections the children. The section on the board is
     * marked with selected_icon.
     */
    class ChapterAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return chapters.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            List<SectionInfo> sections = chapters.get(groupPosition).getSectionInfos();
            return sections != null ? sections.size() : 0;
        }

        @Override
        public ChapterInfo getGroup(int groupPosition) {
            return chapters.get(groupPosition);
        }

        @Override
        public SectionInfo getChild(int groupPosition, int childPosition) {
            return chapters.get(groupPosition).getSectionInfos().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(ClassSectionListActivity.this).inflate(R.layout.chapter_list_item_layout, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.chapter_title)).setText(getGroup(groupPosition).getContent());
            ((ImageView) convertView.findViewById(R.id.issue_expend_icon))
                    .setImageResource(isExpanded ? R.drawable.icon_expend_opened : R.drawable.icon_expend_closed);
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(ClassSectionListActivity.this).inflate(R.layout.class_section_list_item, parent, false);
            }
            SectionInfo section = getChild(groupPosition, childPosition);
            ((TextView) convertView.findViewById(R.id.section_title)).setText(String.format("第%d节  %s", childPosition + 1, section.getTitle()));
            convertView.findViewById(R.id.selected_icon).setVisibility(section.getId() == sectionId ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
