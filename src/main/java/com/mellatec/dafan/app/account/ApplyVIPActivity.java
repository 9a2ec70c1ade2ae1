/*
 * Buys a VIP membership of 1, 3, 6 or 12 months through the Alipay SDK, then confirms it with the
 * server. A button press asks the server for order parameters and runs the SDK pay call on a
 * worker thread. If the client reports success, the thread posts a delayed check message to a
 * handler bound to the main thread. The handler polls the server with the order number until the
 * server reports success or five queries have been made. On success it marks the user as VIP,
 * refreshes the user info and finishes with an apply_result extra.
 */
package com.mellatec.dafan.app.account;

import payment.PayResult;

import account.AccountManager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.dafan.R;
import com.mellatec.dafan.core.api.AliPayAPI;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.data.AliPayInfoResult;
import com.mellatec.dafan.core.data.AliPayResultResult;

import ui.dialog.WaitingDialog;

public class ApplyVIPActivity extends StickActionBarActivity {
    private Button month1Button;
    private Button month3Button;
    private Button month6Button;
    private Button month12Button;

    private TextView remainingDaysText;

    private WaitingDialog loadingDialog;

    /**
     * When false, any check message goes straight to the failure toast.
     */
    private static final boolean POLLING_ENABLED = true;
    /**
     * Order number of the latest payment; polling needs it and fails at once when it is empty.
     */
    private String outTradeNo;
    /**
     * Check messages handled since the client last reported success.
     */
    private int pollCount = 0;
    private static final int MSG_CHECK_PAY_RESULT = 1;
    @SuppressWarnings("HandlerLeak")
    private Handler payResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHECK_PAY_RESULT:
                    // Trace: the pay thread resets pollCount to 0. Messages arriving with
                    // pollCount 0 to 4 each query the server and then raise it, so at most five
                    // queries run; a message arriving with pollCount 5 shows the failure toast
                    // instead.
                    if (!POLLING_ENABLED || pollCount >= 5 || TextUtils.isEmpty(outTradeNo)) {
                        ToastUtils.showToast("开通会员失败，请再试一次");
                    } else {
                        AliPayAPI.getPayResult(outTradeNo, new BaseAPI.APIRequestListener<AliPayResultResult>() {
                            @Override
                            public void onAPIRequestFail(AliPayResultResult apiResult, String errorMsg) {
                                // A failed request checks again after 2 seconds; the count limit
                                // above still ends the loop.
                                payResultHandler.sendEmptyMessageDelayed(MSG_CHECK_PAY_RESULT, 2000);
                            }

                            @Override
                            public void onAPIRequestSuccess(AliPayResultResult apiResult) {
                                AliPayResultResult.AliPayResult payResult = apiResult.getAliPayResult();
                                // When the server confirms success for a logged-in user, the local
                                // VIP level is updated and listeners are notified before the fresh
                                // user info arrives.
                                if (payResult != null && payResult.getIsSuccess() && AccountManager.getInstance().isLoggedIn()) {
                                    AccountManager.getInstance().getUserInfo().setVIPLevel(1);
                                    AccountManager.getInstance().notifyUserChanged();
                                    pollCount = 0;
                                    ToastUtils.showToast("开通会员成功");
                                    setResult(RESULT_OK, new Intent().putExtra("apply_result", true));
                                    // The screen finishes only once the refresh callback runs.
                                    AccountManager.getInstance().requestUserInfo(new AccountManager.RefreshCallback() {
                                        @Override
                                        public void onFinished() {
                                            finish();
                                        }
                                    });
                                }
                                // A new check is scheduled 2 seconds later only while the server
                                // has no result or reports an unsuccessful one.
                                if (payResult == null || !payResult.getIsSuccess()) {
                                    payResultHandler.sendEmptyMessageDelayed(MSG_CHECK_PAY_RESULT, 2000);
                                }
                            }
                        });
                    }
                    // Counted on every check message, including the one that shows the failure
                    // toast.
                    pollCount++;
                    break;
            }
        }
    };

    /**
     * Remaining VIP time is divided by this, so it is taken as seconds; integer division drops
     * partial days, so 172800 gives 2 and 100000 gives 1.
     */
    private long ONE_DAY_SECONDS = 86400L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("开通会员");
        setContentView(R.layout.apply_vip_layout);
        remainingDaysText = (TextView)findViewById(R.id.vip_left_day);
        month1Button = (Button)findViewById(R.id.month_1_buy);
        month3Button = (Button)findViewById(R.id.month_3_buy);
        month6Button = (Button)findViewById(R.id.month_6_buy);
        month12Button = (Button)findViewById(R.id.month_12_buy);
        month1Button.setOnClickListener(this);
        month3Button.setOnClickListener(this);
        month6Button.setOnClickListener(this);
        month12Button.setOnClickListener(this);
        // Shows the cached remaining days at once, then shows them again after the user info
        // refresh returns.
        long remainTime = AccountManager.getInstance().getUserInfo().getVIPRemainTime();
        remainingDaysText.setText(String.format("您当前剩余的会员天数:%s", remainTime / ONE_DAY_SECONDS));
        AccountManager.getInstance().requestUserInfo(new AccountManager.RefreshCallback() {
            @Override
            public void onFinished() {
                long remainTime = AccountManager.getInstance().getUserInfo().getVIPRemainTime();
                remainingDaysText.setText(String.format("您当前剩余的会员天数:%s", remainTime / ONE_DAY_SECONDS));
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.month_1_buy) {
            startPay(1);
        } else if (id == R.id.month_3_buy) {
            startPay(3);
        } else if (id == R.id.month_6_buy) {
            startPay(6);
        } else if (id == R.id.month_12_buy) {
            startPay(12);
        }
    }

    private void startPay(int month) {
        loadingDialog = new WaitingDialog(this);
        loadingDialog.setMessage("正在处理，请稍后...");
        loadingDialog.show();
        // Requests an order for the chosen month count; the reply holds the SDK parameters and the
        // order number.
        AliPayAPI.payVIP(month, 0.01f, "", new BaseAPI.APIRequestListener<AliPayInfoResult>() {
            @Override
            public void onAPIRequestFail(AliPayInfoResult apiResult, String errorMsg) {
                // On failure the dialog closes and nothing else happens; the user can press a
                // button again.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onAPIRequestSuccess(AliPayInfoResult apiResult) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                final AliPayInfoResult.AliPayInfo info = apiResult.getAliPayInfo();
                if (info != null) {
                    outTradeNo = info.getOutTradeNo();
                    // The pay call returns its result string directly, so it runs on a new thread
                    // rather than the main thread.
                    new Thread() {
                        public void run() {
                            AliPay alipay = new AliPay(ApplyVIPActivity.this, payResultHandler);
                            String result = alipay.pay(info.getParams());
                            PayResult payResult = new PayResult(result);

                            // 客户端支付成功后，轮询服务端确认开通结果
                            if (payResult.isSuccess()) {
                                pollCount = 0;
                                // The first server check is posted one second later on the
                                // main-thread handler.
                                payResultHandler.sendEmptyMessageDelayed(MSG_CHECK_PAY_RESULT, 1000);
                            }
                        };
                    }.start();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The waiting dialog is dismissed on pause, so it is not left showing when the activity
        // leaves the foreground.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the check messages still queued when the activity is destroyed.
        payResultHandler.removeMessages(MSG_CHECK_PAY_RESULT);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, ApplyVIPActivity.class);
        context.startActivity(intent);
    }
}
