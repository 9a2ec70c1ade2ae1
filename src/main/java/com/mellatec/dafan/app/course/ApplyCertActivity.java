package com.mellatec.dafan.app.course;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.dafan.R;

/**
 * Entry of the teacher certification: shows the agreement, and agreeing opens ApplyInfoActivity.
 * The application itself is held in the static fields below while ApplyInfoActivity and
 * ApplyPhotoActivity fill it in; ApplyPhotoActivity submits it.
 */
public class ApplyCertActivity extends StickActionBarActivity {
    private static final int REQUEST_CODE_APPLY = 20;

    private static final String PROTOCOL_TEXT = "成为示例学堂认证老师，您需要：\n"
            + "\n"
            + "1.填写真实姓名、居住地、居住年限、出生地和职业；\n"
            + "2.上传本人身份证照片，并留下可以联系到您的手机号码；\n"
            + "3.保证所填信息真实有效。\n"
            + "\n"
            + "我们会在收到申请后尽快审核，审核期间工作人员将通过您留下的手机号码与您联系。"
            + "您的身份证照片只用于审核，不会公开。";

    // The names below do not match what they hold; the comments give the content.
    /** 姓名 */
    public static String draftText = "";
    /** 手机号码 */
    public static String courseSubject = "";
    /** 居住地省份id */
    public static int savedCountU;
    /** 居住地城市id */
    public static int savedCountV;
    /** 居住年限 */
    public static int savedCountW;
    /** 出生地省份id */
    public static int savedCountX;
    /** 出生地城市id */
    public static int savedCountY;
    /** 职业 */
    public static String savedTextZ = "";
    /** 备注 */
    public static String savedTextA = "";
    /** 身份证照片的本地路径 */
    public static String courseTitle = "";
    /** 上传后身份证照片的地址 */
    public static String teacherName = "";

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTitle("老师认证");
        setContentView(R.layout.apply_cert_layout);

        ((TextView) findViewById(R.id.cert_protocol_content)).setText(PROTOCOL_TEXT);
        findViewById(R.id.apply_agree_button).setOnClickListener(this);

        // A new application starts empty, like the form screens it opens. A screen recreated
        // while the form is open keeps what was entered.
        if (bundle == null) {
            draftText = "";
            courseSubject = "";
            savedCountU = 0;
            savedCountV = 0;
            savedCountW = 0;
            savedCountX = 0;
            savedCountY = 0;
            savedTextZ = "";
            savedTextA = "";
            courseTitle = "";
            teacherName = "";
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.apply_agree_button) {
            ApplyInfoActivity.start(this, REQUEST_CODE_APPLY);
        }
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, ApplyCertActivity.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ApplyInfoActivity passes param_result on once the application has been submitted.
        if (requestCode == REQUEST_CODE_APPLY && resultCode == RESULT_OK && data != null
                && data.getBooleanExtra("param_result", false)) {
            finish();
        }
    }
}
