package com.mellatec.common;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Tab content for a TabHost whose tabs only show their labels: each tab gets an empty view, and
 * the pages themselves are shown elsewhere (a ViewPager kept in step with the tabs).
 */
public class ActivityTabContent implements TabHost.TabContentFactory {

    private Context context;

    public ActivityTabContent(Context context) {
        this.context = context;
    }

    @Override
    public View createTabContent(String tag) {
        return new View(context);
    }
}
