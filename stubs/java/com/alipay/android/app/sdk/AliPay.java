// Stand-in for the Alipay mobile payment SDK (com.alipay.android.app.sdk.AliPay).
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

/**
 * Billing is not available here: every payment answers unpaid (status 6001, the payer left the
 * payment), in the SDK's result shape resultStatus={..};memo={..};result={..}. Only a test may
 * make it answer paid (status 9000), through setAnswerPaidForTest.
 */
public class AliPay {
    private static final String TAG = "AliPay";

    private static volatile boolean answerPaid;

    /**
     * The stand-in shows no payment screen and posts nothing to the handler.
     */
    public AliPay(Activity activity, Handler handler) {
    }

    /**
     * For tests only: whether the following payments answer paid.
     */
    public static void setAnswerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    /**
     * Pays the signed order; returns when the payment has ended.
     */
    public String pay(String orderInfo) {
        Log.i(TAG, "pay " + orderInfo + " -> " + (answerPaid ? "paid" : "unpaid"));
        if (answerPaid) {
            return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
        }
        return "resultStatus={6001};memo={用户中途取消};result={}";
    }
}
