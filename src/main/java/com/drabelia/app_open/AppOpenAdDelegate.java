/*
 * Holds one process-wide loader for a single MAX interstitial used as the launch ad.
 * preloadAppOpenAd initializes the AppLovin SDK; once the SDK reports ready, it builds the ad with
 * the configured unit id and starts loading. Load and display failures schedule another load after
 * a configured delay. A successful load publishes the ad in preloadedAppOpenAd, and tryToShowAd
 * shows it and clears the field, so each published instance is shown at most once. Display and
 * hide events update the shown/showing flags and are forwarded to the listener last passed to
 * tryToShowAd. Nothing resets isFirstPreload or isDestroyed, so ad setup and teardown happen once
 * per process.
 */
package com.drabelia.app_open;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.drabelia.config.AdConfigManager;
import com.drabelia.report.ReportManager;

import java.util.HashMap;

public class AppOpenAdDelegate {
    /**
     * Callbacks for the screen waiting on the ad. They are invoked from the ad's MaxAdListener
     * only while a listener is set.
     */
    public interface Listener {
        void onAdDisplayed();

        void onAdHidden();
    }

    private static final String TAG = "aoa_";
    /**
     * Created eagerly when the class is first used. Its Handler is built then too, so that first
     * use must happen on a thread with a Looper, as the activity's onCreate is.
     */
    private static final AppOpenAdDelegate APP_OPEN_AD_DELEGATE = new AppOpenAdDelegate();

    /**
     * Non-null only between a successful load and the next show or destroy. tryToShowAd treats it
     * as the "ready" signal.
     */
    private MaxInterstitialAd preloadedAppOpenAd;
    private int retryCount;
    private boolean isFirstPreload;
    private boolean isAdShown;
    private boolean isAdShowing;
    private boolean isDestroyed;
    /**
     * Runs delayed reload attempts; destroy clears it to cancel any pending retry.
     */
    private final Handler retryHandler;
    private Listener adListener;

    private AppOpenAdDelegate() {
        preloadedAppOpenAd = null;
        retryCount = 0;
        isFirstPreload = true;
        isAdShown = false;
        isAdShowing = false;
        isDestroyed = false;
        retryHandler = new Handler();
        adListener = null;
    }

    public static AppOpenAdDelegate getInstance() {
        return APP_OPEN_AD_DELEGATE;
    }

    /**
     * Defers ad creation to the SDK initialization callback, which receives the captured activity.
     * An exception from the init call itself is only logged.
     */
    public void preloadAppOpenAd(Activity activity) {
        try {
            AppLovinSdk.initializeSdk(activity.getApplicationContext(), new AppLovinSdk.SdkInitializationListener() {
                @Override
                public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                    // AppLovin SDK is initialized, start loading ads
                    preloadAppOpenAd("max_app_open_ad_id", "max_app_open_ad_retry_duration", activity);
                }
            });
        } catch (Throwable e) {
            Log.e(AppOpenAdDelegate.TAG, "setupAd Throwable "+e);
        }
    }
    /**
     * 預先加載廣告
     * 從config中讀取廣告id和retry duration，只在第一次呼叫時執行。
     */
    private void preloadAppOpenAd(String adIdKey, String retryDurationKey, final Activity activity) {
        // Makes repeated calls, such as from a recreated activity, no-ops for ad creation, so only
        // one ad instance and one retry chain exist.
        if (!isFirstPreload) return;
        isFirstPreload = false;
        try {
            // When the key is absent, the sentinel default comes back and setup stops with no ad
            // created. isFirstPreload is already false at that point, so later calls will not try
            // again.
            String adUnitId = getConfig(adIdKey, "X");
            // 禁用AppOpenAd
            if(adUnitId.equals("X")) return;

            preloadedAppOpenAd = null;

            // 初始化廣告變量
            retryCount = 0;
            isAdShown = false;
            isAdShowing = false;

            // init AD
            final MaxInterstitialAd interstitialAd = new MaxInterstitialAd(adUnitId, activity);

            // Every callback sends an analytics event with network details. State changes only in
            // the loaded, displayed and hidden callbacks and the two failure paths.
            interstitialAd.setListener(new MaxAdListener() {
                public void onAdLoaded(final MaxAd ad) {
                    HashMap<String, String> parameters = new HashMap<>();
                    parameters.put("network_name", ""+ad.getNetworkName());
                    parameters.put("network_placement", ""+ad.getNetworkPlacement());
                    ReportManager.getInstance().reportEvent(AppOpenAdDelegate.TAG, "ad_loaded", parameters);

                    // Publishing the instance here is what lets tryToShowAd succeed; until then it
                    // returns false.
                    preloadedAppOpenAd = interstitialAd;
                }

                public void onAdDisplayed(final MaxAd ad) {
                    HashMap<String, String> parameters = new HashMap<>();
                    parameters.put("network_name", ""+ad.getNetworkName());
                    parameters.put("network_placement", ""+ad.getNetworkPlacement());
                    ReportManager.getInstance().reportEvent(AppOpenAdDelegate.TAG, "ad_displayed", parameters);

                    // isAdShown stays true for the rest of the process, while isAdShowing drops
                    // back on hide. The activity reports both when it is destroyed.
                    isAdShown = true;
                    isAdShowing = true;

                    if (null != adListener) {
                        adListener.onAdDisplayed();
                    }
                }

                public void onAdHidden(final MaxAd ad) {
                    HashMap<String, String> parameters = new HashMap<>();
                    parameters.put("network_name", ""+ad.getNetworkName());
                    parameters.put("network_placement", ""+ad.getNetworkPlacement());
                    ReportManager.getInstance().reportEvent(AppOpenAdDelegate.TAG, "ad_hidden", parameters);

                    isAdShowing = false;

                    if (null != adListener) {
                        adListener.onAdHidden();
                    }
                }

                public void onAdClicked(final MaxAd ad) {
                    HashMap<String, String> parameters = new HashMap<>();
                    parameters.put("network_name", ""+ad.getNetworkName());
                    parameters.put("network_placement", ""+ad.getNetworkPlacement());
                    ReportManager.getInstance().reportEvent(AppOpenAdDelegate.TAG, "ad_click", parameters);
                }

                // Reloads the same instance after a delay, so the chain keeps going until a load
                // succeeds or destroy is called.
                public void onAdLoadFailed(final String adUnitId, final MaxError error) {
                    HashMap<String, String> parameters = new HashMap<>();
                    if (null != error) {
                        parameters.put("message", ""+error.getMessage());
                        parameters.put("mediated_network_error_message", ""+error.getMediatedNetworkErrorMessage());
                        parameters.put("mediated_network_error_code", ""+error.getMediatedNetworkErrorCode());
                    }
                    ReportManager.getInstance().reportEvent(AppOpenAdDelegate.TAG, "ad_load_failed", parameters);

                    // Interstitial ad failed to load, retry loading the ad after a delay
                    retryToLoad(retryDurationKey, interstitialAd);
                }

                // A display failure also reloads, so a later poll can still find a freshly loaded
                // ad.
                public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
                    HashMap<String, String> parameters = new HashMap<>();
                    if (null != error) {
                        parameters.put("message", ""+error.getMessage());
                        parameters.put("mediated_network_error_message", ""+error.getMediatedNetworkErrorMessage());
                        parameters.put("mediated_network_error_code", ""+error.getMediatedNetworkErrorCode());
                    }
                    parameters.put("network_name", ""+ad.getNetworkName());
                    parameters.put("network_placement", ""+ad.getNetworkPlacement());
                    ReportManager.getInstance().reportEvent(AppOpenAdDelegate.TAG, "ad_display_failed", parameters);

                    // Interstitial ad failed to display, retry loading the ad after a delay
                    retryToLoad(retryDurationKey, interstitialAd);
                }
            });
            loadAd(interstitialAd);
        } catch (Throwable e) {
            Log.e(AppOpenAdDelegate.TAG, "setupAd Throwable "+e);
        }
    }

    /**
     * Schedules nothing after destroy. The delay comes from config (default 1000 ms), and
     * retryCount counts scheduled retries, which each following loadAd reports. Example: two
     * failures with the default give reloads about 1 s after each, whose "ad_load" events carry
     * retry_count 1 then 2.
     */
    private void retryToLoad(String retryDurationKey, final MaxInterstitialAd interstitialAd) {
        if (isDestroyed) return;

        final int retryDelay = getConfig(retryDurationKey, 1000);
        retryCount++;
        retryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAd(interstitialAd);
            }
        }, retryDelay);
    }

    /**
     * The "ad_load" event is sent only when loadAd() returns without throwing.
     */
    private void loadAd(MaxInterstitialAd interstitialAd) {
        try {
            interstitialAd.loadAd();
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("retry_count", ""+retryCount);
            ReportManager.getInstance().reportEvent(AppOpenAdDelegate.TAG, "ad_load", parameters);
        } catch (Throwable e) {
            Log.e(AppOpenAdDelegate.TAG, "loadAd Throwable "+e);
        }
    }

    /**
     * 顯示預先加載的廣告
     * 廣告尚未加載完成時回傳false。
     */
    public boolean tryToShowAd(Listener listener) {
        // Stored before the ready check, so even a false return leaves this listener set to
        // receive later display and hide callbacks.
        adListener = listener;

        if (null == preloadedAppOpenAd) {
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("message", "廣告未加載完成");
            parameters.put("retry_count", ""+retryCount);
            return false;
        }
        try {
            // Clearing the field after showAd makes the next call return false until a reload
            // publishes an instance. If showAd throws, the exception is logged and true is still
            // returned.
            preloadedAppOpenAd.showAd();
            preloadedAppOpenAd = null;
        } catch (Throwable e) {
            Log.e(AppOpenAdDelegate.TAG, "showAd Throwable "+e);
        }
        return true;
    }

    /**
     * Cancels pending retries, stops forwarding callbacks and drops any loaded ad. isDestroyed
     * then blocks retryToLoad for the rest of the process.
     */
    public void destroy() {
        retryHandler.removeCallbacksAndMessages(null);
        adListener = null;
        preloadedAppOpenAd = null;
        isDestroyed = true;
    }

    public boolean isAdShown() {
        return isAdShown;
    }

    public boolean isAdShowing() {
        return isAdShowing;
    }

    /**
     * Reads from the default config file through the shared manager.
     */
    private <T> T getConfig(String key, T defValue) {
        return AdConfigManager.getInstance().getConfig(key, defValue);
    }
}
