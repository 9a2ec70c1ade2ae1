/*
 * Wraps a class member list response whose info key holds a visitor count and a userlist array of
 * ClassMemberInfo; Gson decodes both together.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ClassMembersResult extends BaseData {

    @SerializedName("info")
    private ClassMembersInfo mClassMembersInfo;

    public static class ClassMembersInfo implements Serializable {

        @SerializedName("visit_count")
        private int mVisitorCount;

        /**
         * Starts empty, so a response without userlist still yields a list; the getter returns
         * this same list, not a copy.
         */
        @SerializedName("userlist")
        private List<ClassMemberInfo> mClassMemberInfos = new ArrayList<ClassMemberInfo>();

        public int getVisitorCount() {
            return mVisitorCount;
        }

        public List<ClassMemberInfo> getClassMemberInfos() {
            return mClassMemberInfos;
        }
    }

    public ClassMembersInfo getClassMembersInfo() {
        return mClassMembersInfo;
    }
}
