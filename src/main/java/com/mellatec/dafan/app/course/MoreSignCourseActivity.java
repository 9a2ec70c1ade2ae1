/*
 * Lists courses that are open for sign-up, built on the shared paged list. Each page is fetched
 * through CourseAPI.requestSignCourseList and the result goes to the base success or failure
 * handler. isTeacherList returns false, so rows use the course layout.
 */
package com.mellatec.dafan.app.course;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.CourseAPI;
import com.mellatec.dafan.core.data.MainCourseListResult;

public class MoreSignCourseActivity extends MoreCourseActivity {
    @Override
    protected void onCreate(Bundle bundle){
        super.onCreate(bundle);
        setTitle("可报名的课程");
    }

    @Override
    protected void loadCourses(int offset){
        // The base is called first so the footer shows the loading state before the request
        // starts.
        super.loadCourses(offset);
        CourseAPI.requestSignCourseList(offset, new BaseAPI.APIRequestListener<MainCourseListResult>() {
            @Override
            public void onAPIRequestSuccess(MainCourseListResult result) {
                handleSuccess(result);
            }

            @Override
            public void onAPIRequestFail(MainCourseListResult result, String errMsg) {
                // Only the result reaches the base failure handler; the error message is not
                // passed on.
                handleFailure(result, errMsg);
            }

            public void handleSuccess(MainCourseListResult result){
                onLoadSuccess(result);
            }

            public void handleFailure(MainCourseListResult result, String errMsg){
                onLoadFailed(result);
            }
        });
    }

    @Override
    protected boolean isTeacherList() {
        return false;
    }

    public static void start(Context context){
        context.startActivity(new Intent(context, MoreSignCourseActivity.class));
    }
}
