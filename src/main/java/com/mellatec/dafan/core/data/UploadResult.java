package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Response to a file upload. "info" carries the url the uploaded file can be fetched from.
 */
public class UploadResult extends BaseData {

    @SerializedName("info")
    private UploadInfo mUploadInfo;

    public UploadInfo getUploadInfo() {
        return mUploadInfo;
    }

    public static class UploadInfo implements Serializable {
        @SerializedName("url")
        private String mUrl;

        public String getUrl() {
            return mUrl;
        }
    }
}
