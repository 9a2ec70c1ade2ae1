/*
 * Maps a response whose "info" object becomes CourseDataWrap. That object holds one banner list
 * and five course lists, each read from its own JSON key and each holding MainCourseInfo entries.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MainDataResult extends BaseData
{
	@SerializedName("info")
	private CourseDataWrap mCourseDataWrap;

	public CourseDataWrap getCourseDataWrap()
	{
		return mCourseDataWrap;
	}

	public static class CourseDataWrap implements Serializable
	{
		/**
		 * Every list starts empty, so a response that lacks one of these keys still gives an empty
		 * list from its getter rather than null.
		 */
		@SerializedName("banner")
		private List<BannerInfo> mBannerInfos = new ArrayList<BannerInfo>();
		@SerializedName("usercourse")
		private List<MainCourseInfo> mUserCourseInfos = new ArrayList<MainCourseInfo>();
		@SerializedName("teachercourse")
		private List<MainCourseInfo> mTeacherCourseInfos = new ArrayList<MainCourseInfo>();
		@SerializedName("classcourse")
		private List<MainCourseInfo> mClassCourseInfos = new ArrayList<MainCourseInfo>();
		@SerializedName("signcourse")
		private List<MainCourseInfo> mSignCourseInfos = new ArrayList<MainCourseInfo>();
		@SerializedName("otherteachercourse")
		private List<MainCourseInfo> mOtherTeacherCourseInfos = new ArrayList<MainCourseInfo>();

		/**
		 * The getters hand back the stored list itself, so adding to or clearing a returned list
		 * changes this object.
		 */
		public List<BannerInfo> getBannerInfos()
		{
			return mBannerInfos;
		}

		public List<MainCourseInfo> getUserCourseInfos()
		{
			return mUserCourseInfos;
		}

		public List<MainCourseInfo> getTeacherCourseInfos()
		{
			return mTeacherCourseInfos;
		}

		public List<MainCourseInfo> getClassCourseInfos()
		{
			return mClassCourseInfos;
		}

		public List<MainCourseInfo> getSignCourseInfos()
		{
			return mSignCourseInfos;
		}

		public List<MainCourseInfo> getOtherTeacherCourseInfos()
		{
			return mOtherTeacherCourseInfos;
		}
	}
}
