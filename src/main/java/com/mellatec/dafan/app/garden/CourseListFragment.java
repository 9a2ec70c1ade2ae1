/*
 * Shows the self-study chapter list and starts chapter audio downloads. onCreateView builds the
 * list and the LoadingView, and registers a receiver for DownloadService's scan, download and
 * unpack broadcasts; onDestroyView unregisters it. Each broadcast redraws the rows. onLazyLoad
 * fetches the list and scans existing downloads only while no chapters are held, and refresh
 * fetches again without showing the loading view. Taps start CoursePlayActivity with a chapter and
 * section index, and the inner ChapterAdapter draws each chapter's download state from
 * CourseDownloadManager.
 */
package com.mellatec.dafan.app.garden;

import android.support.annotation.Nullable;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellatec.common.fragment.BaseFragment;
import com.mellatec.common.view.LoadingView;
import com.mellatec.dafan.R;
import com.mellatec.dafan.app.component.ChapterListAdapter;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.SelfStudyAPI;
import com.mellatec.dafan.core.data.ChapterInfo;
import com.mellatec.dafan.core.data.ChapterListResult;
import com.mellatec.dafan.core.data.SectionInfo;
import com.mellatec.dafan.core.module.download.DownloadInfo;
import com.mellatec.dafan.core.module.download.DownloadService;

import download.CourseDownloadManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 日常用语: the self-study chapters, each opening onto its sections. A section opens
 * CoursePlayActivity on that chapter at the section's index. A chapter's download icon fetches its
 * audio zip, which read and practice mode then play from.
 */
public class CourseListFragment extends BaseFragment implements
		ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {

	private ExpandableListView listView;
	private LoadingView loadingView;
	private ChapterAdapter adapter;
	/**
	 * Given to the adapter after each load. Taps index into it by group position, so it must stay
	 * the same list the adapter shows.
	 */
	private List<ChapterInfo> chapters = new ArrayList<ChapterInfo>();
	/**
	 * Holds the download tasks that the rows read and that the download icon starts.
	 */
	private CourseDownloadManager downloadManager = new CourseDownloadManager();

	/**
	 * Redraws the rows when a scan, a download or an unpack finishes.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A full redraw: bindGroupView reads the download state again for every visible row.
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflated without a parent; the fragment's container attaches it.
		View contentView = inflater.inflate(R.layout.daily_phrase_manifest,
				null, false);
		listView = (ExpandableListView) contentView
				.findViewById(R.id.daily_phrase_list);
		adapter = new ChapterAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnGroupClickListener(this);
		listView.setOnChildClickListener(this);

		loadingView = new LoadingView(getActivity(),
				new LoadingView.OnRetryListener() {

					@Override
					public void onRetry() {
						// Retry shows the loading view itself, because loadCourseList does not.
						loadingView.showLoading(null);
						loadCourseList();
					}
				}, (ViewGroup) contentView);

		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadService.ACTION_SCAN_FINISHED);
		filter.addAction(DownloadService.ACTION_DOWNLOAD_FINISHED);
		filter.addAction(DownloadService.ACTION_UNPACK_FINISHED);
		// Registered on the activity and paired with the unregister in onDestroyView, so each new
		// view registers once.
		getActivity().registerReceiver(downloadReceiver, filter);
		return contentView;
	}

	@Override
	public void onDestroyView() {
		getActivity().unregisterReceiver(downloadReceiver);
		super.onDestroyView();
	}

	@Override
	protected void onLazyLoad() {
		// Only the first showing fetches; later ones keep the chapters already held.
		if (chapters.isEmpty()) {
			loadingView.showLoading(null);
			loadCourseList();
			// The scan runs alongside the fetch, and its finish broadcast redraws the rows.
			downloadManager.scanCourses(getActivity());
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
				// A response without list info counts as no courses.
				chapters = info != null ? info.getChapterInfos()
						: new ArrayList<ChapterInfo>();
				adapter.setChapters(chapters);
				// An empty result shows a message instead of an empty list.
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
			// Passes section index 0 and the same false flag as a section tap.
			CoursePlayActivity.start(getActivity(), chapters.get(groupPosition), 0, false);
			// Consuming the click keeps the empty group from expanding.
			return true;
		}
		// Returning false lets the list expand or collapse the chapter as usual.
		return false;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// childPosition is the section's index within its chapter.
		CoursePlayActivity.start(getActivity(), chapters.get(groupPosition), childPosition, false);
		return true;
	}

	/**
	 * The self-study rows: a chapter's section count and download state, and its numbered sections.
	 */
	class ChapterAdapter extends ChapterListAdapter {

		ChapterAdapter(Context context) {
			super(context);
		}

		@Override
		protected int getGroupLayoutResId() {
			return R.layout.daily_issue_item_layout;
		}

		@Override
		protected int getChildLayoutResId() {
			return R.layout.daily_issue_child_item_layout;
		}

		@Override
		protected void bindGroupView(View convertView, final ChapterInfo chapter) {
			// downloaded takes precedence over any task, so a finished chapter never shows the
			// bar. A failed task counts as not downloading, which brings the icon back for another
			// try.
			boolean downloaded = CourseDownloadManager.isCourseDownloaded(chapter.getId());
			DownloadInfo task = downloadManager.getTask(String.valueOf(chapter.getId()));
			boolean downloading = !downloaded && task != null
					&& task.getState() != DownloadManager.STATUS_FAILED;
			((TextView) convertView.findViewById(R.id.daily_issue_title))
					.setText(chapter.getContent());
			((TextView) convertView.findViewById(R.id.section_count))
					.setText(String.format(downloaded ? "共%d节  已下载" : "共%d节", chapter.getSectionCount()));
			ImageView downloadIcon = (ImageView) convertView.findViewById(R.id.icon_download);
			// The icon is also hidden when the chapter has no download URL.
			downloadIcon.setVisibility(downloaded || downloading
					|| TextUtils.isEmpty(chapter.getDownloadUrl()) ? View.GONE : View.VISIBLE);
			// The listener is set on every bind because rows are reused, so it always targets the
			// chapter bound last.
			downloadIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					downloadManager.startDownload(getActivity(), chapter);
					// Redraws at once so that the row reads the task state again.
					notifyDataSetChanged();
				}
			});
			// The bar shows the bytes the last scan found, and runs without a value until the
			// size is known.
			ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.download_progress);
			progress.setVisibility(downloading ? View.VISIBLE : View.GONE);
			if (downloading) {
				// With no size known yet, the bar shows no value.
				progress.setIndeterminate(task.getFileSize() <= 0);
				if (task.getFileSize() > 0) {
					// Percent from bytes: 3000 * 100 / 12000 gives 25. Multiplying before dividing
					// keeps small fractions from rounding to 0.
					progress.setProgress((int) (task.getDownloadedSize() * 100 / task.getFileSize()));
				}
			}
		}

		/**
		 * Only the title is set here. Unlike the base binding, selected_icon is never looked up.
		 */
		@Override
		protected void bindChildView(View convertView, SectionInfo section, int childPosition) {
			((TextView) convertView.findViewById(R.id.section_title))
					.setText(getSectionTitle(section, childPosition));
		}
	}
}
