/*
 * Gson-mapped record of a class tied to a course. It holds an owner user id, name, add time, chat
 * URL, ban flag and nested member list. Each Member repeats the class and course ids alongside its
 * own role, user id and profile fields, so a member can be handled apart from its class. Unlike
 * the channel types, the ban flag is exposed as the raw int, not as a boolean.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ClassInfo implements Serializable {
    @SerializedName("id")
    private int mId;

    @SerializedName("userid")
    private String mUserId;

    @SerializedName("course_id")
    private int mCourseId;

    @SerializedName("classname")
    private String mClassName;

    @SerializedName("add_time")
    private long mAddTime;

    /**
     * Empty by default, so getMembers is non-null when "members" is missing. There is no setter,
     * so the list changes only through the reference that getMembers returns.
     */
    @SerializedName("members")
    private List<Member> mMembers = new ArrayList<Member>();

    @SerializedName("chat_url")
    private String mChatUrl;

    /**
     * Kept and returned as a raw int from "is_ban". Callers decide which values mean banned.
     */
    @SerializedName("is_ban")
    private int mIsBan;

    public int getId() {
        return mId;
    }

    public String getUserId() {
        return mUserId;
    }

    public int getCourseId() {
        return mCourseId;
    }

    public String getClassName() {
        return mClassName;
    }

    public long getAddTime() {
        return mAddTime;
    }

    public String getChatUrl() {
        return mChatUrl;
    }

    public int getIsBan() {
        return mIsBan;
    }

    public void setIsBan(int mIsBan) {
        this.mIsBan = mIsBan;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    public void setUserId(String mUserId) {
        this.mUserId = mUserId;
    }

    public void setCourseId(int mCourseId) {
        this.mCourseId = mCourseId;
    }

    public void setClassName(String mClassName) {
        this.mClassName = mClassName;
    }

    public void setAddTime(long mAddTime) {
        this.mAddTime = mAddTime;
    }

    public void setChatUrl(String mChatUrl) {
        this.mChatUrl = mChatUrl;
    }

    public List<Member> getMembers() {
        return mMembers;
    }

    /**
     * Static nested type, so a member can be created and serialized without an enclosing
     * ClassInfo.
     */
    public static class Member implements Serializable {
        @SerializedName("add_time")
        private long mAddTime;
        /**
         * Repeats the course and class ids of the owning class. Nothing here keeps them consistent
         * with the ClassInfo that holds this member.
         */
        @SerializedName("course_id")
        private int mCourseId;
        /**
         * Raw int from "class_role". This class defines no constants for its values.
         */
        @SerializedName("class_role")
        private int mClassRole;
        @SerializedName("class_id")
        private int mClassId;
        @SerializedName("userid")
        private String mUserId;
        @SerializedName("id")
        private int mId;
        @SerializedName("nickname")
        private String mNickName;
        @SerializedName("avatar")
        private String mAvatar;

        public int getId() {
            return mId;
        }

        public int getClassId() {
            return mClassId;
        }

        public int getCourseId() {
            return mCourseId;
        }

        public String getUserId() {
            return mUserId;
        }

        public int getClassRole() {
            return mClassRole;
        }

        public long getAddTime() {
            return mAddTime;
        }

        public String getNickName() {
            return mNickName;
        }

        public String getAvatar() {
            return mAvatar;
        }

        /**
         * Setters edit this member locally. Changing setClassId does not move the member to
         * another ClassInfo list.
         */
        public void setId(int mId) {
            this.mId = mId;
        }

        public void setClassId(int mClassId) {
            this.mClassId = mClassId;
        }

        public void setCourseId(int mCourseId) {
            this.mCourseId = mCourseId;
        }

        public void setUserId(String mUserId) {
            this.mUserId = mUserId;
        }

        public void setClassRole(int mClassRole) {
            this.mClassRole = mClassRole;
        }

        public void setAddTime(long mAddTime) {
            this.mAddTime = mAddTime;
        }

        public void setNickName(String mNickName) {
            this.mNickName = mNickName;
        }

        public void setAvatar(String mAvatar) {
            this.mAvatar = mAvatar;
        }
    }
}
