/*
 * Starts payment orders for courses or VIP time and later queries their outcome. Every order call
 * uses the same action and differs only in which item fields and which pay_type value it sends.
 * The money field is included only when it is positive. Orders parse into AliPayInfoResult, and
 * the status query parses into AliPayResultResult.
 */
package com.mellatec.dafan.core.api;

import com.mellatec.dafan.core.data.AliPayInfoResult;
import com.mellatec.dafan.core.data.AliPayResultResult;

public class AliPayAPI extends BaseAPI
{
    private static final String ACTION_ALI_PAY_QUICK = "alipayquick";
    private static final String ACTION_ALI_PLAY_QUCK_RESULT = "aliresult";
    private static final String ACTION_SIGN_PARAMS = "signparams";
    
    private static final String PARAM_COURSE_ID = "course_id";
    /**
     * The coord argument of the course calls is sent under this invitecode key.
     */
    private static final String PARAM_CODE = "invitecode";
    private static final String PARAM_MOBILE = "mobileno";
    private static final String PARAM_MONEY = "money";
    private static final String PARAM_PAY_TYPE = "pay_type";
    private static final String PARAM_OUT_TRADE_NO = "out_trade_no";
    private static final String PARAM_VIP_TIME = "vip_time";
    
    /**
     * payCourseNew sends 3, payCourse sends 0 and payVIP sends 1; this is the only field that
     * separates payCourseNew from payCourse.
     */
    private static final int PAY_TYPE_NEW = 3;
    
    public static void payCourseNew(int courseId, String coord, float money, String mobile,
            final APIRequestListener<AliPayInfoResult> listener)
    {
        // Assigning the chain to APIGetRequest makes addQueryParam infer that type, so no cast is
        // needed here.
        APIGetRequest request = new APIGetRequest("http://api.example", null).addQueryParam(PARAM_ACTION, ACTION_ALI_PAY_QUICK)
                .addQueryParam(PARAM_COURSE_ID, courseId)
                .addQueryParam(PARAM_CODE, coord)
                .addQueryParam(PARAM_MOBILE, mobile)
                .addQueryParam(PARAM_PAY_TYPE, PAY_TYPE_NEW);
        // A money of 0, a negative value or NaN fails this test, so the money key is left out
        // entirely instead of being sent as zero.
        if (money > 0)
        {
            request.addQueryParam(PARAM_MONEY, money);
        }
        execute(request, AliPayInfoResult.class, listener);
    }
    
    public static void payCourse(int courseId, String coord, float money, String mobile,
            final APIRequestListener<AliPayInfoResult> listener)
    {
        APIGetRequest request = new APIGetRequest("http://api.example", null).addQueryParam(PARAM_ACTION, ACTION_ALI_PAY_QUICK)
                .addQueryParam(PARAM_COURSE_ID, courseId)
                .addQueryParam(PARAM_CODE, coord)
                .addQueryParam(PARAM_MOBILE, mobile)
                .addQueryParam(PARAM_PAY_TYPE, 0);
        if (money > 0)
        {
            request.addQueryParam(PARAM_MONEY, money);
        }
        execute(request, AliPayInfoResult.class, listener);
    }
    
    public static void payVIP(int vipType, float money, String mobile,
            final APIRequestListener<AliPayInfoResult> listener)
    {
        // VIP orders send vip_time in place of course_id and invitecode.
        APIGetRequest request = new APIGetRequest("http://api.example", null).addQueryParam(PARAM_ACTION, ACTION_ALI_PAY_QUICK)
                .addQueryParam(PARAM_VIP_TIME, vipType)
                .addQueryParam(PARAM_MOBILE, mobile)
                .addQueryParam(PARAM_PAY_TYPE, 1);
        if (money > 0)
        {
            request.addQueryParam(PARAM_MONEY, money);
        }
        execute(request, AliPayInfoResult.class, listener);
    }
    
    /**
     * Looks up an order by the out_trade_no the caller supplies.
     */
    public static void getPayResult(String tradeNo, final APIRequestListener<AliPayResultResult> listener)
    {
        execute(new APIGetRequest("http://api.example", null).addQueryParam(PARAM_ACTION, ACTION_ALI_PLAY_QUCK_RESULT)
                .addQueryParam(PARAM_OUT_TRADE_NO, tradeNo),
                AliPayResultResult.class,
                listener);
    }
}
