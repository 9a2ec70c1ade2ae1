/*
 * Holds string constants used as keys, grouped loosely by what they carry: user, teacher, course,
 * chapter, section, channel, chat, video and push data, plus a few single values. Several lines
 * declare two constants at once.
 */
package app.shared;

public class IntentKeys {

    public static final String userId = "user_id", userInfo = "user_info";
    public static final String teacherId = "teacher_id", teacherInfo = "teacher_info";
    public static final String courseId = "course_id", courseTitle = "course_title";
    public static final String chapterInfo = "chapter_info";
    public static final String chapterId = "chapter_id";
    public static final String sectionId = "section_id";
    public static final String sectionInfo = "section_info";
    public static final String editable = "editable";
    public static final String courseDetail = "course_detail";
    public static final String price = "price";
    public static final String channelId = "channel_id", channelInfo = "channel_info";
    public static final String userType = "user_type";
    public static final String position = "position";
    public static final String videoInfo = "video_info";
    public static final String nickname = "nickname";
    public static final String tabIndex = "tab_index";
    public static final String downloadInfo = "download_info";
    public static final String issueContent = "issue_content";
    public static final String chatRoomId = "chat_room_id";
    public static final String title = "title";
    /**
     * Unlike the other keys, this value starts with an underscore.
     */
    public static final String money = "_money";
    /**
     * Both constants hold the identical string "class_info", so code using either one reads and
     * writes the same entry.
     */
    public static final String classInfo = "class_info", classInfoAlt = "class_info";
    public static final String chatId = "chat_id";
    public static final String isPrepare = "is_prepare";
    public static final String dailyPhraseInfo = "daily_phrase_info";

    /**
     * These four are kept apart from the keys above and cover push data, type, key and the plaza
     * room.
     */
    public static final String pushData = "push_data";
    public static final String pushType = "push_type";
    public static final String pushKey = "push_key";
    public static final String plazaRoom = "plaza_room";
}
