/*
 * Response wrapper for a video list nested as info.list. The outer result holds VideoListInfo,
 * which in turn holds the VideoInfo list.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VideoListResult extends BaseData {

	@SerializedName("info")
	private VideoListInfo mVideoListInfo;

	public VideoListInfo getVideoListInfo() {
		return mVideoListInfo;
	}

	public static class VideoListInfo implements Serializable {
		@SerializedName("list")
		private List<VideoInfo> mVideoInfos = new ArrayList<VideoInfo>();

		public List<VideoInfo> getVideoInfos() {
			return mVideoInfos;
		}

	}

}
