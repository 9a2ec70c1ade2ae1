/*
 * Hosts playback of one chapter, swapping a read fragment and a practice fragment in the same
 * container and keeping whichever exists fed with the chapter's section list. The chapter, the
 * starting section index and the prepare flag come from intent extras, and onCreate routes through
 * onNewIntent so a first launch and a relaunch take one path. Sections are loaded from the disk
 * cache first and then from the network; each loaded list is pushed to the live fragments, and a
 * network result is also written back to the cache under the chapter key. The action button
 * toggles the mode, carrying the read fragment's current section index into the arguments of the
 * new fragment.
 */
package com.mellatec.dafan.app.garden;

import diskcache.DiskCache;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.view.LoadingView;
import com.mellatec.dafan.R;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.SelfStudyAPI;
import com.mellatec.dafan.core.data.ChapterInfo;
import com.mellatec.dafan.core.data.ChapterResult;
import com.mellatec.dafan.core.data.SectionInfo;

import java.io.File;
import java.util.List;

public class CoursePlayActivity extends StickActionBarActivity {

	public static final String SECTION_ID_KEY = "param_section_id";
	public static final String FINISHED_SECTION_KEY = "finished_section";
	/**
	 * Joined with the chapter id to form both the cache key and the cache file name, e.g. id 12
	 * gives "object_key_chapter_12".
	 */
	public static final String CHAPTER_KEY_PREFIX = "object_key_chapter_";
	
	private static final int MODE_READ = 0;
	private static final int MODE_PRACTICE = 1;
	
	private ChapterInfo chapter;
	/**
	 * Section index handed to every new fragment; refreshed from the read fragment just before
	 * leaving read mode.
	 */
	private int position;
	private LoadingView stateLayout;
	
	private CourseReadFragment readFragment;
	private CoursePracticeFragment practiceFragment;
	private List<SectionInfo> sections;
	private boolean isPrepare = false;
	
	private int currentMode = MODE_READ;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.course_play_layout);
		
        // A retry goes straight to the network and skips the disk cache.
        stateLayout = new LoadingView(this, new LoadingView.OnRetryListener() {
			@Override
			public void onRetry() {
				stateLayout.showLoading(null);
				fetchChapterInfo();
			}
		}, (ViewGroup) this.getContentContainer());
        // Stays hidden at start; it is only shown as an error when a network failure leaves no
        // sections at all.
        stateLayout.hide();
		
		onNewIntent(getIntent());
	}
	
	/**
	 * Requires chapter to be set, which onNewIntent does before loadSections runs.
	 */
	private String buildChapterKey(){
		return CHAPTER_KEY_PREFIX + chapter.getId();
	}
	
	/**
	 * Static and independent of activity state; for chapter id 12 it yields <public external
	 * dir>/dafan/course/object_key_chapter_12.obj.
	 */
	public static String getChapterCachePath(ChapterInfo info){
		return Environment.getExternalStoragePublicDirectory("dafan").getAbsolutePath() + File.separator + "course/"+ CHAPTER_KEY_PREFIX + info.getId() + ".obj";
	}
	
	// 先读本地缓存，再请求网络更新
	private void loadSections(){
		DiskCache.getInstance().loadFromCacheDir(buildChapterKey(),new DiskCache.LoadCallback<List<SectionInfo>>() {

			@Override
			public void onLoaded(List<SectionInfo> item) {
				// A null item means nothing was cached; the network fetch below still runs, so
				// cached data appears first and is then replaced.
				if(item != null){
					sections = item;
					
					if(stateLayout != null){
						stateLayout.hide();
					}
					
					if(readFragment != null){
						readFragment.setSections(sections);
					}
					
					if(practiceFragment != null){
						practiceFragment.setSections(sections);
					}
				}
				
				fetchChapterInfo();
			}
		});
	}
	
	private void fetchChapterInfo(){
		SelfStudyAPI.requestChapterInfo(chapter.getId(), new BaseAPI.APIRequestListener<ChapterResult>() {
			@Override
			public void onAPIRequestSuccess(ChapterResult result) {
				if(stateLayout != null){
					stateLayout.hide();
				}

				// The fresh list replaces the cached one in memory and on disk.
				sections = result.getChapterInfo().getSectionInfos();
				DiskCache.getInstance().saveToCacheDir(buildChapterKey(), sections);
				if(readFragment != null){
					readFragment.setSections(sections);
				}
				
				if(practiceFragment != null){
					practiceFragment.setSections(sections);
				}
			}

			@Override
			public void onAPIRequestFail(ChapterResult result, String message) {
				// A failure only shows the error view when nothing is displayed yet; an earlier
				// cached list keeps the screen usable.
				if(sections == null || sections.isEmpty()){
					if(stateLayout != null){
						stateLayout.showError(null);
					}
				}else{
					if(stateLayout != null){
						stateLayout.hide();
					}
				}
			}
		});
	}
	
	@Override
	protected void onActionClicked() {
		super.onActionClicked();
		toggleMode();
	}
	
	private void toggleMode(){
		// The index is captured before the read fragment is replaced so the practice fragment
		// opens on the same section; leaving practice mode keeps the last captured value.
		if(readFragment != null && currentMode == MODE_READ){
			position = readFragment.getSectionIndex();
		}
		
		if(currentMode == MODE_READ){
			currentMode = MODE_PRACTICE;
			showFragment(currentMode);
		}else{
			currentMode = MODE_READ;
			showFragment(currentMode);
		}
		
		// Fragments created by showFragment start without a list, so the already loaded one is
		// handed over here instead of waiting for another load.
		if(sections != null){
			if(readFragment != null){
				readFragment.setSections(sections);
			}
			
			if(practiceFragment != null){
				practiceFragment.setSections(sections);
			}
		}
	}
	
	private void showFragment(int mode){
		if(mode == MODE_READ){
			setActionText("复读模式");
			Bundle b = new Bundle();
			b.putSerializable("chapter_info", chapter);
			b.putInt("position", position);
			readFragment = (CourseReadFragment) Fragment.instantiate(this, CourseReadFragment.class.getName(), b);
			getSupportFragmentManager().beginTransaction().replace(R.id.course_play_layout, readFragment).commit();
		}else{
			// The read fragment's audio is stopped before it is replaced so it does not keep
			// playing under the practice view.
			if(readFragment != null){
				readFragment.stopPlayback();
			}
			setActionText("顺序播放");
			Bundle b = new Bundle();
			b.putSerializable("chapter_info", chapter);
			b.putInt("position", position);
			practiceFragment = (CoursePracticeFragment) Fragment.instantiate(this, CoursePracticeFragment.class.getName(), b);
			getSupportFragmentManager().beginTransaction().replace(R.id.course_play_layout, practiceFragment).commit();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Prepare mode opens the read fragment without touching currentMode; otherwise the
		// fragment for currentMode is shown, which is read mode on a first launch.
		if(intent != null){
			chapter = (ChapterInfo) intent.getSerializableExtra("chapter_info");
			position = intent.getIntExtra("position", 0);
			isPrepare = intent.getBooleanExtra("is_prepare", false);
			if(isPrepare){
				// 预习：直接显示复读页面
				Bundle b = new Bundle();
				b.putSerializable("chapter_info", chapter);
				b.putInt("position", position);
				readFragment = (CourseReadFragment) Fragment.instantiate(this, CourseReadFragment.class.getName(), b);
				getSupportFragmentManager().beginTransaction().replace(R.id.course_play_layout, readFragment).commit();
			}else{
				showFragment(currentMode);
			}
			
			loadSections();
		}
	}
	
	public static void start(Context con, ChapterInfo chapter, int sectionIndex, boolean isPrepare){
		// The extra keys match the ones read back in onNewIntent.
		con.startActivity(new Intent(con, CoursePlayActivity.class).putExtra("chapter_info", chapter).putExtra("position", sectionIndex).putExtra("is_prepare", isPrepare));
	}
	
	public static void startForResult(Activity act, ChapterInfo chapter, int sectionIndex, boolean isPrepare, int requestCode){
		act.startActivityForResult(new Intent(act, CoursePlayActivity.class).putExtra("chapter_info", chapter).putExtra("position", sectionIndex).putExtra("is_prepare", isPrepare), requestCode);
	}
}
