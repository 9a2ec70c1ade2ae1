/*
 * A screen titled 最近联系人 whose only content is a PrivateMessageListFragment, placed into the
 * latest_visit container.
 */
package com.mellatec.dafan.app.plaza;

import android.os.Bundle;

import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.dafan.R;
import com.mellatec.dafan.app.relation.PrivateMessageListFragment;

public class LatestVisitActivity extends StickActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("最近联系人");
		setContentView(R.layout.latest_visit_layout);
		// replace removes whatever the container already holds, including a fragment restored
		// after recreation, before the new list fragment is added.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.latest_visit, new PrivateMessageListFragment())
				.commit();
	}

}
