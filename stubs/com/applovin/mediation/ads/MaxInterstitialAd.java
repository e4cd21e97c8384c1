// Stand-in for the AppLovin ad network's interstitial: a placeholder ad, a full-screen solid colour
// with a Close button. Every listener callback is posted on the main looper.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

public class MaxInterstitialAd implements MaxAd {
    private static boolean loadsFail = false;

    private final String adUnitId;
    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MaxAdListener listener;
    private boolean loaded = false;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
        this.activity = activity;
    }

    /** Only a test calls this: every later load fails, as with no ad to fill the unit. */
    public static void setLoadsFailForTest(boolean fail) {
        loadsFail = fail;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (loadsFail) {
            handler.post(() -> listener.onAdLoadFailed(adUnitId, new Error("No fill")));
        } else {
            loaded = true;
            handler.post(() -> listener.onAdLoaded(this));
        }
    }

    public void showAd() {
        if (!loaded) {
            handler.post(() -> listener.onAdDisplayFailed(this, new Error("Ad not ready")));
            return;
        }
        loaded = false;

        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout layout = new FrameLayout(activity);
        layout.setBackgroundColor(Color.rgb(0x1a, 0x23, 0x7e));
        Button close = new Button(activity);
        close.setId(android.R.id.closeButton);
        close.setText("Close");
        close.setOnClickListener(v -> {
            dialog.dismiss();
            handler.post(() -> listener.onAdHidden(this));
        });
        layout.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        dialog.setContentView(layout);
        dialog.setCancelable(false);
        dialog.show();
        handler.post(() -> listener.onAdDisplayed(this));
    }

    @Override
    public String getNetworkName() {
        return "placeholder";
    }

    @Override
    public String getNetworkPlacement() {
        return adUnitId;
    }

    private static class Error implements MaxError {
        private final String message;

        Error(String message) {
            this.message = message;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public String getMediatedNetworkErrorMessage() {
            return message;
        }

        @Override
        public int getMediatedNetworkErrorCode() {
            return -1;
        }
    }
}
