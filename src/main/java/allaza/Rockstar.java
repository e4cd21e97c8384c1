/*
 * A static facade used by the game activity. init wires up saved state, config, logging, locale,
 * audio and billing, and every other call relies on the activity and objects it stores. The trial
 * gate runs from showGate to buyFullGame, which loads product details on demand, buys through
 * GCSubscriptions and answers with ownership read from GCState. Every dialog calls
 * audioLogic.beginGameClubUI before showing, and endDialog calls endGameClubUI before answering,
 * so each button path must go through endDialog. Account calls pass straight to SignInService, and
 * analytics only write to the log.
 */
package allaza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import allaza.utilities.Log;
import signin.SignInService;

/**
 * The SDK's entry point: init sets it up for the game activity, which the other calls then use.
 */
public class Rockstar {
    private static final Log log = new Log("Rockstar");
    private static final Events EVENTS = new Events();

    private static Activity activity;
    private static GCAudioLogic audioLogic;
    private static GCSubscriptions subscriptions;

    public interface Callback {
        void callback();
    }

    public interface ResultCallback {
        void callback(boolean result);
    }

    public interface StateCallback {
        void onStateChanged();
    }

    /**
     * GCState.init comes first because the purchase restore started at the end reads and writes
     * ownership through it.
     */
    public static void init(Activity activity) {
        Rockstar.activity = activity;
        GCState.init(activity);
        GCConfig.load(activity);
        Log.init(activity);
        Lang.setLocalePriority(activity, new String[0], false);

        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Read once, before the game's own audio exists, so it reflects only other apps' playback;
        // the audio tests show music then stays silent until a volume is set.
        GCAudioLogic.otherAudioPlayingAtLaunch = audioManager.isMusicActive();
        audioLogic = new GCAudioLogic(audioManager);

        // Restores a bought game at start.
        subscriptions = new GCSubscriptions(activity);
        subscriptions.checkForNewPurchases(true, null);
    }

    public static GCAudioLogic getAudioLogic() {
        return audioLogic;
    }

    public static Events events() {
        return EVENTS;
    }

    /**
     * Analytics: each event is logged with its key/value pairs.
     */
    public static class Events {
        private final Log log = new Log("Events");

        /**
         * Reads pairs two at a time and drops a trailing odd key: track("E", "a", 1, "b") logs "E,
         * a=1".
         */
        public void track(String event, Object... keysAndValues) {
            StringBuilder sb = new StringBuilder(event);
            for (int x = 0; x + 1 < keysAndValues.length; x += 2) {
                sb.append(", ").append(keysAndValues[x]).append("=").append(keysAndValues[x + 1]);
            }
            log.info(sb.toString());
        }
    }

    /**
     * The signed-in account's id, "" when signed out.
     */
    public static String rockstarUserID() {
        return SignInService.accountId(activity);
    }

    public static void login(String reason, Callback callback) {
        log.info("login: " + reason);
        SignInService.signIn(activity, callback::callback);
    }

    public static void logout() {
        SignInService.signOut(activity);
    }

    public static void startAccountDeletion(Callback callback) {
        SignInService.deleteAccount(activity, callback::callback);
    }

    public static void setLocalePriority(Context context, String[] localeTags) {
        // Null tags are dropped before the list reaches Lang: {"fr", null, "en"} becomes {"fr",
        // "en"}.
        ArrayList<String> locales = new ArrayList<>();
        for (String tag : localeTags) {
            if (tag != null) {
                locales.add(tag);
            }
        }
        Lang.setLocalePriority(context, locales.toArray(new String[0]), false);
    }

    /**
     * Opens the app's store page; when no app takes it, nothing happens.
     */
    public static void requestReviewPotentially() {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            log.info("no store app: " + e);
        }
    }

    public static boolean inTrial() {
        return !GCState.isGameOwner();
    }

    /**
     * An owner passes at once. Otherwise Buy buys the full game and answers whether it is owned
     * afterwards; Not now answers false.
     */
    public static void showGate(String id, ResultCallback callback) {
        if (GCState.isGameOwner()) {
            callback.callback(true);
            return;
        }

        audioLogic.beginGameClubUI();
        // Not cancelable, so only the two buttons close it, and both paths end in endDialog.
        new AlertDialog.Builder(activity)
                .setMessage(Lang.get(id, id))
                .setPositiveButton(Lang.get("buy", "Buy"), (dialog, which) -> buyFullGame(callback))
                .setNegativeButton(Lang.get("notnow", "Not now"), (dialog, which) -> endDialog(callback, false))
                .setCancelable(false)
                .show();
    }

    private static void buyFullGame(ResultCallback callback) {
        ProductDetails fullGame = subscriptions.getFullGameProduct();
        // When details are not loaded, products are fetched and buyFullGame runs again. The second
        // run ends the dialog if the full game is still missing, so the recursion stops after one
        // fetch.
        if (fullGame == null) {
            subscriptions.getProducts(new GCSubscriptions.ProductsCallback() {
                @Override
                public void onProducts(HashMap<String, ProductDetails> products) {
                    if (subscriptions.getFullGameProduct() != null) {
                        buyFullGame(callback);
                    } else {
                        endDialog(callback, false);
                    }
                }

                @Override
                public void onError(String errorCode, String debugMessage, String humanError) {
                    endDialog(callback, false);
                }
            });
            return;
        }

        subscriptions.buy(activity, fullGame, new GCSubscriptions.PurchaseCallback() {
            @Override
            public void onStart() {}

            @Override
            public void onSuccess() {
                // Answers with the stored flag rather than with which callback fired, so a success
                // that set no ownership still answers false.
                endDialog(callback, GCState.isGameOwner());
            }

            @Override
            public void onFailure(String errorCode, String debugMessage, String humanError) {
                // A failure still answers true when the game turns out to be owned.
                endDialog(callback, GCState.isGameOwner());
            }
        }, null);
    }

    /**
     * A message from Lang, with params as its replacements, and OK.
     */
    public static void showDialog(String id, HashMap<String, String> params, ResultCallback callback) {
        ArrayList<String> replacements = new ArrayList<>();
        // Each entry becomes two items, key then value: {count=3} yields ["count", "3"]. Pair
        // order follows the HashMap's iteration order.
        for (Map.Entry<String, String> param : params.entrySet()) {
            replacements.add(param.getKey());
            replacements.add(param.getValue());
        }

        audioLogic.beginGameClubUI();
        new AlertDialog.Builder(activity)
                .setMessage(Lang.get(id, id, replacements.toArray(new String[0])))
                .setPositiveButton(Lang.get("ok", "OK"), (dialog, which) -> endDialog(callback, true))
                .setCancelable(false)
                .show();
    }

    /**
     * Audio is restored before the callback runs, so code reacting to the answer already has game
     * audio back.
     */
    private static void endDialog(ResultCallback callback, boolean result) {
        audioLogic.endGameClubUI();
        callback.callback(result);
    }
}
