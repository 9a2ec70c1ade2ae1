package com.mellatec.dafan.app.relation;

import adapter.DataAdapter;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellatec.common.DownloadState;
import com.mellatec.common.emoji.EmoticonManager;
import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.common.lib.utils.ImageLoader;
import com.mellatec.common.lib.utils.ListPositionUtils;
import com.mellatec.common.lib.utils.TimeUtils;
import com.mellatec.dafan.R;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.RelationAPI;
import com.mellatec.dafan.core.data.UserClassInfo;
import com.mellatec.dafan.core.data.UserClassResult;
import com.mellatec.dafan.core.data.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user's classes. Tapping one opens its chat with request code 1, and that class's
 * unread badge stays hidden until the next successful load.
 */
public class ClassListFragment extends BaseRelationListFragment {
	
	private static final String noClassHint = "报名课程才有班级圈哦~";
	
	private List<UserClassInfo> classes = new ArrayList<UserClassInfo>();
	
	private ClassListAdapter adapter; 
	
	/**
	 * Id of the class last opened from this list, or -1 when none. It is used only to hide that
	 * row's unread badge.
	 */
	private int selectedClassId = -1;
	
	@Override
	protected DataAdapter createAdapter() {
		adapter = new ClassListAdapter(getActivity());
		return adapter;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.class_list_layout;
	}
	
	@Override
	public void loadPage(int pageIndex) {
		super.loadPage(pageIndex);
		// The whole class list comes in one request, so pageIndex does not change what is fetched
		// and each success replaces classes.
		RelationAPI.requestUserClass(new BaseAPI.APIRequestListener() {

			public void onSuccess(UserClassResult entry) {
				selectedClassId = -1;
				classes = entry.getInfos();
				if (adapter != null) {
					adapter.setItems(classes);
				}
				// A null list is treated like an empty one for the hint.
				if ((classes == null || classes.isEmpty())) {
					showEmptyHint(noClassHint);
				} else {
					hideEmptyHint();
				}
				if (hintView != null) {
					if (needsLogin()) {
						hintView.showMessage("没有登录，点击登录...");
					} else {
						hintView.hide();
					}
				}
				if (listView != null) {
					listView.onRefreshComplete();
				}
				if (footerView != null) {
					footerView.setState(DownloadState.COMPLETE, "");
				}
				loading = false;
				// hasMore is set true on both paths, so onResume() can reload again once loading is
				// false.
				hasMore = true;
			}

			public void onFail(UserClassResult entry, String errorMessage) {
				if (footerView != null) {
					footerView.setState(DownloadState.COMPLETE, "");
				}
				if (listView != null) {
					listView.onRefreshComplete();
				}
				if (hintView != null) {
					// On failure the last loaded classes stay on screen. A hint appears only when
					// there is nothing to show, and the login prompt takes precedence over the
					// retry prompt.
					if (classes.isEmpty()) {
						if (needsLogin()) {
							hintView.showMessage("没有登录，点击登录...");
						} else {
							hintView.showMessage("数据加载失败，请点击重试...");
						}
					} else {
						hintView.hide();
					}
				}
				loading = false;
				hasMore = true;
			}

			@Override
			public void onAPIRequestSuccess(Object entry) {
				onSuccess((UserClassResult) entry);
			}

			@Override
			public void onAPIRequestFail(Object entry, String errorMessage) {
				onFail((UserClassResult) entry, errorMessage);
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The reload is skipped while a request is in flight. The page is reset first so the
		// reload starts from the top.
		if (hasMore && !loading) {
			setPage(0);
			loadPage(0);
		}
	}
	
	@Override
	public void onLogout(UserInfo userinfo) {
		super.onLogout(userinfo);
		// Emptying the list makes refreshList fetch again instead of showing the previous
		// account's classes.
		classes.clear();
		if (adapter != null) {
			adapter.setItems(classes);
		}
	}
	
	@Override
	protected void refreshList() {
		// An empty list triggers a fetch unless one is already running. Otherwise the cached
		// classes are shown without a request.
		if (classes.isEmpty()) {
			page = 0;
			hintView.showLoading(null);
			if (!loading) {
				loadPage(page);
			}
		} else {
			hintView.hide();
			adapter.setItems(classes);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Rows are rebound so the selectedClassId badge rule applies after returning from a class
		// chat.
		adapter.notifyDataSetChanged();
	}
	
	public void refreshAdapter() {
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Raw positions count header views. Only a non-negative converted position is used as an
		// item index.
		position = ListPositionUtils.getDataPosition(listView.getHeaderViewsCount(), position,
				adapter.getCount());
		if (position >= 0) {
			UserClassInfo cls = adapter.getItem(position);
			selectedClassId = cls.getClassId();
			// "class_info" carries the int class id here, which ClassMessageActivity reads with
			// getIntExtra.
			startActivityForResult(
					new Intent(getActivity(), ClassMessageActivity.class).putExtra(
							"class_info", selectedClassId).putExtra(
							"title", cls.getClassName()), 1);
		}
	}
	
	class ClassListAdapter extends DataAdapter<UserClassInfo> {

		public ClassListAdapter(Context context) {
			super(context);
		}

		@Override
		protected View createItemView(LayoutInflater inflater, ViewGroup parent) {
			View v = inflater.inflate(R.layout.class_info_item_layout, null,
					false);
			// The holder is kept as the tag so binding does not look up the child views again.
			v.setTag(new ClassItemHolder(v));
			return v;
		}

		@Override
		protected void bindItemView(View v, UserClassInfo item, int position,
				ViewGroup parent) {
			ClassItemHolder holder = (ClassItemHolder) v.getTag();
			int iconSize = DisplayUtils.dpToPx(54);
			ImageLoader.displayImage(holder.avatar, item.getAvatar(), iconSize, iconSize,
					R.drawable.icon_setting_avatar_default);
			holder.nickname.setText(item.getClassName());
			// INVISIBLE rather than GONE keeps the row layout the same whether or not the badge
			// shows.
			holder.unreadCount
					.setVisibility(selectedClassId != item.getClassId()
							&& item.getUnRed() > 0 ? View.VISIBLE : View.INVISIBLE);
			holder.unreadCount.setText(String.format("%d", item.getUnRed()));
			// A voice message wins over text content. With neither, the preview is empty.
			if (!TextUtils.isEmpty(item.getVoice())) {
				holder.latestMessage.setText("[语音]");
			} else if (!TextUtils.isEmpty(item.getContent())) {
			    SpannableString ss = new SpannableString(item.getContent());
			    holder.latestMessage.setText(EmoticonManager.getInstance().toSpannable(
                      getActivity(), ss));
			} else {
				holder.latestMessage.setText("");
			}
			// Only month and day are shown, e.g. "03-07", with no year or time of day.
			holder.time.setText(TimeUtils.formatMillis(item.getTime() * 1000,
					"MM-dd"));
			holder.silenceIcon.setVisibility(item
					.getIsBan() ? View.VISIBLE
					: View.GONE);
		}
	}
	
	class ClassItemHolder {
		
		ImageView avatar;
		
		TextView unreadCount;
		
		TextView nickname;
		
		TextView time;
		
		ImageView silenceIcon;
		
		TextView latestMessage;
		
		public ClassItemHolder(View root) {
			avatar = (ImageView) root.findViewById(R.id.relation_avatar);
			unreadCount = (TextView) root.findViewById(R.id.message_count);
			nickname = (TextView) root.findViewById(R.id.relation_nickname);
			time = (TextView) root.findViewById(R.id._time);
			silenceIcon = (ImageView) root.findViewById(R.id._silence);
			latestMessage = (TextView) root.findViewById(R.id.latest_message);
		}
		
	}
	
}
