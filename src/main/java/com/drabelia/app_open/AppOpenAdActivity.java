/*
 * Runs a launch screen that waits for a preloaded full-screen ad and then hands off to the game
 * activity. onCreate initializes the shared config manager and asks the singleton delegate to
 * start loading. A Handler then polls the delegate every 300 ms until an ad is displayed or a
 * configured timeout passes. Every exit goes through goToGame, which stops polling, reports the
 * reason, starts the configured game activity and finishes this one. onDestroy reports whether an
 * ad appeared and tears the delegate down.
 */
package com.drabelia.app_open;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.applovin.sdk.AppLovinSdk;
import com.drabelia.config.AdConfigManager;
import com.drabelia.report.ReportManager;
import com.zenvolor.oswrapper.GameActivityBase;

import java.util.HashMap;

public final class AppOpenAdActivity extends Activity {
    private static final String TAG = "aoa_";
    /**
     * Created during construction on the main thread, so posted runnables run there. All polling
     * runnables go through this one Handler, so a single removeCallbacksAndMessages(null) cancels
     * every pending tick.
     */
    private final Handler timer = new Handler();

    // 除錯模式：顯示手動操作按鈕，不自動顯示廣告
    private static final boolean MAX_AD_DEBUG_MODE = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReportManager.getInstance().reportEvent(AppOpenAdActivity.TAG, "activity_create", null);
        // Must run before the delegate reads the ad id and before startTimer reads the timeout,
        // because config reads open assets through the context stored here.
        AdConfigManager.getInstance().initialize(this);
        AppOpenAdDelegate.getInstance().preloadAppOpenAd(this);

        if (MAX_AD_DEBUG_MODE) {
            initMaxADDebugModeUi();
        } else {
            startTimer();
        }
    }

    /**
     * Builds a bare layout with three buttons. They start the same polling used in normal mode,
     * leave for the game with reason "skip_in_debug", or open the AppLovin mediation debugger.
     */
    private void initMaxADDebugModeUi() {
        LinearLayout layout = new LinearLayout(this);

        Button setupADButton = new Button(this);
        setupADButton.setText("setup AD");
        setupADButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTimer();
            }
        });

        Button skipADButton = new Button(this);
        skipADButton.setText("skip AD");
        skipADButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToGame("skip_in_debug");
            }
        });

        Button debuggerButton = new Button(this);
        debuggerButton.setText("Open Mediation Debugger");
        debuggerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLovinSdk.getInstance(getApplicationContext()).showMediationDebugger();
            }
        });

        layout.addView(setupADButton);
        layout.addView(skipADButton);
        layout.addView(debuggerButton);

        this.setContentView(layout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("is_ad_shown", AppOpenAdDelegate.getInstance().isAdShown()+"");
        parameters.put("is_ad_showing", AppOpenAdDelegate.getInstance().isAdShowing()+"");
        ReportManager.getInstance().reportEvent(TAG, "activity_destroy", parameters);

        // Cancels pending ticks so no runnable calls tryToShowAd or goToGame after this screen is
        // gone. destroy then stops delegate retries and drops its listener.
        timer.removeCallbacksAndMessages(null);
        AppOpenAdDelegate.getInstance().destroy();
    }

    /**
     * Each tick first checks elapsed time against the timeout (config default 6000 ms), then asks
     * the delegate to show the ad. Example: with 6000, ticks land near 300, 600, … ms, and the
     * first tick after more than 6000 ms have passed navigates with reason "timeout".
     */
    private void startTimer() {
        final int timeoutDuration = getConfig("max_app_open_ad_timeout_duration", 6000);
        final long startTime = System.currentTimeMillis();
        timer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (System.currentTimeMillis() - startTime > timeoutDuration) {
                    goToGame("timeout");
                    return;
                } else {
                    // Returns false while nothing is loaded. The listener is handed over on every
                    // tick, so the delegate reports to the latest one. After a show call,
                    // onAdDisplayed clears pending ticks and onAdHidden navigates.
                    AppOpenAdDelegate.getInstance().tryToShowAd(new AppOpenAdDelegate.Listener() {

                        @Override
                        public void onAdDisplayed() {
                            timer.removeCallbacksAndMessages(null);
                        }

                        @Override
                        public void onAdHidden() {
                            goToGame("ad_hidden");
                        }
                    });
                }
                // Reschedules after every attempt, including one that just called showAd. Ticks
                // continue until the display callback clears them; meanwhile, later ticks find no
                // loaded ad and do nothing.
                timer.postDelayed(this, 300);
            }
        }, 300);
    }

    /**
     * Clearing the timer first stops a tick that is still pending from navigating a second time.
     */
    private void goToGame(String reason) {
        try {
            timer.removeCallbacksAndMessages(null);

            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("reason", reason);
            ReportManager.getInstance().reportEvent(AppOpenAdActivity.TAG, "go_to_game", parameters);

            // 由config讀取遊戲主要Activity的class name
            String mainActivityName = getConfig("app_open_launch_activity", GameActivityBase.class.getName());
            Class<?> mainActivityClass = null;
            // 檢查類名是否存在
            try {
                // A loading failure is only logged and leaves mainActivityClass null, so the
                // fallback below applies.
                mainActivityClass = Class.forName(mainActivityName);
            } catch (Throwable e) {
                Log.e(AppOpenAdActivity.TAG, "Class.forName Throwable "+e);
            }

            Intent intent;

            // When the configured class cannot be loaded, the intent targets the game activity,
            // which is also the default name.
            if (null == mainActivityClass) {
                intent = new Intent(this, GameActivityBase.class);
            } else {
                intent = new Intent(this, mainActivityClass);
            }
            startActivity(intent);
            // Removes this screen so it does not stay under the game activity.
            finish();
        } catch (Throwable e) {
            Log.e(AppOpenAdActivity.TAG, "goToGame Throwable "+e);
        }
    }

    /**
     * Reads a key from the default config file, giving defValue when the key is missing or the
     * file cannot be read.
     */
    private <T> T getConfig(String key, T defValue) {
        return AdConfigManager.getInstance().getConfig(key, defValue);
    }

    private <T> T getConfig(String configFileName, String key, T defValue) {
        return AdConfigManager.getInstance().getConfig(configFileName, key, defValue);
    }
}
