/*
 * Shows the practice chapters as an expandable list and returns the section the user taps.
 * onCreate reads the current section id from the launching intent and hands it to the adapter so
 * that row is marked. It then builds a LoadingView whose retry reruns loadIssues, and starts the
 * first load. A successful load fills the adapter and opens the chapter that holds the current
 * section. Tapping a section sets the result and closes the screen. Callers launch it through
 * startForResult.
 */
package com.mellatec.dafan.app.plaza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.view.LoadingView;
import com.mellatec.dafan.R;
import com.mellatec.dafan.app.component.ChapterListAdapter;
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

    /**
     * The section chosen before this screen opened, from the "section_id" extra.
     */
    private int sectionId;
    private ExpandableListView listView;
    private LoadingView loadingView;
    private ChapterListAdapter adapter;
    /**
     * Replaced as a whole by each successful load.
     */
    private List<ChapterInfo> chapters = new ArrayList<ChapterInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("更换主题");
        setContentView(R.layout.class_section_list_layout);

        // A missing extra gives 0.
        sectionId = getIntent().getIntExtra("section_id", 0);

        listView = (ExpandableListView) findViewById(R.id.section_ex_list);
        // The sections are the topics, shown by title alone; the current one is marked with
        // selected_icon.
        adapter = new ChapterListAdapter(this, sectionId) {
            @Override
            protected CharSequence getSectionTitle(SectionInfo section, int childPosition) {
                return section.getTitle();
            }
        };
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(this);

        // Must be created before the first loadIssues call, since loadIssues starts with
        // loadingView.showLoading.
        loadingView = new LoadingView(this, new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                loadIssues();
            }
        }, (ViewGroup) getContentContainer());
        loadIssues();
    }

    private void loadIssues() {
        // Every load, a retry included, first switches the view back to the loading state.
        loadingView.showLoading(null);
        P2pChatAPI.requestChapterSection(new BaseAPI.APIRequestListener<ChapterListResult>() {
            @Override
            public void onAPIRequestSuccess(ChapterListResult result) {
                ChapterListResult.ChapterListInfo info = result.getChapterListInfo();
                // A response without info is treated as an empty list, so it shows the "no topics"
                // message rather than an error.
                chapters = info != null ? info.getChapterInfos() : new ArrayList<ChapterInfo>();
                // Set before the empty check, so a reload that returns nothing also clears rows
                // shown earlier.
                adapter.setChapters(chapters);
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
                                // Only the first chapter found with the current section is opened.
                                return;
                            }
                        }
                    }
                }
            }

            @Override
            public void onAPIRequestFail(ChapterListResult result, String failMessage) {
                // Shows the error state, whose retry calls loadIssues again.
                loadingView.showError(null);
            }
        });
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        SectionInfo section = adapter.getChild(groupPosition, childPosition);
        setResult(Activity.RESULT_OK, new Intent().putExtra("section_id", section.getId()));
        finish();
        // True marks the click as handled.
        return true;
    }

    /**
     * The caller gets the picked id as the "section_id" extra in onActivityResult under
     * requestCode, with RESULT_OK.
     */
    public static void startForResult(Activity activity, int sectionId, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ChatIssuePickerActivity.class)
                .putExtra("section_id", sectionId), requestCode);
    }
}
