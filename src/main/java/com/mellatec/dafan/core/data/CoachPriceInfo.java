/*
 * Holds one coaching price option decoded by Gson: a type code, a chat time and a price, all ints
 * and read-only after decoding.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CoachPriceInfo implements Serializable {
    @SerializedName("type")
    private int mType;
    @SerializedName("chat_time")
    private int mChatTime;

    @SerializedName("price")
    private int mPrice;

    public int getType() {
        return mType;
    }

    public int getChatTime() {
        return mChatTime;
    }

    public int getPrice() {
        return mPrice;
    }
}
