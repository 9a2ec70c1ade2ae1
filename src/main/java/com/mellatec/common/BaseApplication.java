package com.mellatec.common;

import android.app.Application;

/**
 * Keeps the running application, so code without a Context of its own can reach resources and
 * services through getInstance().
 */
public class BaseApplication extends Application {

    private static BaseApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Null until onCreate has run.
     */
    public static BaseApplication getInstance() {
        return instance;
    }
}
