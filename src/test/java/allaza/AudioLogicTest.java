/*
 * Checks how GCAudioLogic reacts to other apps' audio by starting the real game activity under
 * Robolectric and driving the shadow AudioManager. The tests either fire the listener from the
 * last focus request or mark music as active before launch or during a pause. The outcome is read
 * back from the volumes: effects stay at 1 while music drops to 0.
 */
package allaza;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import com.zenvolor.oswrapper.GameActivityBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class AudioLogicTest {
    private static ShadowAudioManager audioManager() {
        return shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE));
    }

    /**
     * Builds the full activity so that Rockstar.init creates the logic, and idles the main looper
     * so that posted work runs.
     */
    private static GCAudioLogic startGame() {
        Robolectric.buildActivity(GameActivityBase.class).setup();
        shadowOf(getMainLooper()).idle();
        return Rockstar.getAudioLogic();
    }

    @Test
    public void anotherAppTakingFocusSilencesMusicButNotEffects() {
        GCAudioLogic audio = startGame();

        // The most recent focus request is the game's. A ducking loss silences music completely
        // rather than lowering it.
        audioManager().getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0f, audio.getMusicVolume(), 0);
        assertEquals(1f, audio.getSoundFxVolume(), 0);

        audioManager().getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, audio.getMusicVolume(), 0);
    }

    @Test
    public void musicPlayingAtLaunchKeepsOursSilentUntilTheVolumeIsSet() {
        audioManager().setIsMusicActive(true);
        GCAudioLogic audio = startGame();

        assertEquals(0f, audio.getMusicVolume(), 0);
        assertEquals(1f, audio.getSoundFxVolume(), 0);

        audio.setMusicVolume(0.8f);
        assertEquals(0.8f, audio.getMusicVolume(), 0);
    }

    @Test
    public void musicStartedWhileInTheBackgroundKeepsOursSilentOnReturn() {
        ActivityController<GameActivityBase> game = Robolectric.buildActivity(GameActivityBase.class).setup();
        // pause and resume run deactivateAudio and reactivateAudio, which is where music started
        // by another app is noticed.
        game.pause();
        audioManager().setIsMusicActive(true);
        game.resume();

        assertEquals(0f, Rockstar.getAudioLogic().getMusicVolume(), 0);
    }
}
