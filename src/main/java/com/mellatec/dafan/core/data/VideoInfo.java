/*
 * Serializable Gson model for one video: its id, play and share URLs, title, cover image,
 * counters, timestamps and a favourite flag. Most fields are returned as stored. The student and
 * like counts are the exception: they are held as Strings and converted to int with ConvertUtils
 * on every read. Their setters convert back to text with ConvertUtils.toStr, so the getters still
 * see text.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;
import com.mellatec.common.lib.utils.ConvertUtils;

import java.io.Serializable;

public class VideoInfo implements Serializable{
	@SerializedName("id")
	private int mId;

	@SerializedName("url")
	private String mUrl;
	
	@SerializedName("title")
	private String mTitle;
	
	@SerializedName("img")
	private String mCover;
	
	/**
	 * Kept as a String because Gson's String adapter accepts a JSON number as well as quoted text.
	 * The server may therefore send either form, and conversion happens only in the getter.
	 */
	@SerializedName("student_count")
	private String StudentCount;
	
	/**
	 * Same text-backed storage as StudentCount, read through getLikeCount.
	 */
	@SerializedName("fav_count")
	private String mLikeCount;
	
	/**
	 * add_time and update_time are raw longs with no unit conversion applied here.
	 */
	@SerializedName("add_time")
	private long mAddTime;
	
	@SerializedName("update_time")
	private long mUpdateTime;
	
	@SerializedName("comment_count")
	private int mCommentcount;
	
	@SerializedName("share_count")
	private int mShareCount;
	
	/**
	 * is_fav stays a raw int; unlike VersionUpdateInfo, no constant or boolean mapping is applied.
	 */
	@SerializedName("is_fav")
	private int mIsFav;
	
	@SerializedName("share_url")
	private String mShareUrl;

	public int getId() {
		return mId;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getCover() {
		return mCover;
	}

	/**
	 * ConvertUtils.toInt decides the result for null or non-numeric text.
	 */
	public int getStudentCount() {
		return ConvertUtils.toInt(StudentCount);
	}

	public int getLikeCount() {
		return ConvertUtils.toInt(mLikeCount);
	}

	public long getAddTime() {
		return mAddTime;
	}

	public long getUpdateTime() {
		return mUpdateTime;
	}

	public int getCommentcount() {
		return mCommentcount;
	}

	public int getShareCount() {
		return mShareCount;
	}

	public int getIsFav() {
		return mIsFav;
	}

	public String getShareUrl() {
		return mShareUrl;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public void setCover(String cover) {
		this.mCover = cover;
	}

	public void setStudentCount(int studentCount) {
		// Stored as text so getStudentCount parses the same representation whether the value came
		// from JSON or from this setter.
		this.StudentCount = ConvertUtils.toStr(studentCount);
	}

	public void setLikeCount(int likeCount) {
		this.mLikeCount = ConvertUtils.toStr(likeCount);
	}

	public void setAddTime(long addTime) {
		this.mAddTime = addTime;
	}

	public void setUpdateTime(long updateTime) {
		this.mUpdateTime = updateTime;
	}

	public void setCommentcount(int commentcount) {
		this.mCommentcount = commentcount;
	}

	public void setShareCount(int shareCount) {
		this.mShareCount = shareCount;
	}

	public void setIsFav(int isFav) {
		this.mIsFav = isFav;
	}

	public void setShareUrl(String shareUrl) {
		this.mShareUrl = shareUrl;
	}

}
