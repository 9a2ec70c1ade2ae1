package com.mellatec.dafan.app.plaza;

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
import com.mellatec.common.view.LoadingView;
import com.mellatec.dafan.R;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.P2pChatAPI;
import com.mellatec.dafan.core.data.ChapterInfo;
import com.mellatec.dafan.core.data.ChapterListResult;
import com.mellatec.dafan.core.data.SectionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick another topic for a practice chat. Topics are the sections of the practice
 * chapters; the picked one goes back as the int extra "section_id" with RESULT_OK.
 */
public class ChatIssuePickerActivity extends StickActionBarActivity implements ExpandableListView.OnChildClickListener {

    private int sectionId;
    private ExpandableListView listView;
    private LoadingView loadingView;
    private IssueAdapter adapter;
    private List<ChapterInfo> chapters = new ArrayList<ChapterInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("更换主题");
        setContentView(R.layout.class_section_list_layout);

        sectionId = getIntent().getIntExtra("section_id", 0);

        listView = (ExpandableListView) findViewById(R.id.section_ex_list);
        adapter = new IssueAdapter();
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(this);

        loadingView = new LoadingView(this, new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                loadIssues();
            }
        }, (ViewGroup) getContentContainer());
        loadIssues();
    }

    private void loadIssues() {
        loadingView.showLoading(null);
        P2pChatAPI.requestChapterSection(new BaseAPI.APIRequestListener<ChapterListResult>() {
            @Override
            public void onAPIRequestSuccess(ChapterListResult result) {
                ChapterListResult.ChapterListInfo info = result.getChapterListInfo();
                chapters = info != null ? info.getChapterInfos() : new ArrayList<ChapterInfo>();
                adapter.notifyDataSetChanged();
                if (chapters.isEmpty()) {
                    loadingView.showMessage("没有可选的主题");
                    return;
                }
                loadingView.hide();
                // The chapter holding the current topic is opened so the mark is in view.
                for (int i = 0; i < chapters.size(); i++) {
                    List<SectionInfo> sections = chapters.get(i).getSectionInfos();
                    if (sections != null) {
                        for (SectionInfo section : sections) {
                            if (section.getId() == sectionId) {
                                listView.expandGroup(i);
                                listView.setSelectedGroup(i);
                                return;
                            }
                        }
                    }
                }
            }

            @Override
            public void onAPIRequestFail(ChapterListResult result, String failMessage) {
                loadingView.showError(null);
            }
        });
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        SectionInfo section = adapter.getChild(groupPosition, childPosition);
        setResult(Activity.RESULT_OK, new Intent().putExtra("section_id", section.getId()));
        finish();
        return true;
    }

    public static void startForResult(Activity activity, int sectionId, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ChatIssuePickerActivity.class)
                .putExtra("section_id", sectionId), requestCode);
    }

    /**
     * Chapters are the groups and their sections, the topics, the children. The current topic is
     * marked with selected_icon.
     */
    class IssueAdapter extends BaseExpandableListAdapter {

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
                convertView = LayoutInflater.from(ChatIssuePickerActivity.this).inflate(R.layout.chapter_list_item_layout, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.chapter_title)).setText(getGroup(groupPosition).getContent());
            ((ImageView) convertView.findViewById(R.id.issue_expend_icon))
                    .setImageResource(isExpanded ? R.drawable.icon_expend_opened : R.drawable.icon_expend_closed);
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(ChatIssuePickerActivity.this).inflate(R.layout.class_section_list_item, parent, false);
            }
            SectionInfo section = getChild(groupPosition, childPosition);
            ((TextView) convertView.findViewById(R.id.section_title)).setText(section.getTitle());
            convertView.findViewById(R.id.selected_icon).setVisibility(section.getId() == sectionId ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
