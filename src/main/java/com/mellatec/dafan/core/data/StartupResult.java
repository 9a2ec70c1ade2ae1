/*
 * Maps a startup response: "info" becomes StartupInfo, holding a chat URL, a color version number,
 * an invite-code amount, a list of start image values, a video URL with its preview image, and a
 * proxy price. The outer getter is named getStartupInfo and the setter setInfo; both use the one
 * mInfo field. Only the chat URL, the image list and the two video fields have setters. The int
 * fields are set by deserialization alone.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class StartupResult extends BaseData {


    @SerializedName("info")
    private StartupInfo mInfo;

    public StartupInfo getStartupInfo() {
        return mInfo;
    }

    public void setInfo(StartupInfo mInfo) {
        this.mInfo = mInfo;
    }

    public static class StartupInfo implements Serializable{
        @SerializedName("singlechat_url")
        private String mChatUrl;
        @SerializedName("color_version")
        private int mColorVersion;
        @SerializedName("invitecode_money")
        private int mInViteMoney;
        /**
         * Starts empty for objects made with new; setImgs puts the caller's list itself in place,
         * and getImgs returns whatever list is held at that moment.
         */
        @SerializedName("start_imgs")
        private ArrayList<String> mImgs = new ArrayList<String>();
        @SerializedName("mv_url")
        private String mMVUrl;
        @SerializedName("mv_startimg")
        private String mMVPreview;
        @SerializedName("proxyprice")
        private int mProxyPrice;


        public String getChatUrl() {
            return mChatUrl;
        }

        public void setChatUrl(String mChatUrl) {
            this.mChatUrl = mChatUrl;
        }

        public ArrayList<String> getImgs() {
            return mImgs;
        }

        public void setImgs(ArrayList<String> mImgs) {
            this.mImgs = mImgs;
        }

        public String getMVUrl() {
            return mMVUrl;
        }

        public String getMVPreview() {
            return mMVPreview;
        }

        public void setMVUrl(String mMVUrl) {
            this.mMVUrl = mMVUrl;
        }

        public void setMVPreview(String mMVPreview) {
            this.mMVPreview = mMVPreview;
        }

        public int getColorVersion() {
            return mColorVersion;
        }

        public int getInViteMoney() {
            return mInViteMoney;
        }

        public int getProxyPrice() {
            return mProxyPrice;
        }
    }

}
