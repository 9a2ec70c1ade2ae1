/*
 * Serializable Gson model for one comment on a video, with each field bound to a JSON key by
 * @SerializedName. Every field has a plain getter and setter, with no validation or conversion in
 * between. When the response lacks a key, the int and long fields stay at 0 and the String fields
 * stay null. Callers reading content, img, voice, nickname or avatar must therefore handle null.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VideoCommentInfo implements Serializable {

	@SerializedName("id")
	private int mId;

	@SerializedName("video_id")
	private int mVideoId;

	@SerializedName("userid")
	private String mUserId;

	/**
	 * touserid and tocommentid are stored exactly as received. A missing tocommentid reads as 0,
	 * which this class cannot tell apart from a real id of 0.
	 */
	@SerializedName("touserid")
	private String mToUserId;

	@SerializedName("tocommentid")
	private int mToCommentId;

	@SerializedName("content")
	private String mContent;

	@SerializedName("img")
	private String mImg;

	@SerializedName("voice")
	private String mVoice;

	/**
	 * add_time is kept as the raw long from the response; this class applies no unit or time-zone
	 * conversion.
	 */
	@SerializedName("add_time")
	private long mAddTime;

	@SerializedName("nickname")
	private String mNickname;

	@SerializedName("avatar")
	private String mAvatar;

	@SerializedName("gender")
	private int mGender;

	public int getId() {
		return mId;
	}

	public int getVideoId() {
		return mVideoId;
	}

	public String getUserId() {
		return mUserId;
	}

	public String getToUserId() {
		return mToUserId;
	}

	public int getToCommentId() {
		return mToCommentId;
	}

	public String getContent() {
		return mContent;
	}

	public String getImg() {
		return mImg;
	}

	public String getVoice() {
		return mVoice;
	}

	public long getAddTime() {
		return mAddTime;
	}

	public String getNickname() {
		return mNickname;
	}

	public String getAvatar() {
		return mAvatar;
	}

	public int getGender() {
		return mGender;
	}

	public void setId(final int id) {
		mId = id;
	}

	public void setVideoId(final int videoId) {
		mVideoId = videoId;
	}

	public void setUserId(final String userId) {
		mUserId = userId;
	}

	public void setToUserId(final String toUserId) {
		mToUserId = toUserId;
	}

	public void setToCommentId(final int toCommentId) {
		mToCommentId = toCommentId;
	}

	public void setContent(final String content) {
		mContent = content;
	}

	public void setImg(final String img) {
		mImg = img;
	}

	public void setVoice(final String voice) {
		mVoice = voice;
	}

	public void setAddTime(final long addTime) {
		mAddTime = addTime;
	}

	public void setNickname(final String nickname) {
		mNickname = nickname;
	}

	public void setAvatar(final String avatar) {
		mAvatar = avatar;
	}

	public void setGender(final int gender) {
		mGender = gender;
	}

}
