/*
 * Response wrapper exposing the VideoInfo under the "info" key; getVideoInfo returns null when
 * that key is absent.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

public class VideoInfoResult extends BaseData {
	
	@SerializedName("info")
	private VideoInfo mVideoInfo;

	public VideoInfo getVideoInfo() {
		return mVideoInfo;
	}
	
}
