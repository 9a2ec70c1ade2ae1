/*
 * Shows the service terms as fixed text in one TextView under the title bar, with the bar's action
 * icon and text hidden.
 */
package com.mellatec.dafan.app.account;

import android.os.Bundle;
import android.widget.TextView;

import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.dafan.R;

/**
 * 服务条款
 */
public class ServiceClauseActivity extends StickActionBarActivity {

	private TextView clauseView;
	/**
	 * Set once in onCreate. Numbered headings and paragraphs are separated only by newlines.
	 */
	private static final String CLAUSE_TEXT = "欢迎使用示例学堂。注册或使用本应用即表示您已阅读并同意以下条款：\n" +
										" \n" +
										"1.账号\n" +
										"您需使用本人手机号码注册，并妥善保管账号和密码。因您保管不当造成的损失由您自行承担。\n" +
										"2.使用规范\n" +
										"您在课堂、频道、班级圈和私聊中发布的文字、语音和图片须遵守法律法规，不得含有违法、侮辱、骚扰或广告内容。" +
										"违反规定的，我们有权删除相关内容，并禁言或封停账号。\n" +
										"3.课程与付费\n" +
										"课程报名、会员和练习时间均以页面显示的价格为准。已开始的课程和已使用的练习时间不予退还。\n" +
										"4.老师认证与频道申请\n" +
										"申请老师认证或创建频道时，您需提供真实信息。我们会审核您的申请，并有权拒绝不符合要求的申请。\n" +
										"5.隐私\n" +
										"我们只为提供服务而收集必要的信息，未经您的同意不会向第三方提供，法律另有规定的除外。\n" +
										"6.免责\n" +
										"因网络故障、设备问题或不可抗力导致服务中断的，我们不承担责任，但会尽快恢复服务。\n" +
										"7.条款修改\n" +
										"我们可能会修改本条款，修改后的条款在应用内公布后生效。继续使用本应用即表示您接受修改后的条款。";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both action items are hidden, so the bar shows only the title.
		setActionIconVisible(false);
		setActionTextVisible(false);
		setTitle("服务条款");
		setContentView(R.layout.service_clause_layout);
		clauseView = (TextView) findViewById(R.id.clause_txt);
		clauseView.setText(CLAUSE_TEXT);
	}

}
