/*
 * Builds and sends GET requests for teacher actions: applying for certification, adding a course,
 * updating course hours in bulk, fetching course-creation info and deleting a course. Each static
 * method makes a new APIGetRequest and sets the "action" query parameter to one of the ACTION_
 * constants. It then adds its own values under the PARAM_ keys and passes the request, the
 * expected result class and the caller's listener to execute from BaseAPI. Only constants are kept
 * between calls.
 */
package com.mellatec.dafan.core.data;

import com.mellatec.dafan.core.api.APIGetRequest;
import com.mellatec.dafan.core.api.BaseAPI;

public class TeacherAPI extends BaseAPI {


    /**
     * Query parameter names for applyTeacherCert, in the order it adds them; PARAM_DESC and
     * PARAM_DESC2 are two separate text fields.
     */
    private static final String PARAM_NAME = "name";
    private static final String PARAM_MOBILE = "mobileno";
    private static final String PARAM_RESIDENCE_PROVINCE = "residence_prov_id";
    private static final String PARAM_RESIDENCE_CITY = "residence_city_id";
    private static final String PARAM_RESIDENCE_TIME = "residence_time";
    private static final String PARAM_LOCAL_PROVINCE = "local_prov_id";
    private static final String PARAM_LOCAL_CITY = "local_city_id";
    private static final String PARAM_JOB = "job";
    private static final String PARAM_ID_CARD_URL = "img";
    private static final String PARAM_DESC = "description";
    private static final String PARAM_DESC2 = "auth_desc";
    private static final String ACTION_APPLY_TEACHER = "teachersign";

    private static final String ACTION_ADD_COURSE = "addcourse";
    private static final String PARAM_TEXTBOOK_ID = "textbook_id";
    private static final String PARAM_COURSE_START = "course_starttime";
    private static final String PARAM_COURSE_DAY = "course_hour";

    private static final String ACTION_UPDATE_COURSE = "batchupdatehour";
    private static final String ACTION_CREATE_COURSE = "coursecreateinfo";
    private static final String PARAM_UPDATE_COURSE = "strhour";



    /**
     * Sends every argument as its own query parameter under the names above, with no checks on the
     * values, and expects a plain BaseData reply.
     */
    public static void applyTeacherCert(String name, String mobile, int residenceProv,
                                        int residenceCity, int residenceTime, int localProv,
                                        int localCity, String job, String cardImgUrl, String desc, String desc2,
                                        APIRequestListener<BaseData> listener) {
        APIGetRequest request = new APIGetRequest("http://api.example",null);
        request.addQueryParam("action", ACTION_APPLY_TEACHER);
        request.addQueryParam(PARAM_NAME, name);
        request.addQueryParam(PARAM_MOBILE, mobile);
        request.addQueryParam(PARAM_RESIDENCE_PROVINCE, residenceProv);
        request.addQueryParam(PARAM_RESIDENCE_CITY, residenceCity);
        request.addQueryParam(PARAM_RESIDENCE_TIME, residenceTime);
        request.addQueryParam(PARAM_LOCAL_PROVINCE, localProv);
        request.addQueryParam(PARAM_LOCAL_CITY, localCity);
        request.addQueryParam(PARAM_JOB, job);
        request.addQueryParam(PARAM_ID_CARD_URL, cardImgUrl);
        request.addQueryParam(PARAM_DESC, desc);
        request.addQueryParam(PARAM_DESC2, desc2);
        execute(request,BaseData.class, listener);
    }

    /**
     * Joins the varargs days with commas, adding none after the last, and sends the result as the
     * one "course_hour" value. For days "1", "3", "5" the loop appends 1, a comma, 3, a comma, 5,
     * giving "1,3,5". A null or empty days array leaves the builder empty, so an empty string is
     * sent. The listener comes first because varargs must be the last parameter.
     */
    public static void addCourse(APIRequestListener<BaseData> listener, int bookId, String courseTime, String ... days) {
        StringBuilder daysStr = new StringBuilder();
        if (days != null) {
            for(int i=0, len=days.length; i<len; i++) {
                daysStr.append(days[i]);
                if (i<len-1) {
                    daysStr.append(",");
                }
            }
        }
        APIGetRequest request = new APIGetRequest("http://api.example",null);
        request.addQueryParam("action", ACTION_ADD_COURSE);
        request.addQueryParam(PARAM_TEXTBOOK_ID, bookId);
        request.addQueryParam(PARAM_COURSE_START, courseTime);
        request.addQueryParam(PARAM_COURSE_DAY, daysStr.toString());
        execute(request,BaseData.class,listener);
    }


    /**
     * Sends the caller's prepared string under "strhour" as it is, without the joining that
     * addCourse does.
     */
    public static void updateCourse(String str, APIRequestListener<BaseData> listener) {
        APIGetRequest request = new APIGetRequest("http://api.example",null);
        request.addQueryParam("action", ACTION_UPDATE_COURSE);
        request.addQueryParam(PARAM_UPDATE_COURSE, str);
        execute(request,BaseData.class, listener);
    }


    /**
     * Sends only the action and expects a CreateCourseInfoResult instead of plain BaseData, so the
     * listener receives that type.
     */
    public static void createCourse(APIRequestListener<CreateCourseInfoResult> listener) {
        APIGetRequest request = new APIGetRequest("http://api.example",null);
        request.addQueryParam("action", ACTION_CREATE_COURSE);
        execute(request,CreateCourseInfoResult.class,listener);
    }


    private static final String ACTION_DELETE_COURSE = "deletecourse";
    private static final String PARAM_COURSE_ID = "course_id";

    /**
     * Sends the course id under "course_id"; the two constants just above are used only here.
     */
    public static void deleteCourse(int courseId,APIRequestListener<BaseData> listener) {
        APIGetRequest request = new APIGetRequest("http://api.example",null);
        request.addQueryParam("action", ACTION_DELETE_COURSE);
        request.addQueryParam(PARAM_COURSE_ID, courseId);
        execute(request,BaseData.class,listener);
    }

}
