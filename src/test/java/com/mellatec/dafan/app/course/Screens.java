package com.mellatec.dafan.app.course;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import account.AccountManager;

import com.mellatec.dafan.Host;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * What the course tests do on screen: find a text, tap it, take the screen it opens, hand a
 * result back, and wait while time passes.
 */
final class Screens {

    private Screens() {
    }

    static void logout() {
        if (AccountManager.getInstance().isLoggedIn())
            AccountManager.getInstance().logout();
        Host.pump();
    }

    static String text(Activity activity) {
        return Host.screenText(activity.getWindow().getDecorView());
    }

    /** The first shown TextView under root whose text contains the given text. */
    static TextView find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE)
            return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text))
            return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    static TextView find(Activity activity, String text) {
        TextView view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" on " + activity.getClass().getSimpleName() + ":\n" + text(activity), view);
        return view;
    }

    /** Taps the view showing the text, or the nearest of its parents that takes taps. */
    static void tap(View view) {
        View target = view;
        while (!target.hasOnClickListeners() && target.getParent() instanceof View)
            target = (View) target.getParent();
        target.performClick();
        Host.pump();
    }

    static void tap(Activity activity, String text) {
        tap(find(activity, text));
    }

    /** Forgets the screens started so far. */
    static void drain() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    /** The screen started by the last tap. */
    static Intent started() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        drain();
        return intent;
    }

    static Intent tapOpens(View view) {
        drain();
        tap(view);
        return started();
    }

    static Intent tapOpens(Activity activity, String text) {
        return tapOpens(find(activity, text));
    }

    static <A extends Activity> A open(Class<A> type, Intent intent) {
        if (!intent.getComponent().getClassName().equals(type.getName()))
            fail("started " + intent.getComponent().getClassName() + ", not " + type.getName());
        A activity = Robolectric.buildActivity(type, intent).setup().get();
        Host.pump();
        return activity;
    }

    /** Hands the result a finished screen set back to the screen that started it for one. */
    static void returnResult(Activity from, Intent request, Activity to) {
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        Host.pump();
    }

    /** Lets time pass on the main looper until the condition holds (15 s at most). */
    static void passUntil(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline)
                fail("timed out waiting for " + what);
            Host.pass(250);
            Thread.sleep(20);
        }
    }

    /** Waits (10 s at most) for the text to show, letting frames pass so that lists lay out. */
    static void waitForText(Activity activity, String text) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!text(activity).contains(text)) {
            if (System.currentTimeMillis() > deadline)
                fail("timed out waiting for \"" + text + "\" on " + activity.getClass().getSimpleName() + ":\n" + text(activity));
            Host.pass(20);
            Thread.sleep(10);
        }
    }
}
