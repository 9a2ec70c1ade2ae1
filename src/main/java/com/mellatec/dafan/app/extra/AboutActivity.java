/*
 * Shows a static about screen: the action bar's icon and text actions are hidden, and the
 * about_version label is filled by formatting AppInfo.appName after a fixed label prefix.
 */
package com.mellatec.dafan.app.extra;

import android.os.Bundle;
import android.widget.TextView;

import com.mellatec.common.AppInfo;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.dafan.R;

public class AboutActivity extends StickActionBarActivity {

    private TextView versionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("关于产品");
        setActionIconVisible(false);
        setActionTextVisible(false);
        setContentView(R.layout.about);
        versionText = (TextView) findViewById(R.id.about_version);
        versionText.setText(String.format("版本：%s", AppInfo.appName));
    }
}
