package com.mellatec.dafan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.mellatec.dafan.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the launcher opens the splash, which hands over to the home screen with its four
 * tabs. Prints the screen shown and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.start();
        Activity splash = Robolectric.buildActivity(DafanActivity.class).setup().get();
        Host.pass(2500);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Host.pass(1500);
        View screen = main.getWindow().getDecorView();
        String text = Host.screenText(screen);
        System.out.println("== " + main.getClass().getSimpleName() + "\n" + text);
        save(screen, new File("target/screen.png"));
        // The four tabs, each with its first content from the backend stand-in: the course home
        // page, the daily phrase chapters, the plaza, the relation lists' login hint.
        for (String shown : new String[] { "课程老师", "自学园地", "练习广场", "师友信息", "可试听的课程", "日常生活",
                "开始匹配", "没有登录，点击登录..." })
            assertTrue(shown, text.contains(shown));
    }

    static void save(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
