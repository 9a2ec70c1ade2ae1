/*
 * Maps a response whose "info" object is one SignParamInfo, returned by getSignParamInfo.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

public class SignParamResult extends BaseData{

    @SerializedName("info")
    private SignParamInfo mSignParamInfo;

    public SignParamInfo getSignParamInfo() {
        return mSignParamInfo;
    }
}
