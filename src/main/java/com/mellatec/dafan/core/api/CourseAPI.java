/*
 * Builds GET requests for the course endpoints of the app server and passes each one to the
 * inherited execute, along with the result class the response is parsed into and the caller's
 * listener. Every method targets the same base URL. The operation is chosen only by the "action"
 * query parameter, and at most two more query parameters are added. No state is shared between
 * methods, so they can be called in any order, and results or failures reach the caller only
 * through the listener passed in.
 */
package com.mellatec.dafan.core.api;

import com.mellatec.dafan.core.data.BaseData;
import com.mellatec.dafan.core.data.ChapterListResult;
import com.mellatec.dafan.core.data.CourseDetailResult;
import com.mellatec.dafan.core.data.CourseIntroResult;
import com.mellatec.dafan.core.data.MainCourseListResult;
import com.mellatec.dafan.core.data.MainDataResult;
import com.mellatec.dafan.core.data.PrepareLessonResult;
import com.mellatec.dafan.core.data.SignParamResult;
import com.mellatec.dafan.core.data.TeacherDetailInfoResult;
import com.mellatec.dafan.core.data.UserCourseResult;

public class CourseAPI extends BaseAPI {
    
    /**
     * Values for the "action" query parameter. The request selects the server operation by this
     * string alone, so each value must match the server's action name exactly.
     */
    private static final String ACTION_COURSE = "main";
    private static final String ACTION_TEACHER_LIST = "teacherlist";
    private static final String ACTION_CLASS_COURSE = "classcourse";
    private static final String ACTION_SIGN_COURSE = "cansigncourse";
    private static final String ACTION_USER_COURSE = "usercourse";
    private static final String ACTION_TEACHER_INFO = "teacherinfo";
    private static final String ACTION_CHAPTER_LIST = "coursechaptersection";
    private static final String ACTION_COURSE_DETAIL = "coursedetail";
    private static final String ACTION_APPLY_COURSE = "signcourse";
    private static final String ACTION_ORDER_COURSE = "ordersigncourse";
    private static final String ACTION_COURSE_INTRO = "coursedesc";
    private static final String ACTION_PREPARE_LESSON = "coursepreview";
    private static final String ACTION_FINISH_PREPARE = "previewsection";
    private static final String ACTION_SIGN_PARAMS = "signparams";
    
    /**
     * Query parameter keys. PARAM_ID carries a teacher id and PARAM_COURSE_ID carries course ids,
     * so swapping them sends the id under the wrong key.
     */
    private static final String PARAM_ID = "id";
    private static final String PARAM_USER_ID = "userid";
    private static final String PARAM_COURSE_ID =  "course_id";
    private static final String PARAM_OUT_TRADE_NO = "out_trade_no";
    private static final String PARAM_SECTION_ID = "section_id";

    /**
     * Only the action is sent, so this call takes no input besides the listener.
     */
    public static void requestMainData(APIRequestListener<MainDataResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null).addQueryParam("action", ACTION_COURSE);
        execute(request, MainDataResult.class, listener);
    }

    /**
     * The three paged list calls differ only in their action. offsetId is sent unchanged as
     * "offsetid", so the caller keeps track of where the next page starts, and all three parse
     * into MainCourseListResult.
     */
    public static void requestTeacherList(int offsetId, APIRequestListener<MainCourseListResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null).addQueryParam("action", ACTION_TEACHER_LIST)
                .addQueryParam("offsetid", offsetId);
        execute(request, MainCourseListResult.class, listener);
    }

    public static void requestClassCourseList(int offsetId, APIRequestListener<MainCourseListResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null).addQueryParam("action", ACTION_CLASS_COURSE)
                .addQueryParam("offsetid", offsetId);
        execute(request, MainCourseListResult.class, listener);
    }

    public static void requestSignCourseList(int offsetId, APIRequestListener<MainCourseListResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null).addQueryParam("action", ACTION_SIGN_COURSE)
                .addQueryParam("offsetid", offsetId);
        execute(request, MainCourseListResult.class, listener);
    }
    
    /**
     * No user id is put in the query here, unlike applyCourse, so the request carries only the
     * action.
     */
    public static void requestUserCourse(APIRequestListener<UserCourseResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null).addQueryParam("action", ACTION_USER_COURSE);
        execute(request, UserCourseResult.class, listener);
    }
    
    /**
     * The teacher id is sent under the generic "id" key, not under a teacher-specific key.
     */
    public static void requestTeacherInfo(int teacherId, APIRequestListener<TeacherDetailInfoResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null).addQueryParam("action", ACTION_TEACHER_INFO)
                .addQueryParam(PARAM_ID, teacherId);
        execute(request, TeacherDetailInfoResult.class, listener);
    }

    public static void requestChapterList(int courseId, APIRequestListener<ChapterListResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null).addQueryParam("action", ACTION_CHAPTER_LIST)
                .addQueryParam(PARAM_COURSE_ID, courseId);
        execute(request, ChapterListResult.class, listener);
    }

    /**
     * Uses the same "course_id" key as requestChapterList, applyCourse and requestPrepareLesson,
     * so changing PARAM_COURSE_ID changes all four requests.
     */
    public static void requestCourseDetail(int courseId, APIRequestListener<CourseDetailResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null).addQueryParam("action", ACTION_COURSE_DETAIL)
                .addQueryParam(PARAM_COURSE_ID, courseId);
        execute(request, CourseDetailResult.class, listener);
    }

    /**
     * Unlike most calls in this class, the user id is passed explicitly as "userid" next to
     * "course_id". The reply is parsed only as BaseData, with no course-specific fields.
     */
    public static void applyCourse(String userId, int courseId, APIRequestListener<BaseData> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null).addQueryParam("action", ACTION_APPLY_COURSE)
                .addQueryParam(PARAM_USER_ID, userId)
                .addQueryParam(PARAM_COURSE_ID, courseId);
        execute(request, BaseData.class, listener);
    }
    
    /**
     * Sends the given trade number as "out_trade_no" together with the order-signup action. The
     * string is passed as given, with no check here for null or empty values.
     */
    public static void orderCourse(String outTradeNo, APIRequestListener<BaseData> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null).addQueryParam("action", ACTION_ORDER_COURSE)
                .addQueryParam(PARAM_OUT_TRADE_NO, outTradeNo);
        execute(request, BaseData.class, listener);
    }
    
    public static void requestCourseIntro(APIRequestListener<CourseIntroResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null).addQueryParam("action", ACTION_COURSE_INTRO);
        execute(request, CourseIntroResult.class, listener);
    }
    
    /**
     * Looks up preview data by course id, while finishPrepare below reports progress by section
     * id.
     */
    public static void requestPrepareLesson(int courseId, APIRequestListener<PrepareLessonResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null).addQueryParam("action", ACTION_PREPARE_LESSON)
                .addQueryParam(PARAM_COURSE_ID, courseId);
        execute(request, PrepareLessonResult.class, listener);
    }
    
    /**
     * Takes a section id, not the course id used by requestPrepareLesson, and sends it as
     * "section_id". Only a BaseData reply is expected.
     */
    public static void finishPrepare(int sectionId, APIRequestListener<BaseData> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null).addQueryParam("action", ACTION_FINISH_PREPARE)
                .addQueryParam(PARAM_SECTION_ID, sectionId);
        execute(request, BaseData.class, listener);
    }

    /**
     * Only the action is sent, and the reply is parsed as SignParamResult.
     */
    public static void requestSignParams(APIRequestListener<SignParamResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null).addQueryParam("action", ACTION_SIGN_PARAMS);
        execute(request, SignParamResult.class, listener);
    }
}
