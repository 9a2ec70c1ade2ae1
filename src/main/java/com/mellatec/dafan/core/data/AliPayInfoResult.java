/*
 * Response carrying a payment payload. The shared BaseData fields are read from the top level, and
 * the nested "info" object holds a params string, an out trade number and a chat time.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AliPayInfoResult extends BaseData {
    @SerializedName("info")
    private AliPayInfo mAliPayInfo;

    public AliPayInfo getAliPayInfo() {
        // Null when the response has no "info" object, because this field has no default value.
        return mAliPayInfo;
    }

    public static class AliPayInfo implements Serializable {
        @SerializedName("params")
        private String mParams;
        @SerializedName("out_trade_no")
        private String mOutTradeNo;
        @SerializedName("chat_time")
        private int mChatTime;

        public int getChatTime() {
            return mChatTime;
        }

        public String getParams() {
            return mParams;
        }

        public String getOutTradeNo() {
            return mOutTradeNo;
        }
    }
}
