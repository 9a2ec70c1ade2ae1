/*
 * List response whose items are VideoCommentInfo; the class body is empty, so all behaviour is
 * inherited from BaseListData.
 */
package com.mellatec.dafan.core.data;

public class VideoCommentResult extends BaseListData<VideoCommentInfo> {
}
