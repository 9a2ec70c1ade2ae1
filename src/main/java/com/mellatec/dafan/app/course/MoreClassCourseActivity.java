/*
 * Paged list screen for trial courses, opened from the trial section's more link in
 * MainCourseFragment. It supplies the page request to MoreCourseActivity and hands results back
 * through onLoadSuccess and onLoadFailed.
 */
package com.mellatec.dafan.app.course;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.CourseAPI;
import com.mellatec.dafan.core.data.BaseData;
import com.mellatec.dafan.core.data.MainCourseListResult;

public class MoreClassCourseActivity extends MoreCourseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("可试听的课程");
    }

    @Override
    protected void loadCourses(int nextPage) {
        // The base implementation runs before the request for nextPage is sent.
        super.loadCourses(nextPage);
        CourseAPI.requestClassCourseList(nextPage, new BaseAPI.APIRequestListener<MainCourseListResult>() {
            @Override
            public void onAPIRequestSuccess(MainCourseListResult response) {
                MoreClassCourseActivity.this.onLoadSuccess(response);
            }

            @Override
            public void onAPIRequestFail(MainCourseListResult response, String errorMsg) {
                // The failure response is cast to BaseData for the base class's handler.
                MoreClassCourseActivity.this.onLoadFailed((BaseData) response);
            }
        });
    }

    @Override
    protected boolean isTeacherList() {
        // Tells the base class this list is not a teacher list.
        return false;
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, MoreClassCourseActivity.class));
    }
}
