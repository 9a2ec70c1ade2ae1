/*
 * Displays a fixed explanation of how income is earned, how it is settled and whom to contact,
 * under the title "说明". start opens the screen from any Context.
 */
package com.mellatec.dafan.app.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.dafan.R;

/**
 * 收入说明
 */
public class IncomeIntroActivity extends StickActionBarActivity {

    /**
     * Tab characters and blank lines give each paragraph an indent and spacing in a plain
     * TextView.
     */
    private static final String INTRO_TEXT = "\n"
            + "\t\t在示例学堂，你可以通过成为代理或者授课老师来获得收入。"
            + "报名参加课程的学员将自动获得示例学堂的课程代理资格，您可以向朋友/同事/同学推荐我们的培训课程来获得收入，"
            + "每推荐成功一位，将能获得不低于50元的代理奖励金。" + "\n"
            + "\n"
            + "\t\t您可以随时查询您的收入明细，由于银行结算的问题，可能会存在收入延迟到账问题。"
            + "\n"
            + "\n"
            + "\t\t感谢您对示例学堂的贡献，如果您对收入明细有任何疑问，请随时联系我们的工作人员。"
            + "\n"
            + "\n"
            + "\t\t联系电话：400-000-0000" + "\n";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("说明");
        setContentView(R.layout.income_intro_layout);
        TextView introText = (TextView) findViewById(R.id.intro);
        introText.setText(INTRO_TEXT);
    }

    /**
     * Uses plain startActivity because the screen returns no result.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, IncomeIntroActivity.class);
        context.startActivity(starter);
    }
}
