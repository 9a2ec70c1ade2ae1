package com.mellatec.dafan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.data.BaseData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * What the tests do on screen: find a text, tap it, take the screen it opens, hand a result
 * back, read a dialog, and wait while time passes; and the dates and API replies they check
 * screens against.
 */
public final class Screens {

    private Screens() {
    }

    public static String text(Activity activity) {
        return Host.screenText(activity.getWindow().getDecorView());
    }

    /** The first shown TextView under root whose text contains the given text. */
    public static TextView find(View root, String text) {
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

    public static TextView find(Activity activity, String text) {
        TextView view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" on " + activity.getClass().getSimpleName() + ":\n" + text(activity), view);
        return view;
    }

    /** Taps the view showing the text, or the nearest of its parents that takes taps. */
    public static void tap(View view) {
        View target = view;
        while (!target.hasOnClickListeners() && target.getParent() instanceof View)
            target = (View) target.getParent();
        target.performClick();
        Host.pump();
    }

    public static void tap(Activity activity, String text) {
        tap(find(activity, text));
    }

    /** Forgets the screens started so far. */
    public static void drain() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    /** The screen started by the last tap. */
    public static Intent started() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        drain();
        return intent;
    }

    public static Intent tapOpens(View view) {
        drain();
        tap(view);
        return started();
    }

    public static Intent tapOpens(Activity activity, String text) {
        return tapOpens(find(activity, text));
    }

    public static <A extends Activity> A open(Class<A> type, Intent intent) {
        if (!intent.getComponent().getClassName().equals(type.getName()))
            fail("started " + intent.getComponent().getClassName() + ", not " + type.getName());
        A activity = Robolectric.buildActivity(type, intent).setup().get();
        Host.pump();
        return activity;
    }

    /** Hands the result a finished screen set back to the screen that started it for one. */
    public static void returnResult(Activity from, Intent request, Activity to) {
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        Host.pump();
    }

    /** Lets time pass on the main looper until the condition holds (15 s at most). */
    public static void passUntil(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline)
                fail("timed out waiting for " + what);
            Host.pass(250);
            Thread.sleep(20);
        }
    }

    /** Waits (10 s at most) for the text to show, letting frames pass so that lists lay out. */
    public static void waitForText(Activity activity, String text) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!text(activity).contains(text)) {
            if (System.currentTimeMillis() > deadline)
                fail("timed out waiting for \"" + text + "\" on " + activity.getClass().getSimpleName() + ":\n" + text(activity));
            Host.pass(20);
            Thread.sleep(10);
        }
    }

    /** Clicks a view that starts another screen, and builds the screen it started. */
    public static <T extends Activity> T open(Activity from, int viewId, Class<T> type) {
        return open(from, from.findViewById(viewId), type);
    }

    public static <T extends Activity> T open(Activity from, View view, Class<T> type) {
        assertTrue(view.performClick());
        Host.pump();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static void click(Activity activity, int viewId) {
        assertTrue(activity.findViewById(viewId).performClick());
        Host.pump();
    }

    /** The text of the dialog showing on top, or "" when none shows. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? Host.screenText(dialog.getWindow().getDecorView()) : "";
    }

    /** The date the given number of days from today, as yyyy-MM-dd. */
    public static String day(int fromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, fromToday);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    public interface Reply<D> {
        void got(D data);
    }

    /** Hands an API call's reply on; a failed call fails the test. */
    public static <D extends BaseData> BaseAPI.APIRequestListener<D> listener(final Reply<D> reply) {
        return new BaseAPI.APIRequestListener<D>() {
            public void onAPIRequestSuccess(D data) {
                reply.got(data);
            }

            public void onAPIRequestFail(D data, String error) {
                throw new AssertionError(error + ": " + (data == null ? "" : data.getMessage()));
            }
        };
    }
}
