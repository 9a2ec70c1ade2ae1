/*
 * Common base for the response types. Gson fills the action, result code, error message and a
 * params object holding an offset id from the top-level keys, and subclasses add their own "info"
 * payload. The code constants name the result codes that are known.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BaseData implements Serializable {
    public static final int CODE_SUCCESS = 200;
    public static final int CODE_LOGIN_AT_SOMEWHERE_ELSE = 10;
    public static final int CODE_KICKED_OUT = 11;
    public static final int CODE_MONEY_NOT_ENOUGH = 100;

    @SerializedName("action")
    private String mAction;

    /**
     * Starts as the shared empty Params. An explicit JSON null can still leave it null, and
     * getExtra covers that case by falling back to NULL_PARAMS.
     */
    @SerializedName("params")
    private Params mExtra = Params.NULL_PARAMS;

    @SerializedName("code")
    private int mCode;

    @SerializedName("errormsg")
    private String mMessage;

    public String getAction() {
        return mAction;
    }

    public Params getExtra() {
        // Never returns null, so callers can chain getOffsetId directly.
        return mExtra == null ? Params.NULL_PARAMS : mExtra;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setAction(String mAction) {
        this.mAction = mAction;
    }

    public void setCode(int mCode) {
        this.mCode = mCode;
    }

    public void setMessage(String mMessage) {
        this.mMessage = mMessage;
    }

    /**
     * True only for code 10. Code 11 (CODE_KICKED_OUT) is a separate value and does not make this
     * true.
     */
    public boolean isLoginAtSomewhereElse() {
        return mCode == CODE_LOGIN_AT_SOMEWHERE_ELSE;
    }

    public static class Params implements Serializable {
        /**
         * One instance shared by every response without params. Calling setOffsetId on it would
         * change the value all of those responses see.
         */
        public static final Params NULL_PARAMS = new Params();

        @SerializedName("offsetid")
        private int mOffsetId = 0;

        public int getOffsetId() {
            return mOffsetId;
        }

        public void setOffsetId(int mOffsetId) {
            this.mOffsetId = mOffsetId;
        }
    }

}
