/*
 * Lets the user sign up for a course and pay for it through Alipay. On create it requests the
 * sign-up parameters; once they arrive, bindCourseInfo fills in the text and attaches the two pay
 * buttons. payCourse asks the server for an order, runs the Alipay payment on a worker thread and,
 * if the client reports success, hands off to the handler. The handler polls the server for the
 * order result using the shared outTradeNo and pollCount fields. A confirmed payment updates the
 * account, sets RESULT_OK and finishes the screen once user info has been refreshed.
 */
package com.mellatec.dafan.app.course;

import payment.PayResult;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.dafan.R;
import com.mellatec.dafan.core.api.AliPayAPI;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.CourseAPI;
import com.mellatec.dafan.core.data.AliPayInfoResult;
import com.mellatec.dafan.core.data.AliPayResultResult;
import com.mellatec.dafan.core.data.SignParamInfo;
import com.mellatec.dafan.core.data.SignParamResult;

import account.AccountManager;
import ui.dialog.WaitingDialog;

public class QuickApplyActivity extends StickActionBarActivity {
    private static final int QUERY_PAY_MSG = 1;
    private static final boolean DEBUG = false;
    private WaitingDialog progressDialog;
    /**
     * This stays null until the sign-up parameters load. The pay buttons get their listeners only
     * after it is set.
     */
    private SignParamInfo signParamInfo;
    private TextView titleText;
    private TextView detailText;
    private EditText phoneInput;
    private TextView applyButton;

    private EditText inviteInput;
    private TextView inviteButton;

    @Override
    protected void onCreate(Bundle bundle){
        super.onCreate(bundle);
        setTitle("快速报名");
        setActionText("课程详情");
        setContentView(R.layout.quick_pay_layout);

        titleText = (TextView) findViewById(R.id.course_title);
        detailText = (TextView) findViewById(R.id.course_detail);

        phoneInput = (EditText) findViewById(R.id.phone_input);
        applyButton = (TextView) findViewById(R.id.apply_full);

        inviteInput = (EditText) findViewById(R.id.invite_input);
        inviteButton = (TextView) findViewById(R.id.apply_invite);

        // Limits the phone field to 11 characters.
        phoneInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});

        // Tapping the background hides the soft keyboard when a view has focus.
        findViewById(R.id.main_).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if(getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            }
        });

        loadSignParams();
    }

    public static void start(Context context){
        context.startActivity(new Intent(context, QuickApplyActivity.class));
    }

    /**
     * The action bar button opens the course introduction screen.
     */
    @Override
    protected void onActionClicked() {
        super.onActionClicked();
        CourseIntroActivity.start(this);
    }

    private void bindCourseInfo(){
        titleText.setText(String.format("欢迎报名<%s>", signParamInfo.getCourseName()));
        detailText.setText(String.format("本课程包含%d个课时，每个课时%d个小时，报名后我们的工作人员会和您联系，确定适合你上课的时间段和老师", signParamInfo.getCourseHour(), signParamInfo.getClassTime()));
        applyButton.setText(String.format("我没有邀请码，支付%d", signParamInfo.getPrice()));
        inviteButton.setText(String.format("支付%d", signParamInfo.getInvitePrice()));
        // The full-price button pays without an invite code, and the invite button pays the invite
        // price.
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payCourse(false);
            }
        });
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payCourse(true);
            }
        });
    }

    private void payCourse(boolean isInvite){
        final String inviteCode = inviteInput.getText().toString().trim();
        // An invite payment needs a non-empty code. A full-price payment sends whatever was typed
        // in that field, which may be empty.
        if(isInvite && TextUtils.isEmpty(inviteCode)){
            ToastUtils.showToast("请输入邀请码");
        }else{
            progressDialog = new WaitingDialog(this);
            progressDialog.setMessage("正在处理，请稍后...");
            progressDialog.show();
            // The amount is the invite price or the full price depending on the button, and the
            // trimmed phone number is sent with the order.
            AliPayAPI.payCourse(0, inviteCode, isInvite ? signParamInfo.getInvitePrice() : signParamInfo.getPrice(),
                phoneInput.getText().toString().trim(), new BaseAPI.APIRequestListener<AliPayInfoResult>() {
                @Override
                public void onAPIRequestSuccess(AliPayInfoResult result) {
                    handleSuccess(result);
                }

                @Override
                public void onAPIRequestFail(AliPayInfoResult result, String errMsg) {
                    handleFailure(result, errMsg);
                }

                public void handleSuccess(AliPayInfoResult result){
                    if(progressDialog != null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    final AliPayInfoResult.AliPayInfo info = result.getAliPayInfo();
                    // If there is no pay info, the dialog is closed and nothing further happens.
                    if(info != null) {
                        // Stored so the handler's polling queries can use it.
                        outTradeNo = info.getOutTradeNo();
                        //弹支付宝
                        new Thread() {
                            @Override
                            public void run() {
                                // AliPay.pay blocks until the payment UI returns, so it runs off
                                // the main thread. The handler was created on the main thread, so
                                // the delayed query message is handled there.
                                String string = new AliPay(QuickApplyActivity.this, handler).pay(info.getParams());
                                PayResult resultChecker = new PayResult(string);
                                // Only a client-side success starts polling. pollCount is reset so
                                // the server gets up to five queries, the first after 1 second.
                                if (resultChecker.isSuccess()) {
                                    pollCount = 0;
                                    handler.sendEmptyMessageDelayed(QUERY_PAY_MSG, 1000);
                                }
                            }
                        }.start();
                    }
                }

                public void handleFailure(AliPayInfoResult result, String errMsg){
                    if(progressDialog != null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    // Shows the message carried by the failed result.
                    ToastUtils.showToast(result.getMessage());
                }
            });
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        // The waiting dialog is closed when the screen pauses.
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Drops any queued poll so no query runs after the screen is destroyed.
        handler.removeMessages(QUERY_PAY_MSG);
    }

    private String outTradeNo;
    /**
     * Counts the poll messages handled since the last reset.
     */
    private int pollCount = 0;
    // polls the server for the payment result, giving up after five attempts
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message message){
            switch (message.what) {
                case QUERY_PAY_MSG:
                    // Trace: with pollCount at 0 through 4, each message sends a query and is then
                    // counted. If all five fail, the message seen with pollCount 5 shows the
                    // failure toast instead. An empty outTradeNo also takes the failure branch.
                    if(pollCount < 5 && !TextUtils.isEmpty(outTradeNo)) {
                        AliPayAPI.getPayResult(outTradeNo, new BaseAPI.APIRequestListener<AliPayResultResult>() {
                            @Override
                            public void onAPIRequestSuccess(AliPayResultResult result) {
                                handleSuccess(result);
                            }

                            @Override
                            public void onAPIRequestFail(AliPayResultResult result, String errMsg) {
                                handleFailure(result, errMsg);
                            }

                            public void handleSuccess(AliPayResultResult result){
                                AliPayResultResult.AliPayResult aliPayResult = result.getAliPayResult();
                                // Success is applied only while a user is logged in. The cached
                                // user gets the full course price as cost, and listeners are
                                // notified.
                                if(aliPayResult != null && aliPayResult.getIsSuccess() && AccountManager.getInstance().isLoggedIn()){
                                    AccountManager.getInstance().getUserInfo().setCost(signParamInfo.getPrice());
                                    AccountManager.getInstance().notifyUserChanged();
                                    //报名成功
                                    pollCount = 0;
                                    ToastUtils.showToast("报名成功");
                                    setResult(RESULT_OK, new Intent().putExtra("apply_result", true));
                                    // The screen finishes only after the user info request reports
                                    // that it has finished.
                                    AccountManager.getInstance().requestUserInfo(new AccountManager.RefreshCallback() {
                                        @Override
                                        public void onFinished() {
                                            finish();
                                        }
                                    });
                                }
                                // A missing or unconfirmed result schedules the next query 2
                                // seconds later. A confirmed payment with no logged-in user stops
                                // polling without any message.
                                if(aliPayResult == null || !aliPayResult.getIsSuccess()){
                                    handler.sendEmptyMessageDelayed(QUERY_PAY_MSG, 2000);
                                }
                            }

                            public void handleFailure(AliPayResultResult result, String errMsg){
                                // A failed query is also retried after 2 seconds.
                                handler.sendEmptyMessageDelayed(QUERY_PAY_MSG, 2000);
                            }
                        });
                    }else{
                        ToastUtils.showToast("报名失败，请再试一次");
                    }
                    // Counted on every poll message, including the one that shows the failure
                    // toast.
                    pollCount ++;
                    break;
            }
        }
    };

    private void loadSignParams(){
        CourseAPI.requestSignParams(new BaseAPI.APIRequestListener<SignParamResult>() {
            @Override
            public void onAPIRequestSuccess(SignParamResult result) {
                handleSuccess(result);
            }

            @Override
            public void onAPIRequestFail(SignParamResult result, String errMsg) {
                handleFailure(result, errMsg);
            }

            public void handleSuccess(SignParamResult result){
                // Stored before binding so bindCourseInfo reads the new values.
                signParamInfo = result.getSignParamInfo();
                if(titleText != null) {
                    bindCourseInfo();
                }
            }

            public void handleFailure(SignParamResult result, String msg){
                // After a failure the buttons have no listeners, so no payment can start.
                ToastUtils.showToast("获取数据失败");
            }
        });
    }
}
