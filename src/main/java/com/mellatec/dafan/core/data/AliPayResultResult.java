/*
 * Response whose "info" object reports the outcome of a payment. The server sends both values as
 * strings, and the getters convert them to numbers on every call.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;
import com.mellatec.common.lib.utils.ConvertUtils;

import java.io.Serializable;

public class AliPayResultResult extends BaseData {
    @SerializedName("info")
    private AliPayResult mAliPayResult;

    public AliPayResult getAliPayResult() {
        return mAliPayResult;
    }

    public static class AliPayResult implements Serializable {
        @SerializedName("issuccess")
        private String mIsSuccess;
        @SerializedName("cost")
        private String mCost;

        public boolean getIsSuccess() {
            // Compares the converted flag with 1, so "1" yields true and "0" yields false. A
            // missing or non-numeric flag gives whatever ConvertUtils.toInt returns.
            return ConvertUtils.toInt(mIsSuccess) ==1;
        }

        public int getCost() {
            // Converted on each call rather than stored as an int.
            return ConvertUtils.toInt(mCost);
        }
    }
}
