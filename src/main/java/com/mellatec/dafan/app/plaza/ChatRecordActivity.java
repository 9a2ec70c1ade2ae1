/*
 * Sets up the chat record screen: it sets the page title, uses the shared simple list layout and
 * attaches a LoadingView to the content container for loading and error states. The activity
 * implements AdapterView.OnItemClickListener and declares RecordAdapter, a DataAdapter over
 * ChatInfo entries.
 */
package com.mellatec.dafan.app.plaza;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import adapter.DataAdapter;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.view.LoadingView;
import com.mellatec.dafan.R;
import com.mellatec.dafan.core.data.ChatInfo;

public class ChatRecordActivity extends StickActionBarActivity implements
		AdapterView.OnItemClickListener{
	private ListView listView;
	private LoadingView emptyView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("陪练纪录");
		setContentView(R.layout.simple_list_layout);
		listView = (ListView)findViewById(R.id.simple_listview);
        // The LoadingView is given getContentContainer() as its parent rather than the list view.
        emptyView = new LoadingView(this, new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
            }
        }, (ViewGroup) getContentContainer());
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}

	private void loadRecords(){
		
	}
	
	/**
	 * Binds ChatInfo records to row views through DataAdapter's createItemView and bindItemView
	 * pair.
	 */
	private class RecordAdapter extends DataAdapter<ChatInfo> {

		public RecordAdapter(Context context) {
			super(context);
		}

		@Override
		protected View createItemView(LayoutInflater inflater, ViewGroup parent) {
			return null;
		}

		@Override
		protected void bindItemView(View view, ChatInfo item, int position,
				ViewGroup parent) {
			
		}

	}
}
