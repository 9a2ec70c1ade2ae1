/*
 * Lets a user sign up for a paid course. It shows the course passed in the launch intent, fetches
 * the invite discount, asks the server for Alipay order parameters and runs the Alipay payment on
 * a worker thread. It then polls the server for the order result through payResultHandler. A
 * confirmed order marks the user as paid locally, sets RESULT_OK with an "apply_result" extra,
 * refreshes the user info and finishes. outTradeNo, pollCount and inviteDiscount are shared by the
 * network callbacks, the payment thread and the handler.
 */
package com.mellatec.dafan.app.course.classroom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.lib.utils.TimeUtils;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.dafan.R;
import com.mellatec.dafan.core.api.AliPayAPI;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.StartupAPI;
import com.mellatec.dafan.core.data.AliPayInfoResult;
import com.mellatec.dafan.core.data.AliPayResultResult;
import com.mellatec.dafan.core.data.CourseDetailResult;
import com.mellatec.dafan.core.data.StartupResult;
import com.mellatec.dafan.core.data.TimetableItem;

import account.AccountManager;
import ui.dialog.WaitingDialog;
import payment.PayResult;

public class CourseApplyActivity extends StickActionBarActivity {
    private static final boolean DEBUG = false;
    private TextView titleView;
    private TextView teacherView;
    private TextView timeView;
    private TextView dateView;
    private TextView fullPriceButton;
    private TextView inviteButton;
    private EditText inviteCodeInput;
    /**
     * Course shown and paid for, read from the "course_detail" extra in onNewIntent;
     * bindCourseInfo and submitApply require it to be non-null.
     */
    private CourseDetailResult.CourseDetailInfo courseDetail;
    private static final int MSG_POLL_PAY_RESULT = 1;
    /**
     * Number of result polls already made for the current payment; reset to 0 when the Alipay SDK
     * reports success and again when the server confirms the order.
     */
    private int pollCount = 0;
    /**
     * Discount from the startup info, subtracted from the price on the invite path; it stays 0
     * until the startup request returns, so an invite payment made earlier uses the full price.
     */
    private int inviteDiscount;
    private WaitingDialog loadingDialog;
    /**
     * Order number from the server's pay info, read by the poller; while it is empty the poller
     * reports failure instead of querying, and each new order overwrites it.
     */
    private String outTradeNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("报名");
        setContentView(R.layout.course_apply_layout);
        titleView = (TextView) findViewById(R.id.course_title);
        teacherView = (TextView) findViewById(R.id.course_teacher);
        timeView = (TextView) findViewById(R.id.course_time);
        dateView = (TextView) findViewById(R.id.course_date);
        fullPriceButton = (TextView) findViewById(R.id.apply_full);
        inviteButton = (TextView) findViewById(R.id.apply_invite);
        inviteCodeInput = (EditText) findViewById(R.id.invite_input);
        fullPriceButton.setOnClickListener(this);
        inviteButton.setOnClickListener(this);
        inviteCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Tapping the root layout hides the soft keyboard whenever a view holds focus, so the user
        // can close it after typing the invite code.
        findViewById(R.id.main_).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        INPUT_METHOD_SERVICE);

                if (getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(
                            getCurrentFocus().getWindowToken(), 0);
                }
            }
        });
        // The launch intent goes through onNewIntent, so the first launch and any redelivered
        // intent bind the course the same way.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            this.courseDetail = (CourseDetailResult.CourseDetailInfo) intent.getSerializableExtra(
                    "course_detail");
            bindCourseInfo();
        }
    }

    /**
     * Fills the views from courseDetail; expects it non-null and getTimetableItems() to hold at
     * least one entry.
     */
    private void bindCourseInfo() {
        fullPriceButton.setText(
                String.format("我没有邀请码，支付%d元", courseDetail.getPrice()));
        // The invite price and hint are set only when the startup request calls back, after the
        // rest of this method has filled the other views. Example: price 500 and discount 50 give
        // "支付450元" on the invite button.
        StartupAPI.startup(new StartupAPI.RequestCallback() {

            @Override
            public void onRequestFinished(Object result) {
                handleStartupInfo((StartupResult.StartupInfo) result);
            }

            private void handleStartupInfo(
                    StartupResult.StartupInfo data) {
                inviteDiscount = data.getInViteMoney();
                inviteButton.setText(String.format("支付%d元",
                        courseDetail.getPrice() - inviteDiscount));
                inviteCodeInput.setHint(
                        String.format("输入邀请码立省%d元", inviteDiscount));
            }
        });
        titleView.setText(
                String.format("欢迎报名%s课程", courseDetail.getTitle()));
        teacherView.setText(String.format("授课人:%s",
                TextUtils.isEmpty(courseDetail.getTeacherNickname()) ? "" :
                        courseDetail.getTeacherNickname()));
        timeView.setText(
                String.format("授课时间段:%s", courseDetail.getLessonTimeDes()));
        // Only the first timetable entry sets the date, and a null entry leaves the date empty;
        // its getDate() is multiplied by 1000 before formatting.
        TimetableItem timetableItem = courseDetail.getTimetableItems().get(0);
        String date = timetableItem == null ? "" :
                TimeUtils.formatMillis(timetableItem.getDate() * 1000, "MM月dd日");
        // %02d pads the minute, so start hour 9 and minute 5 show as "9:05".
        dateView.setText(
                String.format("预计开课时间:%s %d:%02d", date,
                        courseDetail.getStartHour(),
                        courseDetail.getStartMinute()));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        // Both buttons go to submitApply, and only the invite button requires a code.
        if (id == R.id.apply_full) {
            submitApply(false);
        } else if (id == R.id.apply_invite) {
            submitApply(true);
        }
    }

    /**
     * Asks the server for Alipay order parameters for this course. The amount is the full price,
     * or the price minus inviteDiscount on the invite path. The trimmed input is sent as the code
     * on both paths.
     */
    private void submitApply(boolean withInviteCode) {
        String inviteCode = inviteCodeInput.getText().toString().trim();
        // An invite payment with a blank code only shows a toast and sends nothing.
        if (withInviteCode && TextUtils.isEmpty(inviteCode)) {
            ToastUtils.showToast("请输入邀请码");
        } else {
            loadingDialog = new WaitingDialog(CourseApplyActivity.this);
            loadingDialog.setMessage("正在处理，请稍后...");
            loadingDialog.show();
            AliPayAPI.payCourse(courseDetail.getId(), inviteCode,
                    withInviteCode ?
                            courseDetail.getPrice() - inviteDiscount :
                            courseDetail.getPrice(), "",
                    new BaseAPI.APIRequestListener<AliPayInfoResult>() {
                        @Override
                        public void onAPIRequestFail(AliPayInfoResult result,
                                String message) {
                            handlePayInfoFailure(result, message);
                        }

                        @Override
                        public void onAPIRequestSuccess(
                                final AliPayInfoResult result) {
                            handlePayInfo(result);
                        }

                        // Dismisses the waiting dialog and starts payment only if the server
                        // returned pay info; when the info is null the flow ends without any
                        // message.
                        private void handlePayInfo(AliPayInfoResult result) {
                            if (loadingDialog != null &&
                                    loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                            final AliPayInfoResult.AliPayInfo aliPayInfo =
                                    result.getAliPayInfo();
                            if (aliPayInfo != null) {
                                // Stored before the payment starts so the poller can query this
                                // order.
                                outTradeNo = aliPayInfo.getOutTradeNo();
                                // aliPay.pay returns only once the Alipay flow ends, so it runs on
                                // a new thread. payResultHandler was created on the main thread,
                                // so the poll it schedules still runs there.
                                new Thread() {
                                    public void run() {
                                        AliPay aliPay =
                                                new AliPay(CourseApplyActivity.this,
                                                        payResultHandler);
                                        String payResult = aliPay.pay(
                                                aliPayInfo.getParams());
                                        PayResult result = new PayResult(
                                                payResult);
                                        boolean payResultOK =
                                                result.isSuccess();
                                        // Polling starts one second later, and only on an
                                        // SDK-reported success, because the server must confirm
                                        // the order; a cancelled or failed payment leaves the
                                        // screen as it is.
                                        if (payResultOK) {
                                            pollCount = 0;
                                            payResultHandler.sendEmptyMessageDelayed(
                                                    MSG_POLL_PAY_RESULT, 1000);
                                        }
                                    }
                                }.start();
                            }
                        }

                        private void handlePayInfoFailure(
                                AliPayInfoResult result, String message) {
                            if (loadingDialog != null &&
                                    loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                            // Shows the message carried in the result object, not the message
                            // argument.
                            ToastUtils.showToast(result.getMessage());
                        }
                    });
        }


    }

    // Asks the server for the payment result, at most 5 times
    private Handler payResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_POLL_PAY_RESULT:
                    // Trace: the first message arrives 1 s after payment with pollCount 0. Each
                    // pass that queries increments pollCount right after sending the request, and
                    // each unconfirmed reply schedules another pass 2 s later. Passes at pollCount
                    // 0 to 4 query the server; the sixth pass, at pollCount 5, shows the failure
                    // toast and schedules nothing. An empty outTradeNo goes straight to that
                    // toast.
                    if (pollCount < 5 && !TextUtils.isEmpty(outTradeNo)) {
                        AliPayAPI.getPayResult(outTradeNo,
                                new BaseAPI.APIRequestListener<AliPayResultResult>() {

                                    @Override
                                    public void onAPIRequestFail(
                                            AliPayResultResult result,
                                            String message) {
                                        handlePayResultFailure(result, message);

                                    }

                                    @Override
                                    public void onAPIRequestSuccess(
                                            AliPayResultResult result) {
                                        handlePayResult(result);
                                    }

                                    public void handlePayResult(
                                            AliPayResultResult result) {
                                        AliPayResultResult.AliPayResult payResult =
                                                result.getAliPayResult();
                                        // Needs a confirmed order and a logged-in user. The cost
                                        // is set to 498 locally and listeners are notified before
                                        // the server refresh, which makes
                                        // FreeTrialManager.isPaidUser return true at once.
                                        if (payResult != null &&
                                                payResult.getIsSuccess() &&
                                                AccountManager.getInstance()
                                                        .isLoggedIn()) {
                                            AccountManager.getInstance()
                                                    .getUserInfo().setCost(498);
                                            AccountManager.getInstance()
                                                    .notifyUserChanged();
                                            pollCount = 0;
                                            ToastUtils.showToast("报名成功");
                                            // The activity finishes only after the user-info
                                            // request reports finished, so the caller gets
                                            // RESULT_OK with "apply_result" true after that
                                            // refresh.
                                            setResult(RESULT_OK,
                                                    new Intent().putExtra(
                                                            "apply_result",
                                                            true));
                                            AccountManager.getInstance()
                                                    .requestUserInfo(
                                                            new AccountManager.RefreshCallback() {
                                                                @Override
                                                                public void onFinished() {
                                                                    finish();
                                                                }
                                                            }
                                                    );
                                        }
                                        // Only a missing or unconfirmed result polls again; a
                                        // confirmed order with no logged-in user neither finishes
                                        // nor polls.
                                        if (payResult == null ||
                                                !payResult.getIsSuccess()) {
                                            payResultHandler.sendEmptyMessageDelayed(
                                                    MSG_POLL_PAY_RESULT, 2000);
                                        }

                                    }

                                    public void handlePayResultFailure(
                                            AliPayResultResult result,
                                            String message) {
                                        // A failed request counts as unconfirmed and is retried
                                        // after 2 s, within the same five-query limit.
                                        payResultHandler.sendEmptyMessageDelayed(
                                                MSG_POLL_PAY_RESULT, 2000);
                                    }
                                }
                        );
                    } else {
                        ToastUtils.showToast("报名失败，请再试一次");
                    }
                    // Incremented on every pass, the failure pass included.
                    pollCount++;
                    break;

            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the waiting dialog whenever the screen leaves the foreground.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any poll still queued so it does not run after the activity is destroyed.
        payResultHandler.removeMessages(MSG_POLL_PAY_RESULT);
    }

    /**
     * Starts the screen for a result; on success the caller receives RESULT_OK with the boolean
     * extra "apply_result" set to true.
     */
    public static void start(Activity activity,
            CourseDetailResult.CourseDetailInfo courseDetailItem, int requestCode) {
        activity.startActivityForResult(
                new Intent(activity, CourseApplyActivity.class).putExtra(
                        "course_detail", courseDetailItem), requestCode);
    }
}
