/*
 * Initializes Vitamio on a new thread, unless it is already initialized, and then posts the
 * callback to the main thread through a main-looper Handler.
 */
package app.shared;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.vov.vitamio.Vitamio;

/**
 * 初始化Vitamio
 */
public class VitamioInitializer {
    public static void initVitamio(final Context context, final InitCallback callback) {
        // A null callback is rejected up front, before any thread starts.
        if (callback == null)
            throw new IllegalArgumentException("callback should not be null");

        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                try {
                    if (!Vitamio.isInitialized(context)) {
                        // getIdentifier looks up a raw resource named libarm in the app's own
                        // package. Android returns 0 when no such resource exists.
                        Vitamio.initialize(context, context.getResources().getIdentifier("libarm", "raw", context.getPackageName()));
                    }

                    // 回调需在主线程中进行
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onInitFinished();
                        }
                    });
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public interface InitCallback {
        /**
         * 完成就绪状态
         */
        void onInitFinished();
    }
}
