/*
 * Drives a cold start under Robolectric. It builds the app-open splash activity, lets its timers
 * run and closes the placeholder ad if one is showing. It then launches whichever activity the
 * splash started and runs it to idle. Log output goes to standard output, so the run is judged by
 * reading it.
 */
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.drabelia.app_open.AppOpenAdActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the host's part in opening the app. Run it with `mvn -q test -Dtest=AppStart`;
 * it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.drabelia")
public class AppStart {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;

        Activity splash = Robolectric.buildActivity(AppOpenAdActivity.class).setup().get();
        // One virtual second lets the splash post its ad dialog before the check below.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Closes the placeholder ad, as a user would; without one the splash times out.
        Dialog ad = ShadowDialog.getLatestDialog();
        if (ad != null && ad.isShowing()) {
            ad.findViewById(android.R.id.closeButton).performClick();
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(7));

        // The splash's next started intent names the game activity. The class is loaded by name,
        // so this test needs no compile-time reference to it.
        Intent game = shadowOf(splash).getNextStartedActivity();
        Robolectric.buildActivity(Class.forName(game.getComponent().getClassName()).asSubclass(Activity.class), game).setup();
        shadowOf(getMainLooper()).idle();
    }
}
