package com.mellatec.dafan.app.garden;

import android.support.annotation.Nullable;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellatec.common.fragment.BaseFragment;
import com.mellatec.common.view.LoadingView;
import com.mellatec.dafan.R;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.SelfStudyAPI;
import com.mellatec.dafan.core.data.ChapterInfo;
import com.mellatec.dafan.core.data.ChapterListResult;
import com.mellatec.dafan.core.data.SectionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 日常用语: the self-study chapters, each opening onto its sections. A section opens
 * CoursePlayActivity on that chapter at the section's index.
 */
public class CourseListFragment extends BaseFragment implements
		ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {

	private ExpandableListView listView;
	private LoadingView loadingView;
	private ChapterAdapter adapter;
	private List<ChapterInfo> chapters = new ArrayList<ChapterInfo>();

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.daily_phrase_manifest,
				null, false);
		listView = (ExpandableListView) contentView
				.findViewById(R.id.daily_phrase_list);
		adapter = new ChapterAdapter();
		listView.setAdapter(adapter);
		listView.setOnGroupClickListener(this);
		listView.setOnChildClickListener(this);

		loadingView = new LoadingView(getActivity(),
				new LoadingView.OnRetryListener() {

					@Override
					public void onRetry() {
						loadingView.showLoading(null);
						loadCourseList();
					}
				}, (ViewGroup) contentView);
		return contentView;
	}

	@Override
	protected void onLazyLoad() {
		// Only the first showing fetches; later ones keep the chapters already held.
		if (chapters.isEmpty()) {
			loadingView.showLoading(null);
			loadCourseList();
		}
	}

	/**
	 * Fetches the chapters again. Does nothing until onCreateView has set listView.
	 */
	public void refresh() {
		if (listView != null) {
			loadCourseList();
		}
	}

	private void loadCourseList() {
		SelfStudyAPI.requestCourseList(new BaseAPI.APIRequestListener<ChapterListResult>() {

			@Override
			public void onAPIRequestSuccess(ChapterListResult result) {
				ChapterListResult.ChapterListInfo info = result.getChapterListInfo();
				chapters = info != null ? info.getChapterInfos()
						: new ArrayList<ChapterInfo>();
				adapter.notifyDataSetChanged();
				if (chapters.isEmpty()) {
					loadingView.showMessage("还没有课程");
				} else {
					loadingView.hide();
				}
			}

			@Override
			public void onAPIRequestFail(ChapterListResult result, String message) {
				// Chapters already shown stay; the error view only replaces an empty list.
				if (chapters.isEmpty()) {
					loadingView.showError(null);
				} else {
					loadingView.hide();
				}
			}
		});
	}

	/**
	 * A chapter without listed sections opens at its first section instead of expanding.
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		if (adapter.getChildrenCount(groupPosition) == 0) {
			CoursePlayActivity.start(getActivity(), chapters.get(groupPosition), 0, false);
			return true;
		}
		return false;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		CoursePlayActivity.start(getActivity(), chapters.get(groupPosition), childPosition, false);
		return true;
	}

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
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.daily_issue_item_layout, parent, false);
			}
			ChapterInfo chapter = getGroup(groupPosition);
			((TextView) convertView.findViewById(R.id.daily_issue_title))
					.setText(chapter.getContent());
			((TextView) convertView.findViewById(R.id.section_count))
					.setText(String.format("共%d节", chapter.getSectionCount()));
			((ImageView) convertView.findViewById(R.id.issue_expend_icon))
					.setImageResource(isExpanded ? R.drawable.icon_expend_opened
							: R.drawable.icon_expend_closed);
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.daily_issue_child_item_layout, parent, false);
			}
			// Shown one-based, so index 0 reads "第1节".
			((TextView) convertView.findViewById(R.id.section_title)).setText(String
					.format("第%d节  %s", childPosition + 1,
							getChild(groupPosition, childPosition).getTitle()));
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
}
