/*
 * Builds the self-study classroom requests: the course list, chapter details, the video list, one
 * video's details, posting, listing and deleting video comments, sharing, and liking or unliking a
 * video. Each method puts an action name and its parameters on a GET request to the main API URL
 * and passes it to the inherited execute helper with the result class for the listener.
 * convertShareType turns a share-platform enum value into the integer share codes that shareVideo
 * sends, so callers map the platform first and then call shareVideo.
 */
package com.mellatec.dafan.core.api;

import com.mellatec.dafan.core.data.BaseData;
import com.mellatec.dafan.core.data.ChapterListResult;
import com.mellatec.dafan.core.data.ChapterResult;
import com.mellatec.dafan.core.data.CommentVideoResult;
import com.mellatec.dafan.core.data.LikeResult;
import com.mellatec.dafan.core.data.ShareResult;
import com.mellatec.dafan.core.data.VideoCommentResult;
import com.mellatec.dafan.core.data.VideoInfoResult;
import com.mellatec.dafan.core.data.VideoListResult;
import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * 自主课堂
 * 
 */
public class SelfStudyAPI extends BaseAPI {

	private static final String ACTION_ISSUE_LIST = "studylist";
	
	private static final String ACTION_ISSUE_DETAIL_INFO = "chapterinfo";
	
	private static final String ACTION_VIDEO_LIST = "videolist";
	
	private static final String ACTION_VIDEO_DETAIL = "videoinfo";
	
	private static final String ACTION_VIDEO_COMMENT_LIST = "videocommentlist";
	
	private static final String ACTION_COMMENT_VIDEO = "commentvideo";
	
	private static final String ACTION_LIKE_VIDEO = "favvideo";
	
	private static final String ACTION_UNLIKE_VIDEO = "unfavvideo";
	
	private static final String ACTION_DELETE_VIDEO_COMMENT = "delvideocomment";
	
	private static final String ACTION_SHARE_VIDEO = "sharevideo";
	
	private static final String PARAM_VIDEO_ID = "video_id";
	
	private static final String PARAM_TO_COMMENT_ID = "tocommentid";
	
	private static final String PARAM_CONTENT = "content";
	
	/**
	 * Same "id" key as PARAM_ID; chapter, video-detail and comment-delete requests all send their
	 * identifier under this one name and are told apart only by the action.
	 */
	private static final String PARAM_ISSUE_ID = "id";
	
	private static final String PARAM_SHARE_TYPE = "share_type";
	
	private static final String PARAM_IMG = "img";
	private static final String PARAM_ID = "id";
	
	/**
	 * Integer codes sent as share_type by shareVideo; convertShareType produces them from
	 * SHARE_MEDIA values, and 0 doubles as its fallback.
	 */
	public static final int SHARE_TYPE_WEIXIN_CIRCLE = 0; //微信朋友圈
	public static final int SHARE_TYPE_TENXUN_WEIBO = 1; //腾讯微博
	public static final int SHARE_TYPE_SINA_WEIBO = 2; // 新浪微博
	public static final int SHARE_TYPE_QQ_ZONE = 3;  //QQ空间
	public static final int SHARE_TYPE_WEIXIN = 4;  //微信好友
	public static final int SHARE_TYPE_QQ = 5; //QQ好友
	/**
	 * 获得课程列表
	 * @param listener
	 */
	public static void requestCourseList(APIRequestListener<ChapterListResult> listener) {
		APIGetRequest request = new APIGetRequest(URLList.MAIN_API_URL, null).addQueryParam("action", ACTION_ISSUE_LIST);
		execute(request, ChapterListResult.class, listener);
	}
	
	/**
	 * 获得课程详细信息
	 * 
	 * @param issueId
	 * @param listener
	 */
	public static void requestChapterInfo(int issueId, APIRequestListener<ChapterResult> listener) {
		// issueId is sent under the key id.
		APIGetRequest request = new APIGetRequest(URLList.MAIN_API_URL, null)
		.addQueryParam("action", ACTION_ISSUE_DETAIL_INFO)
		.addQueryParam(PARAM_ISSUE_ID, issueId)
		;
		execute(request, ChapterResult.class, listener);
	}
	
	/**
	 * 获得自主课堂视频列表
	 * @param offsetId
	 * @param listener
	 */
	public static void requestVideoList(int offsetId, APIRequestListener<VideoListResult> listener) {
		APIGetRequest request = new APIGetRequest(URLList.MAIN_API_URL, null)
		.addQueryParam("action", ACTION_VIDEO_LIST)
		.addQueryParam("offsetid", offsetId)
		;
		execute(request, VideoListResult.class, listener);
	}
	
	/**
	 * 获得视频详细信息
	 * @param videoId
	 * @param listener
	 */
	public static void requestVideoDetailInfo(int videoId, APIRequestListener<VideoInfoResult> listener) {
		// The video id goes under id here, while the comment, share and like requests send it
		// under video_id.
		APIGetRequest request = new APIGetRequest(URLList.MAIN_API_URL, null)
		.addQueryParam("action", ACTION_VIDEO_DETAIL)
		.addQueryParam(PARAM_ID, videoId)
		;
		execute(request, VideoInfoResult.class, listener);
	}
	
	/**
	 * 视频评论
	 */
	public static void commentVideo(int videoId, String content, APIRequestListener<CommentVideoResult> listener) {
		// The comment text is sent as a GET query parameter.
		APIGetRequest request = new APIGetRequest(URLList.MAIN_API_URL, null)
		.addQueryParam("action", ACTION_COMMENT_VIDEO)
		.addQueryParam(PARAM_VIDEO_ID, videoId)
		.addQueryParam(PARAM_CONTENT, content)
		;
		execute(request, CommentVideoResult.class, listener);
	}
	
	/**
	 * 获得视频评论列表
	 * @param videoId
	 * @param listener
	 */
	public static void requestVideoComments(int videoId, int offsetId, APIRequestListener<VideoCommentResult> listener) {
		// offsetId is forwarded as offsetid without checks.
		APIGetRequest request = new APIGetRequest(URLList.MAIN_API_URL, null)
		.addQueryParam("action", ACTION_VIDEO_COMMENT_LIST)
		.addQueryParam("offsetid", offsetId)
		.addQueryParam(PARAM_VIDEO_ID, videoId)
		;
		execute(request, VideoCommentResult.class, listener);
	}
	
	/**
	 * 删除视频评论
	 * @param commentId	评论id
	 * @param listener
	 */
	public static void deleteVideoComment(int commentId, APIRequestListener<BaseData> listener) {
		// Only the comment id is sent, under id, and the listener receives plain BaseData rather
		// than a specific result type.
		APIGetRequest request = new APIGetRequest(URLList.MAIN_API_URL, null)
		.addQueryParam("action", ACTION_DELETE_VIDEO_COMMENT)
		.addQueryParam(PARAM_ID, commentId);
		execute(request, BaseData.class, listener);
	}
	
	/**
	 * 分享视频
	 * @param videoId 视频id
	 * @param sharedType   分享类型
	 * @param listener
	 */
	public static void shareVideo(int videoId, int sharedType, APIRequestListener<ShareResult> listener) {
		// sharedType is sent as given with no range check; convertShareType yields one of the
		// codes 0 to 5.
		APIGetRequest request = new APIGetRequest(URLList.MAIN_API_URL, null)
		.addQueryParam("action", ACTION_SHARE_VIDEO)
		.addQueryParam(PARAM_VIDEO_ID, videoId)
		.addQueryParam(PARAM_SHARE_TYPE, sharedType)
		;
		execute(request, ShareResult.class, listener);
	}
	
	/**
	 * 点赞视频
	 * @param videoId
	 * @param listener
	 */
	public static void likeVideo(int videoId, APIRequestListener<LikeResult> listener) {
		// likeVideo and unlikeVideo differ only in the action, favvideo versus unfavvideo, and
		// both report through LikeResult.
		APIGetRequest request = new APIGetRequest(URLList.MAIN_API_URL, null)
		.addQueryParam("action", ACTION_LIKE_VIDEO)
		.addQueryParam(PARAM_VIDEO_ID, videoId)
		;
		execute(request, LikeResult.class, listener);
	}
	
	/**
	 * 取消赞视频
	 * @param videoId 视频id
	 * @param listener
	 */
	public static void unlikeVideo(int videoId, APIRequestListener<LikeResult> listener) {
		APIGetRequest request = new APIGetRequest(URLList.MAIN_API_URL, null)
		.addQueryParam("action", ACTION_UNLIKE_VIDEO)
		.addQueryParam(PARAM_VIDEO_ID, videoId)
		;
		execute(request, LikeResult.class, listener);
	}
	
	/**
	 * Compares type against six SHARE_MEDIA constants by identity and returns the matching code;
	 * for example SHARE_MEDIA.QQ yields 5 and SHARE_MEDIA.SINA yields 2. Any other constant, or
	 * null, matches no branch and falls back to 0, the same code as WEIXIN_CIRCLE, so the result
	 * cannot tell an unlisted platform apart from that one.
	 */
	public static int convertShareType(SHARE_MEDIA type) {
		// Starting from the fallback means unmatched input still returns a code in range.
		int sharedType = SHARE_TYPE_WEIXIN_CIRCLE;
		if (SHARE_MEDIA.WEIXIN_CIRCLE == type) {
			sharedType = SHARE_TYPE_WEIXIN_CIRCLE;
		} else if (SHARE_MEDIA.TENCENT == type) {
			sharedType = SHARE_TYPE_TENXUN_WEIBO;
		} else if (SHARE_MEDIA.SINA == type) {
			sharedType = SHARE_TYPE_SINA_WEIBO;
		} else if (SHARE_MEDIA.QZONE == type) {
			sharedType = SHARE_TYPE_QQ_ZONE;
		}  else if (SHARE_MEDIA.QQ == type) {
			sharedType = SHARE_TYPE_QQ;
		} else if (SHARE_MEDIA.WEIXIN == type) {
			sharedType = SHARE_TYPE_WEIXIN;
		}
		return sharedType;
	}
}
