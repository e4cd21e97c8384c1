/*
 * Robolectric tests of the app-open splash. Each test builds AppOpenAdActivity, moves the main
 * looper's virtual clock forward, and then checks three things: which activity was started,
 * whether an ad dialog is shown, and the events logged under the tag "aoa_". The AppOpenAdDelegate
 * singleton, the static load-failure switch of MaxInterstitialAd and the AdConfigManager cache
 * outlive a single test, so they are reset by reflection before and after each one. The timings
 * checked here (a retry every 1000 ms, a timeout at 6000 ms) come from the ad configuration that
 * the activity reads.
 */
package com.drabelia.app_open;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.applovin.mediation.ads.MaxInterstitialAd;
import com.drabelia.config.AdConfigManager;
import com.zenvolor.oswrapper.GameActivityBase;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.drabelia")
public class SplashTest {
    @Before
    public void freshProcess() throws Exception {
        // The delegate preloads once per process; each test here stands for a new launch.
        set("isFirstPreload", true);
        set("isDestroyed", false);
    }

    /**
     * Both the failure switch and the config cache are static, process-wide state, so without this
     * reset a failing-load test would also make the next test's loads fail.
     */
    @After
    public void loadsSucceed() throws Exception {
        MaxInterstitialAd.setLoadsFailForTest(false);
        setConf(null);
    }

    /**
     * Writes a private boolean field of the delegate singleton. A misspelt name makes
     * getDeclaredField throw NoSuchFieldException, which fails the test rather than being skipped.
     */
    private static void set(String field, boolean value) throws Exception {
        Field f = AppOpenAdDelegate.class.getDeclaredField(field);
        f.setAccessible(true);
        f.setBoolean(AppOpenAdDelegate.getInstance(), value);
    }

    /**
     * Returns the messages logged under "aoa_" since the test began, in logging order.
     */
    private static List<String> events() {
        return ShadowLog.getLogsForTag("aoa_").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void adShownThenClosedStartsTheGame() {
        // setup() runs create, start and resume. The 300 ms of virtual time that follow must be
        // enough for the placeholder ad to load and show.
        AppOpenAdActivity splash = Robolectric.buildActivity(AppOpenAdActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));

        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        // Shown, the ad stops the timeout: nothing starts while it stays open.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Tapping the dialog's close button hides the ad. idle() then runs the posted work that
        // starts the game.
        ad.findViewById(android.R.id.closeButton).performClick();
        shadowOf(getMainLooper()).idle();

        assertFalse(ad.isShowing());
        Intent game = shadowOf(splash).getNextStartedActivity();
        assertEquals(GameActivityBase.class.getName(), game.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        List<String> events = events();
        assertEquals("activity_create", events.get(0));
        assertTrue(events.toString(), events.contains("go_to_game {reason=ad_hidden}"));
        // The ad must be logged as loaded before it is logged as displayed. indexOf returns -1 for
        // a missing event, which would also fail this check.
        assertTrue(events.indexOf("ad_loaded {network_placement=app_open_placeholder, network_name=placeholder}")
                < events.indexOf("ad_displayed {network_placement=app_open_placeholder, network_name=placeholder}"));
    }

    @Test
    public void failedLoadsAreRetriedUntilTheTimeoutStartsTheGame() {
        // With every load failing, no dialog is ever shown, so only the timeout can start the
        // game.
        MaxInterstitialAd.setLoadsFailForTest(true);
        AppOpenAdActivity splash = Robolectric.buildActivity(AppOpenAdActivity.class).setup().get();

        // The .conf retries every 1000 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
        // Loads run at 0, 1000 and 2000 ms, so three attempts (retry_count 0 to 2) fit in the
        // first 2500 ms.
        assertEquals(List.of("ad_load {retry_count=0}", "ad_load {retry_count=1}", "ad_load {retry_count=2}"),
                events().stream().filter(e -> e.startsWith("ad_load ")).collect(Collectors.toList()));
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The .conf gives up after 6000 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(4000));
        Intent game = shadowOf(splash).getNextStartedActivity();
        assertEquals(GameActivityBase.class.getName(), game.getComponent().getClassName());
        assertTrue(events().contains("go_to_game {reason=timeout}"));
        assertNull(ShadowDialog.getLatestDialog());
        // The game starts once, even while the splash is still finishing.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aMissingOrUnknownLaunchActivityStillStartsTheGame() throws Exception {
        MaxInterstitialAd.setLoadsFailForTest(true);
        // The first configuration has no launch-activity key. The second names a class that does
        // not exist. Both must fall back to GameActivityBase once the 6000 ms timeout passes.
        for (String conf : new String[] {"{}", "{\"app_open_launch_activity\": \"com.example.Missing\"}"}) {
            setConf(new JSONObject(conf));
            AppOpenAdActivity splash = Robolectric.buildActivity(AppOpenAdActivity.class).setup().get();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(6500));
            // The configuration text is the assertion message, so a failure shows which case
            // broke.
            assertEquals(conf, GameActivityBase.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * Puts conf straight into AdConfigManager's private cache under the .conf key. A null conf
     * instead clears the whole cache, dropping every entry and not just this one.
     */
    @SuppressWarnings("unchecked")
    private static void setConf(JSONObject conf) throws Exception {
        Field f = AdConfigManager.class.getDeclaredField("configsCache");
        f.setAccessible(true);
        HashMap<String, JSONObject> cache = (HashMap<String, JSONObject>) f.get(AdConfigManager.getInstance());
        if (conf == null) cache.clear(); else cache.put("UJGC3JxXH6bi.conf", conf);
    }
}
