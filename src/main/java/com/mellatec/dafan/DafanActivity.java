/*
 * Shows a splash layout, starts the startup request and the voice channel setup, then after two
 * seconds opens the main screen and finishes itself. A static flag records that the splash has
 * run, so later launches in the same process skip straight to the main screen. Any push payload
 * left as JSON on the application class is parsed into a PushData object and handed to the main
 * screen as the push_data extra, then cleared.
 */
package com.mellatec.dafan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import app.analytics.AnalyticsHelper;
import com.mellatec.common.lib.utils.JsonUtils;
import com.mellatec.dafan.app.MainActivity;
import com.mellatec.dafan.core.api.StartupAPI;
import com.mellatec.dafan.core.data.PushData;
import voice.VoiceChannelManager;

public class DafanActivity extends Activity {

    private static boolean splashShown = false;
    private static long splashDelayMillis = 2000;

    private final Handler handler = new Handler();
    private final Runnable navigateRunnable = new Runnable() {
        @Override
        public void run() {
            navigateToMain();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reuses onNewIntent so the first launch and re-delivered intents take the same path.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);

        if (!splashShown) {
            setContentView(R.layout.splash);
            StartupAPI.startup(null);
            VoiceChannelManager.getInstance().init(DafanApplication.getInstance());

            // Dropping any pending navigation first keeps a repeated intent from queueing a second
            // one.
            handler.removeCallbacks(navigateRunnable);
            handler.postDelayed(navigateRunnable, splashDelayMillis);
        } else
            navigateToMain();
    }

    private void navigateToMain() {
        splashShown = true;

        Intent intent = new Intent(this, MainActivity.class);
        if (DafanApplication.pushDataJson != null)
            intent.putExtra("push_data", JsonUtils.fromJson(DafanApplication.pushDataJson, PushData.class));
        // Cleared so the same payload is not delivered again on a later launch.
        DafanApplication.pushDataJson = null;
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume(){
        super.onResume();
        AnalyticsHelper.onResume(this);
    }

    @Override
    protected void onPause(){
        super.onPause();
        AnalyticsHelper.onPause(this);
    }

    @Override
    protected void onDestroy(){
        // Stops a pending navigation from opening the main screen after this activity is gone.
        handler.removeCallbacks(navigateRunnable);
        super.onDestroy();
    }
}
