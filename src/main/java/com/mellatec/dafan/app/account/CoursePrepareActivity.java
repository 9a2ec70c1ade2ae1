/*
 * Shows the preview sections of a course, loaded from CourseAPI for the course id in the launch
 * intent, and marks sections as prepared. onCreate builds the list and a LoadingView, then passes
 * the intent to onNewIntent. onNewIntent reads the id and calls loadPrepareLesson, whose success
 * stores lessonInfo and sections and refreshes the title and adapter. Tapping a section opens
 * CoursePlayActivity. A "finished_section" broadcast marks the matching section prepared in the
 * sections list and reports it to the server with retries; the receiver is registered from
 * onCreate to onDestroy.
 */
package com.mellatec.dafan.app.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.common.view.LoadingView;
import com.mellatec.dafan.R;
import adapter.DataAdapter;
import com.mellatec.dafan.app.garden.CoursePlayActivity;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.CourseAPI;
import com.mellatec.dafan.core.data.BaseData;
import com.mellatec.dafan.core.data.ChapterInfo;
import com.mellatec.dafan.core.data.PrepareLessonResult;
import com.mellatec.dafan.core.data.PrepareLessonResult.PrepareLessonInfo;
import com.mellatec.dafan.core.data.PrepareLessonResult.PrepareSection;

import java.util.ArrayList;
import java.util.List;

public class CoursePrepareActivity extends StickActionBarActivity implements AdapterView.OnItemClickListener{
	
	private TextView titleView2;
	private ListView sectionListView;
	private SectionAdapter sectionAdapter;
	
	private int courseId;
	private PrepareLessonInfo lessonInfo;
	/**
	 * Replaced by the server's list on each successful load; the broadcast receiver searches this
	 * list to mark a section prepared.
	 */
	private List<PrepareSection> sections=new ArrayList<PrepareSection>();
	
	private LoadingView loadingDialog;
	
	private static final int REQUEST_CODE=1;
	
	private BroadcastReceiver finishedReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("finished_section".equals(intent.getAction())) {
				// A missing extra gives 0, so only a section with id 0 would be marked, and the
				// report below is sent whether or not any section matched.
				int id=intent.getIntExtra("param_section_id", 0);
				for (PrepareSection section:sections) {
					if (section.getId()==id) {
						section.setIsPrepared(true);
						break;
					}
				}
				if (sectionAdapter!=null) {
					sectionAdapter.notifyDataSetChanged();
				}
				reportPrepareFinished(id);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle("课前预习");
		
		setContentView(R.layout.course_prepare_layout);
		
		titleView2=(TextView) findViewById(R.id.p_title);
		sectionListView=(ListView) findViewById(R.id.p_section_listview);
		sectionListView.setOnItemClickListener(this);
		sectionAdapter=new SectionAdapter(this);
		sectionListView.setAdapter(sectionAdapter);
		
		
		loadingDialog=new LoadingView(this, new LoadingView.OnRetryListener() {
			@Override
			public void onRetry() {
				// Retry shows the spinner again and reloads the same courseId.
				loadingDialog.showLoading(null);
				loadPrepareLesson(courseId);
			}
		}, (ViewGroup) getContentContainer());
		
		// The launch intent goes through the same path as a reused instance, so the course id is
		// read and loaded in one place.
		onNewIntent(getIntent());
		
		registerReceiver(finishedReceiver, new IntentFilter("finished_section"));
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent!=null) {
			// With a null intent the previous courseId is reloaded, which is 0 on a first launch.
			courseId=intent.getIntExtra("course_id", 0);
		}
		loadPrepareLesson(courseId);
	}
	
	private void updateView() {
		titleView2.setText(lessonInfo.getChapterContent());
		sectionAdapter.setItems(sections);
	}
	
	/**
	 * Counts attempts in reportPrepareFinished, and every report shares this one counter. The
	 * first call sets it to 1; after the fifth failed attempt it is 5, so no further call is made
	 * and it resets to 0. A success also resets it.
	 */
	private int retryCount=0;
	
	// reports a finished section, retrying up to five times on failure
	private void reportPrepareFinished(final int sectionId) {
		retryCount++;
		CourseAPI.finishPrepare(sectionId, new BaseAPI.APIRequestListener<BaseData>() {
			@Override
			public void onAPIRequestSuccess(BaseData result) {
				retryCount=0;
			}
			
			@Override
			public void onAPIRequestFail(BaseData result, String errMsg) {
				if (retryCount<5) {
					reportPrepareFinished(sectionId);
				}else {
					retryCount=0;
				}
			}
		});
	}
	
	private void loadPrepareLesson(int cid) {
		loadingDialog.showLoading(null);
		CourseAPI.requestPrepareLesson(cid, new BaseAPI.APIRequestListener<PrepareLessonResult>() {
			@Override
			public void onAPIRequestSuccess(PrepareLessonResult result) {
				lessonInfo=result.getPrepareLessonInfo();
				sections=lessonInfo.getPrepareSectionList();
				// updateView reads lessonInfo, so it may run only after a successful result has
				// set it.
				updateView();
				if (loadingDialog!=null) loadingDialog.hide();
			}
			
			@Override
			public void onAPIRequestFail(PrepareLessonResult result, String errMsg) {
				// Shows the error state, whose retry listener calls loadPrepareLesson again.
				if (loadingDialog!=null) loadingDialog.showError(null);
				ToastUtils.showToast(result.getMessage());
			}
		});
	}
	 
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		PrepareSection section=sectionAdapter.getItem(position);
		ChapterInfo chapterInfo=new ChapterInfo();
		// The player receives a chapter built from lessonInfo plus the tapped list position, and
		// its result comes back under REQUEST_CODE.
		chapterInfo.setId(lessonInfo.getChapterId());
		chapterInfo.setContent(lessonInfo.getChapterContent());
		
		CoursePlayActivity.startForResult(this, chapterInfo, position, true, REQUEST_CODE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate; a receiver left registered would leak the
		// activity.
		unregisterReceiver(finishedReceiver);
	}
	
	public static void start(Context context, int courseId) {
		context.startActivity(new Intent(context, CoursePrepareActivity.class)
			.putExtra("course_id", courseId));
	}
	
	class SectionViewHolder {
		private TextView titleView;
		private TextView statusView;
		
		public SectionViewHolder(View v) {
			titleView=(TextView) v.findViewById(R.id.p_section_title);
			statusView=(TextView) v.findViewById(R.id.p_section_status);
		}
	}
	
	class SectionAdapter extends DataAdapter<PrepareSection>{

		public SectionAdapter(Context context) {
			super(context);
		}

		@Override
		protected View createItemView(LayoutInflater inflater, ViewGroup parent) {
			View v=inflater.inflate(R.layout.prepare_item_layout, null, false);
			v.setTag(new SectionViewHolder(v));
			return v;
		}

		@Override
		protected void bindItemView(View v, PrepareSection item, int position,
				ViewGroup parent) {
			
			SectionViewHolder holder=(SectionViewHolder) v.getTag();
			// Rows are numbered from 1, so position 0 with title T shows 第1节：T.
			holder.titleView.setText(String.format("第%d节：%s", position+1, item.getTitle()));
			// The status label and background follow isPrepared, which the broadcast receiver
			// sets.
			if (item.getIsPrepared()) {
				holder.statusView.setBackgroundResource(R.drawable.bg_has_prepared);
				holder.statusView.setText("已预习");
			}else {
				holder.statusView.setBackgroundResource(R.drawable.bg_to_prepare);
				holder.statusView.setText("预习");
			}
			
		}
		
	}
	
}
