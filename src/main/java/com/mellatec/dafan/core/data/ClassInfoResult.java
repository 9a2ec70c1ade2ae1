/*
 * Response whose "info" object is read as one ClassInfo, or left null when that key is missing.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

public class ClassInfoResult extends BaseData {
    @SerializedName("info")
    private ClassInfo mClassInfo;

    public ClassInfo getClassInfo() {
        return mClassInfo;
    }
}
