/*
 * Shows a paged, pull-to-refresh list of videos laid out two per row, and opens a detail screen
 * when one is tapped. onCreateView builds the list, a loading/error view and a load-more footer.
 * onLazyLoad, pull-to-refresh, refreshList, retry and the footer all lead to loadVideoList, which
 * asks SelfStudyAPI for one page starting at offsetId. Each successful page is appended to
 * videoInfos, and the whole list is regrouped into two-slot arrays for VideoRowAdapter, which
 * binds each slot through bindVideoItem. offsetId is the shared cursor: it is reset to 0 before
 * every first-page load and replaced by the server's value after each success.
 */
package com.mellatec.dafan.app.garden;

import android.support.annotation.Nullable;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import adapter.DataAdapter;
import com.mellatec.common.DownloadState;
import com.mellatec.common.dragupdatelist.DragUpdateListener;
import com.mellatec.common.dragupdatelist.DragUpdateListView;
import com.mellatec.common.fragment.BaseFragment;
import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.common.lib.utils.EnvironmentUtils;
import com.mellatec.common.lib.utils.ImageLoader;
import com.mellatec.common.view.LoadMoreFooter;
import com.mellatec.common.view.LoadingView;
import com.mellatec.dafan.R;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.SelfStudyAPI;
import com.mellatec.dafan.core.data.VideoInfo;
import com.mellatec.dafan.core.data.VideoListResult;

import java.util.ArrayList;
import java.util.List;

import ui.dialog.ButtonDialog;
import ui.dialog.Dialogs;
import ui.dialog.MessageDialog;

public class VideoListFragment extends BaseFragment implements
		DragUpdateListener.OnStartRefreshListener {

	/**
	 * Videos per row. bindItemView and VideoRowHolder handle exactly slots 0 and 1, so this must stay
	 * 2.
	 */
	private static final int PAGE_SIZE = 2;
	/**
	 * Request code used whenever bindVideoItem starts VideoDetailActivity.
	 */
	public static final int REQUEST_VIDEO_DETAIL = 1;
	private DragUpdateListView listView;
	private LoadingView emptyView;
	private LoadMoreFooter footerView;
	private VideoRowAdapter adapter;
	/**
	 * Every video loaded so far, in server order. It outlives the views, so onLazyLoad can rebuild
	 * rows from it, and it is cleared only when a first page (offset 0) succeeds.
	 */
	private List<VideoInfo> videoInfos = new ArrayList<VideoInfo>();
	/**
	 * Paging cursor sent to the server: 0 requests the first page, and after each success it holds
	 * the server's next offset, with 0 or below meaning there are no further pages.
	 */
	private int offsetId;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
		View contentView = inflater.inflate(R.layout.video_dialogue_layout,
				null, false);
		listView = (DragUpdateListView) contentView
				.findViewById(R.id.video_listview);
		listView.setOnStartRefreshListener(this);

		// Retry restarts from the first page with the spinner shown again.
		emptyView = new LoadingView(getActivity(),
				new LoadingView.OnRetryListener() {

					@Override
					public void onRetry() {
						offsetId = 0;
						emptyView.showLoading(null);
						loadVideoList(offsetId);
					}
				}, (ViewGroup) contentView);

		// Tapping the footer fetches the next page using the current offsetId rather than
		// resetting it.
		footerView = new LoadMoreFooter(inflater, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadVideoList(offsetId);
			}
		});
		listView.addFooterView(footerView.getView());

		// A new adapter is created each time the view is built, so its rows must be fed again from
		// videoInfos, which onLazyLoad does.
		adapter = new VideoRowAdapter(getActivity());
		listView.setAdapter(adapter);

		return contentView;
	}

	@Override
	protected void onLazyLoad() {
		// With nothing cached, show the spinner and fetch the first page; otherwise the cached
		// videos are pushed into the freshly created adapter without any network request.
		if (videoInfos == null || videoInfos.isEmpty()) {
			offsetId = 0;
			emptyView.showLoading(null);
			loadVideoList(offsetId);
		} else {
			emptyView.hide();
			groupIntoRows(videoInfos);
		}
	}

	@Override
	public void onStartRefresh() {
		offsetId = 0;
		loadVideoList(offsetId);
	}

	public void refreshList() {
		// Guards against calls made before onCreateView has built the list; startRefreshing opens
		// the refresh header that handleSuccess and handleFailure later close with
		// onRefreshComplete.
		if (listView != null) {
			listView.startRefreshing();
			offsetId = 0;
			loadVideoList(offsetId);
		}
	}

	private void loadVideoList(final int offset) {
		// Only follow-up pages drive the footer spinner; the first page relies on the loading view
		// or the pull-to-refresh header.
		if (offset > 0) {
			footerView.setState(DownloadState.STARTED);
		}
		SelfStudyAPI.requestVideoList(offset,
				new BaseAPI.APIRequestListener() {

					@Override
					public void onAPIRequestSuccess(Object response) {
						handleSuccess((VideoListResult) response);
					}

					@Override
					public void onAPIRequestFail(Object errorResponse,
							String message) {
						handleFailure((VideoListResult) errorResponse, message);
					}

					public void handleSuccess(VideoListResult response) {
						// A successful first page replaces everything: clearing and regrouping the
						// empty list empties the adapter before the new page is appended.
						if (offset == 0) {
							videoInfos.clear();
							groupIntoRows(videoInfos);
						}
						// The cursor is taken from the response extra even when the response
						// carries no video list.
						offsetId = response.getExtra().getOffsetId();
						VideoListResult.VideoListInfo result = response.getVideoListInfo();
						if (result != null) {
							// This local list shadows the field, which is why the field is named
							// explicitly as VideoListFragment.this.videoInfos below.
							List<VideoInfo> videoInfos = result.getVideoInfos();
							if (videoInfos != null && videoInfos.size() > 0) {
								if (footerView != null) {
									footerView
											.setState(DownloadState.SUCCESSFUL);
								}
								VideoListFragment.this.videoInfos
										.addAll(videoInfos);
								// The whole accumulated list is regrouped, not just the new page,
								// because setItems receives the complete set of rows each time.
								groupIntoRows(VideoListFragment.this.videoInfos);
							} else {
								if (footerView != null) {
									footerView.setState(DownloadState.COMPLETE);
								}
							}
						}
						if (emptyView != null) {
							emptyView.hide();
						}
						// Runs after the SUCCESSFUL state set above, so a non-positive cursor
						// overrides it; for example, a page of 4 videos with offsetId 0 leaves the
						// footer COMPLETE.
						if (offsetId <= 0 && footerView != null) {
							footerView.setState(DownloadState.COMPLETE);
						}
						if (listView != null) {
							listView.onRefreshComplete();
						}
					}

					public void handleFailure(VideoListResult errorResponse,
							String message) {
						if (footerView != null) {
							footerView.setState(DownloadState.FAILED);
						}
						if (emptyView != null) {
							// The error view is shown only when nothing has been loaded; with
							// earlier pages present it stays hidden, so those rows remain visible
							// and the footer's FAILED state offers the next attempt.
							if (videoInfos.isEmpty()) {
								emptyView.showError(null);
							} else {
								emptyView.hide();
							}
						}
						if (listView != null) {
							listView.onRefreshComplete();
						}
					}
				});
	}

	// Pairs the videos up into rows of two for the adapter
	private void groupIntoRows(List<VideoInfo> videoInfos) {
		List<VideoInfo[]> rows = new ArrayList<VideoInfo[]>();
		VideoInfo[] rowData = null;
		// Example with 5 videos: i=0 starts [v0,null], i=1 fills [v0,v1], and i=2 stores that row
		// and starts [v2,null]. The loop ends with [v4,null] still pending, which is added below,
		// giving 3 rows. An empty list leaves rowData null, yields no rows and so clears the
		// adapter.
		int total = videoInfos.size();
		for (int i = 0; i < total; i++) {
			int index = i % PAGE_SIZE;
			if (index == 0) {
				if (rowData != null) {
					rows.add(rowData);
				}
				rowData = new VideoInfo[PAGE_SIZE];
			}
			if (rowData != null) {
				rowData[index] = videoInfos.get(i);
			}
		}
		if (rowData != null) {
			rows.add(rowData);
		}

		if (adapter != null) {
			adapter.setItems(rows);
		}
	}

	private void bindVideoItem(final VideoInfo info, VideoItemHolder vHolder) {
		// Set visible again because bindItemView hides a slot with GONE when its row has only one
		// video, and this view may be recycled from such a row.
		vHolder.rootView.setVisibility(View.VISIBLE);
		// Target size for the cover: 80dp tall and half the screen wide (540px on a 1080px-wide
		// screen), matching the two-per-row layout, passed along with img_video_default.
		int height = DisplayUtils.dpToPx(80);
		int width = DisplayUtils.getScreenWidth() / 2;
		ImageLoader.displayImage(vHolder.coverView, info.getCover(), width, height,
				R.drawable.img_video_default);
		vHolder.titleView.setText(info.getTitle());
		vHolder.infoView.setText(String.format("%d学习 赞%d",
				info.getStudentCount(), info.getLikeCount()));
		vHolder.rootView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ask for confirmation before playing on a connection other than network type 2
				if (EnvironmentUtils.NetworkState.isConnected() && EnvironmentUtils.NetworkState.getNetworkType() != 2) {
					// Confirming opens the detail screen, and cancelling does nothing.
					Dialogs.showAlertDialog(getActivity(), "温馨提示", "非Wi-Fi网络最好不要看视频，省点流量哦~",
									"进入", new ButtonDialog.Callback<MessageDialog>() {
										@Override
										public void onResult(MessageDialog dialog) {
											startActivityForResult(new Intent(
													getActivity(),
													VideoDetailActivity.class)
													.putExtra("video_info", info),
													REQUEST_VIDEO_DETAIL);
										}
									}, "取消", new ButtonDialog.Callback<MessageDialog>() {
										@Override
										public void onResult(MessageDialog dialog) {
										}
									});
				} else {
					// Reached when the device is not connected or the network type is 2; the video
					// is passed under the video_info key, the same as in the confirmed-dialog
					// path.
					startActivityForResult(
							new Intent(getActivity(),
									VideoDetailActivity.class).putExtra(
									"video_info", info), REQUEST_VIDEO_DETAIL);
				}
			}
		});
	}

	/**
	 * Adapts the two-slot arrays built by groupIntoRows; each list item is one row view holding
	 * two video cells.
	 */
	class VideoRowAdapter extends DataAdapter<VideoInfo[]> {

		public VideoRowAdapter(Context context) {
			super(context);
		}

		@Override
		protected View createItemView(LayoutInflater inflater, ViewGroup parent) {
			View view = inflater.inflate(R.layout.video_dialogue_row_item,
					null, false);
			// The holder is stored as the tag, so bindItemView can reach both cells of a recycled
			// view without repeated findViewById calls.
			view.setTag(new VideoRowHolder(view));
			return view;
		}

		@Override
		protected void bindItemView(View view, VideoInfo[] item, int position,
				ViewGroup parent) {
			VideoRowHolder holder = (VideoRowHolder) view.getTag();
			VideoItemHolder vHolder;
			// For rows from groupIntoRows, a null slot occurs only in slot 1 of the last row when
			// the video count is odd; that cell is hidden with GONE.
			if (item[0] != null) {
				vHolder = holder.items[0];
				bindVideoItem(item[0], vHolder);
			} else {
				holder.items[0].rootView.setVisibility(View.GONE);
			}
			if (item[1] != null) {
				vHolder = holder.items[1];
				bindVideoItem(item[1], vHolder);
			} else {
				holder.items[1].rootView.setVisibility(View.GONE);
			}
		}

	}

	class VideoRowHolder {
		private VideoItemHolder[] items;

		public VideoRowHolder(View view) {
			// Wraps the two included cell layouts in the same order as the slot indices from
			// groupIntoRows.
			items = new VideoItemHolder[PAGE_SIZE];
			items[0] = new VideoItemHolder(
					view.findViewById(R.id.video_dialogue_1));
			items[1] = new VideoItemHolder(
					view.findViewById(R.id.video_dialogue_2));
		}
	}

	/**
	 * Caches the views of one video cell; rootView is the whole cell, toggled between VISIBLE and
	 * GONE.
	 */
	class VideoItemHolder {
		private View rootView;
		private ImageView coverView;
		private TextView titleView;
		private TextView infoView;

		public VideoItemHolder(View view) {
			rootView = view;
			coverView = (ImageView) view.findViewById(R.id.video_cover);
			titleView = (TextView) view.findViewById(R.id.video_title);
			infoView = (TextView) view.findViewById(R.id.video_info);
		}
	}
}
