/*
 * Builds the classroom settings screen with a "提交" action and three looked-up views; tapping the
 * action only runs the superclass handler.
 */
package com.mellatec.dafan.app.course.classroom;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.dafan.R;

public class ClassRoomSettingActivity extends StickActionBarActivity {

    private ImageView enableIcon;
    private TextView micOrderView;
    private TextView micDelayView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("课堂设置");
        setActionText("提交");
        setContentView(R.layout.class_room_setting_layout);
        enableIcon = (ImageView) findViewById(R.id.class_setting_txt_enable);
        micOrderView = (TextView) findViewById(R.id.class_setting_mic_order);
        micDelayView = (TextView) findViewById(R.id.class_setting_mic_delay);
    }

    @Override
    protected void onActionClicked() {
        super.onActionClicked();
    }

    /**
     * Launches with no extras, so the screen takes nothing from the caller.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, ClassRoomSettingActivity.class));
    }
}
