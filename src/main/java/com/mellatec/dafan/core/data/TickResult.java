/*
 * Wraps a response whose info object carries one chat_time value, read as an int through
 * getTickInfo().getRemainTime().
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TickResult extends BaseData {

    @SerializedName("info")
    private TickInfo mTickInfo;

    public TickInfo getTickInfo() {
        return mTickInfo;
    }

    public static class TickInfo implements Serializable {
        @SerializedName("chat_time")
        private int mRemainTime;

        public int getRemainTime() {
            return mRemainTime;
        }
    }
}
