/*
 * Decodes a response whose info key carries an id and a comment count into CommentVideo; both are
 * read-only ints that stay 0 when missing.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CommentVideoResult extends BaseData {

    public static class CommentVideo implements Serializable {
        @SerializedName("id")
        private int mCommentId;
        @SerializedName("comment_count")
        private int mCommentCount;

        public int getCommentId() {
            return mCommentId;
        }

        public int getCommentCount() {
            return mCommentCount;
        }
    }

    /**
     * Null when the response has no info key.
     */
    @SerializedName("info")
    private CommentVideo mCommentVideo;

    public CommentVideo getCommentVideo() {
        return mCommentVideo;
    }
}
