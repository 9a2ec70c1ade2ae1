/*
 * Keeps only the resultStatus field of the result string and ignores memo and result.
 */
package payment;

import android.text.TextUtils;

/**
 * 支付宝客户端返回的支付结果，形如 resultStatus={9000};memo={...};result={...}
 */
public class PayResult {
    /**
     * 支付成功的状态码
     */
    private static final String STATUS_SUCCESS = "9000";

    private String resultStatus;

    public PayResult(String resultString) {
        for (String part : resultString.split(";")) {
            if (part.startsWith("resultStatus=")) {
                // The braces are stripped, so resultStatus={9000} gives 9000; when no part has
                // this prefix the status stays null and isSuccess returns false.
                resultStatus = part.substring("resultStatus=".length()).replace("{", "").replace("}", "");
            }
        }
    }

    /**
     * 只说明客户端支付完成，是否到账以服务端 aliresult 为准
     */
    public boolean isSuccess() {
        return TextUtils.equals(resultStatus, STATUS_SUCCESS);
    }
}
