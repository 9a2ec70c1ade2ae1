/*
 * Delivers a push with type 4 and id 1 through the push SDK while no screen is open, then follows
 * the chain of started activities. The push starts the splash, the splash starts the main screen
 * after its delay, and the main screen starts TeacherInfoActivity. Robolectric only records a
 * started intent, so each hop is built from that intent by hand before the next one is read.
 */
package com.mellatec.dafan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.igexin.sdk.PushManager;
import com.mellatec.dafan.app.MainActivity;
import com.mellatec.dafan.app.course.TeacherInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A push arriving while the app is closed opens it, and the payload's type routes to its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRoutingTest {

    @Test
    public void teacherPushOpensTheTeachersPage() throws Exception {
        Host.start();
        Application app = RuntimeEnvironment.getApplication();
        PushManager.getInstance().deliver(app, "{\"type\":4,\"id\":1}".getBytes("UTF-8"));
        // Pumping runs what the delivery posted to the main looper and hands on any service starts
        // before the launch intent is read.
        Host.pump();

        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(DafanActivity.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(DafanActivity.class, launch).setup();
        Host.pass(2500);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        Robolectric.buildActivity(MainActivity.class, main).setup();
        Host.pass(1000);
        Intent teacher = shadowOf(app).getNextStartedActivity();
        assertEquals(TeacherInfoActivity.class.getName(), teacher.getComponent().getClassName());
    }
}
