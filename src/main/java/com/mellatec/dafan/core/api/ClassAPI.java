/*
 * Wraps the classroom operations as GET requests whose action query parameter selects the
 * operation: leaving a class, its settings, member and timetable lists, sections, room info,
 * switching class state, banning, kicking and rating. Every method builds the request, adds its
 * own fields and passes it to BaseAPI.execute. Execute adds the shared parameters and delivers the
 * parsed result on the main thread. Calls that only change state parse into BaseData, so their
 * success is signalled by code 200 alone.
 */
package com.mellatec.dafan.core.api;

import com.mellatec.dafan.core.data.BaseData;
import com.mellatec.dafan.core.data.ClassMembersResult;
import com.mellatec.dafan.core.data.ClassRoomInfoResult;
import com.mellatec.dafan.core.data.ClassTimetableResult;
import com.mellatec.dafan.core.data.SectionListResult;

public class ClassAPI extends BaseAPI
{
    /**
     * Public values for callers; no method in this class reads them itself.
     */
    public static final int BAN_TYPE_BAN = 1;
    public static final int BAN_TYPE_UNBAN = 2;
    
    /**
     * Most methods send their class or course id under course_id; only exitClass and
     * setClassSetting use class_id, and requestClassRoomInfo uses id.
     */
    private static final String PARAM_COURSE_ID = "course_id";
    private static final String PARAM_SECTION_ID = "section_id";
    private static final String PARAM_IS_CLASS = "isclass";
    private static final String PARAM_BAN_UID = "banuid";
    /**
     * Both this constant and PARAM_CLASS_BAN_TYPE send the ban_type key.
     */
    private static final String PARAM_BAN_TYPE = "ban_type";
    private static final String PARAM_TYPE = "type";
    private static final String PARAM_KICK_USER_ID = "kickuid";
    
    private static final String PARAM_LESSON_ID = "course_hour_id";
    private static final String PARAM_RATE = "rate";
    private static final String PARAM_ID = "id";
    private static final String PARAM_CLASS_ID = "class_id";
    private static final String PARAM_CLASS_NAME = "classname";
    private static final String PARAM_CLASS_BAN_TYPE = "ban_type";
    
    private static final String ACTION_EXIT_CLASS = "quitclass";
    private static final String ACTION_CLASS_SETTING = "classsetting";
    
    private static final String ACTION_CLASS_INFO = "courseinfo";
    private static final String ACTION_SET_CLASS_ISSUE = "setcoursesection";
    private static final String ACTION_GET_SECTION_LIST = "getchaptersections";
    private static final String ACTION_CLASS_MEMBER = "courseuserlist";
    private static final String ACTION_TIME_TABLE = "coursehours";
    private static final String ACTION_CLASS_ACTION = "changeclass";
    private static final String ACTION_BAN_USER = "bancourseuser";
    private static final String ACTION_KICK_USER = "kickcourseuser";
    private static final String ACTION_RATE = "rateteacher";
    
    /**
     * Only the class id is sent, and the reply is read as plain BaseData.
     */
    public static void exitClass(int classId, final APIRequestListener<BaseData> listener)
    {
        execute(new APIGetRequest("http://api.example", null).addQueryParam(PARAM_ACTION, ACTION_EXIT_CLASS)
                .addQueryParam(PARAM_CLASS_ID, classId),
                BaseData.class,
                listener);
    }
    
    /**
     * className is sent as a query parameter, so it travels in the URL like the ids.
     */
    public static void setClassSetting(int classId, String className, int banType,
            final APIRequestListener<BaseData> listener)
    {
        execute(new APIGetRequest("http://api.example", null).addQueryParam(PARAM_ACTION, ACTION_CLASS_SETTING)
                .addQueryParam(PARAM_CLASS_ID, classId)
                .addQueryParam(PARAM_CLASS_NAME, className)
                .addQueryParam(PARAM_CLASS_BAN_TYPE, banType),
                BaseData.class,
                listener);
    }
    
    /**
     * Here classId is sent as course_id, unlike in exitClass.
     */
    public static void requestClassMembers(int classId, final APIRequestListener<ClassMembersResult> listener)
    {
        execute(new APIGetRequest("http://api.example", null).addQueryParam(PARAM_ACTION, ACTION_CLASS_MEMBER)
                .addQueryParam(PARAM_COURSE_ID, classId),
                ClassMembersResult.class,
                listener);
    }
    
    public static void requestTimetable(int classId, final APIRequestListener<ClassTimetableResult> listener)
    {
        execute(new APIGetRequest("http://api.example", null).addQueryParam(PARAM_ACTION, ACTION_TIME_TABLE)
                .addQueryParam(PARAM_COURSE_ID, classId),
                ClassTimetableResult.class,
                listener);
    }
    
    /**
     * Links the section id to the course; both are plain ints in the query.
     */
    public static void setClassIssue(int classId, int sectionId, final APIRequestListener<BaseData> listener)
    {
        execute(new APIGetRequest("http://api.example", null).addQueryParam(PARAM_ACTION, ACTION_SET_CLASS_ISSUE)
                .addQueryParam(PARAM_COURSE_ID, classId)
                .addQueryParam(PARAM_SECTION_ID, sectionId),
                BaseData.class,
                listener);
    }
    
    /**
     * The id argument is sent under section_id, not as a course id.
     */
    public static void requestSections(int id, final APIRequestListener<SectionListResult> listener)
    {
        execute(new APIGetRequest("http://api.example", null).addQueryParam(PARAM_ACTION, ACTION_GET_SECTION_LIST)
                .addQueryParam(PARAM_SECTION_ID, id),
                SectionListResult.class,
                listener);
    }
    
    /**
     * Sends the id under the generic id key and parses the reply as ClassRoomInfoResult.
     */
    public static void requestClassRoomInfo(int id, final APIRequestListener<ClassRoomInfoResult> listener)
    {
        execute(new APIGetRequest("http://api.example", null).addQueryParam(PARAM_ACTION, ACTION_CLASS_INFO)
                .addQueryParam(PARAM_ID, id),
                ClassRoomInfoResult.class,
                listener);
    }
    
    /**
     * The boolean becomes 1 for true and 0 for false in the isclass parameter.
     */
    public static void toggleClass(int id, boolean isClass, final APIRequestListener<BaseData> listener)
    {
        execute(new APIGetRequest("http://api.example", null).addQueryParam(PARAM_ACTION, ACTION_CLASS_ACTION)
                .addQueryParam(PARAM_COURSE_ID, id)
                .addQueryParam(PARAM_IS_CLASS, isClass ? 1 : 0),
                BaseData.class,
                listener);
    }
    
    /**
     * Two separate fields: the int type is passed through under ban_type, while the boolean ban is
     * mapped to the type parameter.
     */
    public static void banUser(int id, String bannedUid, int type, boolean ban,
            final APIRequestListener<BaseData> listener)
    {
        execute(new APIGetRequest("http://api.example", null).addQueryParam(PARAM_ACTION, ACTION_BAN_USER)
                .addQueryParam(PARAM_COURSE_ID, id)
                .addQueryParam(PARAM_BAN_UID, bannedUid)
                .addQueryParam(PARAM_BAN_TYPE, type)
                .addQueryParam(PARAM_TYPE, ban ? 0 : 1),// 因为接口的0是禁言：1是解除禁言，所以要转一下
                BaseData.class,
                listener);
    }
    
    /**
     * The user id is a String, sent as kickuid next to the course id.
     */
    public static void kickUser(int cid, String uid, final APIRequestListener<BaseData> listener)
    {
        execute(new APIGetRequest("http://api.example", null).addQueryParam(PARAM_ACTION, ACTION_KICK_USER)
                .addQueryParam(PARAM_COURSE_ID, cid)
                .addQueryParam(PARAM_KICK_USER_ID, uid),
                BaseData.class,
                listener);
    }
    
    /**
     * lessonsHourId is sent as course_hour_id, and rate is passed through without any range check.
     */
    public static void rate(int cid, int lessonsHourId, int rate, final APIRequestListener<BaseData> listener)
    {
        execute(new APIGetRequest("http://api.example", null).addQueryParam(PARAM_ACTION, ACTION_RATE)
                .addQueryParam(PARAM_COURSE_ID, cid)
                .addQueryParam(PARAM_LESSON_ID, lessonsHourId)
                .addQueryParam(PARAM_RATE, rate),
                BaseData.class,
                listener);
    }
    
}
