/*
 * Checks the application Robolectric builds from the manifest and one splash case. The first test
 * checks that the application is the app's own class and registers itself as the instance, that
 * preferences store a value, that the province list gets filled, and that the image and object
 * directories exist. The second test shows that a splash closed before its delay starts no main
 * screen.
 */
package com.mellatec.dafan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import app.shared.CityManager;
import com.mellatec.common.AppInfo;
import com.mellatec.common.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import prefs.PreferenceStore;

/**
 * The application as Android creates it from the manifest: every step of initLibraries runs. The
 * launcher's splash hands over to the main screen only while it is open.
 */
@RunWith(RobolectricTestRunner.class)
public class DafanApplicationTest {

    @Test
    public void startsFromTheManifest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof DafanApplication);
        assertEquals(app, DafanApplication.getInstance());
        assertEquals("1.0", AppInfo.appName);

        PreferenceStore.putString("push_client_id", "cid-1");
        assertEquals("cid-1", PreferenceStore.getString("push_client_id", null));

        // The province list may be filled after startup, so the looper is pumped until it appears,
        // failing after ten seconds.
        Host.waitFor("provinces", () -> CityManager.getInstance().getProvinceList() != null);
        assertNotNull(CityManager.getInstance().getProvince(20));
        assertTrue(new File(StoragePaths.getImageDirPath(app)).isDirectory());
        assertTrue(new File(StoragePaths.getObjectDirPath(app)).isDirectory());
    }

    @Test
    public void aSplashLeftBeforeItHandsOverOpensNoMainScreen() throws Exception {
        Host.start();
        // The splash goes through its whole lifecycle, down to destroy, before any looper time
        // passes.
        Robolectric.buildActivity(DafanActivity.class).setup().pause().stop().destroy();
        // These are the same 2.5 seconds that let a live splash start the main screen in the start
        // class, but here they pass with the splash already gone.
        Host.pass(2500);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
