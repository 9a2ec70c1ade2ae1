package com.mellatec.dafan.app.plaza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.dafan.R;

/**
 * Entry of a channel application: shows the rules, and agreeing opens CreateRoomInputActivity.
 * The application is held in the static fields below while CreateRoomInputActivity fills them in
 * and submits them.
 */
public class CreateRoomActivity extends StickActionBarActivity {

    private static final int REQUEST_CODE_CREATE_ROOM = 11;

    private static final String STATEMENT_TEXT = "申请创建频道须知：\n"
            + "\n"
            + "1.频道名称和频道介绍不得含有违法、广告或不文明的内容；\n"
            + "2.请留下真实的手机号码，QQ号码可以不填；\n"
            + "3.请上传一张图片作为频道图标；\n"
            + "4.频道创建者负责管理频道内的发言，可以导入话题、禁止成员文聊或语音。\n"
            + "\n"
            + "提交申请后，我们会尽快审核，审核通过后工作人员将与您联系。";

    public static String inputName = "";
    public static String inputPhone = "";
    public static String inputQq = "";
    public static String inputComment = "";
    /** 频道图标的本地路径 */
    public static String iconPath = "";
    /** 上传后频道图标的地址 */
    public static String iconUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("创建频道");
        setContentView(R.layout.create_room_regular_layout);

        ((TextView) findViewById(R.id.statement_content)).setText(STATEMENT_TEXT);
        findViewById(R.id._agree_button).setOnClickListener(this);

        // A new application starts empty, like the input form. A screen recreated while the form
        // is open keeps what was entered.
        if (savedInstanceState == null) {
            inputName = "";
            inputPhone = "";
            inputQq = "";
            inputComment = "";
            iconPath = "";
            iconUrl = "";
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id._agree_button) {
            CreateRoomInputActivity.startCreateRoomForResult(this, REQUEST_CODE_CREATE_ROOM);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The input screen sends param_result once the application has been accepted.
        if (requestCode == REQUEST_CODE_CREATE_ROOM && resultCode == Activity.RESULT_OK
                && data != null && data.getBooleanExtra("param_result", false)) {
            finish();
        }
    }
}
