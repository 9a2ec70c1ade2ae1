/*
 * Sets up shared libraries once per process when the application starts: logging mode,
 * preferences, app and environment info, toasts, display metrics, image and object caches under
 * app storage paths, analytics, and the city list. Also holds static state shared between screens.
 */
package com.mellatec.dafan;

import app.analytics.AnalyticsHelper;
import app.shared.CityManager;
import com.mellatec.common.AppInfo;
import com.mellatec.common.BaseApplication;
import com.mellatec.common.StoragePaths;
import com.mellatec.common.lib.cache.imagecache.ImageCache;
import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.common.lib.utils.EnvironmentUtils;
import com.mellatec.common.lib.utils.LogUtils;
import com.mellatec.common.lib.utils.ToastUtils;
import diskcache.DiskCache;
import prefs.PreferenceStore;

public class DafanApplication extends BaseApplication {

    /**
     * Counts written by the main screen's poll and read to decide whether its relation tab badge
     * shows.
     */
    public static int unreadMessageCount = 0;
    public static int newClassMessageCount = 0;
    public static int newDataCount = 0;
    /**
     * Push payload as JSON, read and cleared by the splash screen.
     */
    public static String pushDataJson;

    @Override
    public void onCreate() {
        super.onCreate();
        initLibraries();
    }

    private void initLibraries() {
        LogUtils.setDebugMode(AppConfig.DEBUG==true);
        PreferenceStore.init(this);
        AppInfo.init(this);
        EnvironmentUtils.init(this);
        ToastUtils.init(this);
        DisplayUtils.init(this);
        ImageCache.getInstance().init(StoragePaths.getImageDirPath(this));
        DiskCache.getInstance().setCacheDir(StoragePaths.getObjectDirPath(this));
        AnalyticsHelper.init(this);
        CityManager.getInstance().loadCities(this);
    }
}
