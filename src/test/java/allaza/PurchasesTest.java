/*
 * Exercises the trial gate, the cloud-saves dialog, purchase restore at start and a failing
 * purchase flow through the IRockstarServices handed to the game thread. addPurchaseForTest
 * registers a purchase with BillingClient. clearPurchasesForTest runs after every test, so
 * purchases from one test are not seen by the next. Engine callbacks are recorded by EngineLog and
 * checked as strings. Dialogs are driven by clicking their buttons and idling the main looper.
 */
package allaza;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.zenvolor.oswrapper.EngineLog;
import com.zenvolor.oswrapper.GameActivityBase;
import com.zenvolor.oswrapper.GameThread;
import com.zenvolor.oswrapper.services.IRockstarServices;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    /**
     * The product ID the tests buy and restore. The gate tests pass only if it matches the
     * full-game product that GCSubscriptions loads.
     */
    private static final String FULL_GAME = "com.zenvolor.gtavc.fullgame";

    private GameActivityBase game;

    @After
    public void noPurchases() {
        BillingClient.clearPurchasesForTest();
    }

    private IRockstarServices startGame() {
        game = Robolectric.buildActivity(GameActivityBase.class).setup().get();
        shadowOf(getMainLooper()).idle();
        // The services object the activity passed to GameThread.start, so calls take the same path
        // the engine uses.
        return GameThread.INSTANCE.getRockstarServices();
    }

    /**
     * Clicks a button on the newest dialog and idles the looper, so work the click posts, such as
     * billing callbacks, finishes before this returns.
     */
    private static AlertDialog click(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void gateUnpaidAnswersFalseAndTheGameStaysInTrial() {
        IRockstarServices services = startGame();
        assertTrue(services.rockstarInTrial());

        services.rockstarShowGate(7);
        AlertDialog gate = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(gate.isShowing());
        assertEquals("Buy the full game to play on.", ((TextView) gate.findViewById(android.R.id.message)).getText().toString());
        // The gate mutes the game while it shows.
        assertEquals(0f, Rockstar.getAudioLogic().getMusicVolume(), 0);

        // With no purchase registered, Buy ends false, leaving trial on and music back at 1.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(EngineLog.calls().contains("onRockstarGateComplete(7, false)"));
        assertTrue(services.rockstarInTrial());
        assertEquals(1f, Rockstar.getAudioLogic().getMusicVolume(), 0);

        services.rockstarShowGate(8);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(EngineLog.calls().contains("onRockstarGateComplete(8, false)"));
    }

    @Test
    public void gateAfterAPurchaseAnswersTrueAndTheGameIsOwned() {
        IRockstarServices services = startGame();
        // Added after start, so the start-up restore missed it and only the gate's purchase flow
        // can find it.
        Purchase purchase = BillingClient.addPurchaseForTest(FULL_GAME);

        services.rockstarShowGate(7);
        click(DialogInterface.BUTTON_POSITIVE);

        assertTrue(EngineLog.calls().contains("onRockstarGateComplete(7, true)"));
        assertFalse(services.rockstarInTrial());
        assertTrue(purchase.isAcknowledged());

        // An owner passes the gate at once.
        AlertDialog gate = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        services.rockstarShowGate(8);
        assertTrue(EngineLog.calls().contains("onRockstarGateComplete(8, true)"));
        // The newest dialog is unchanged, so no second gate was shown.
        assertEquals(gate, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void cloudSavesDialogCompletesAfterOk() {
        IRockstarServices services = startGame();

        services.rockstarShowCloudDisabled();
        assertFalse(EngineLog.calls().contains("onRockstarCloudDisabledComplete()"));
        AlertDialog dialog = click(DialogInterface.BUTTON_POSITIVE);

        assertFalse(dialog.isShowing());
        List<String> calls = EngineLog.calls();
        // The engine learns of the pending state before the dialog reports completion.
        assertTrue(calls.indexOf("notifyPendingCloudDisabled()") < calls.indexOf("onRockstarCloudDisabledComplete()"));
    }

    @Test
    public void aBoughtGameIsRestoredAndAcknowledgedAtStart() {
        // Registered before start, so the restore begun by Rockstar.init finds it with no dialog
        // shown.
        Purchase purchase = BillingClient.addPurchaseForTest(FULL_GAME);

        IRockstarServices services = startGame();

        assertTrue(GCState.isGameOwner());
        assertTrue(purchase.isAcknowledged());
        assertFalse(services.rockstarInTrial());
    }

    @Test
    public void aFailedPurchaseFlowHandsItsErrorCodeToTheCallback() {
        startGame();
        // A separate instance. The idle below lets its start-up work run before buy is called.
        GCSubscriptions subscriptions = new GCSubscriptions(game);
        shadowOf(getMainLooper()).idle();
        List<String> calls = new ArrayList<>();

        subscriptions.buy(game, subscriptions.getFullGameProduct(), new GCSubscriptions.PurchaseCallback() {
            @Override
            public void onStart() {
                calls.add("start");
            }

            @Override
            public void onSuccess() {
                calls.add("success");
            }

            @Override
            public void onFailure(String errorCode, String debugMessage, String humanError) {
                calls.add(errorCode);
                calls.add(humanError);
            }
        }, null);
        shadowOf(getMainLooper()).idle();

        // onStart comes first, then onFailure with the mapped code and the user text; success
        // never appears.
        assertEquals(List.of("start", "BILLING_UNAVAILABLE", "Purchases are not available on this device."), calls);
        assertFalse(GCState.isGameOwner());
    }
}
