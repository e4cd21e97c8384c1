package allaza;

import android.media.AudioFocusRequest;
import android.media.AudioManager;

import allaza.utilities.Log;

/**
 * Combines the user's volume settings with the overlay, other-app audio and activation flags. Any
 * flag that is true silences music.
 */
public class GCAudioLogic {
    private Log log = new Log("GCAudioLogic", false, true, true);
    private float gameMusicVolume = GCState.getGameMusicVolume();
    private float gameSoundFxVolume = GCState.getGameSoundFxVolume();

    private AudioManager audioManager;
    private AudioFocusRequest audioFocusRequest;
    private Rockstar.StateCallback stateCallback = null;

    private boolean isGameClubUIVisible = false;
    /**
     * Starts out deactivated, so both volumes read zero until reactivateAudio is called.
     */
    private boolean isDeactivated = true;

    // This is set to true, if another app's background audio is playing at game launch.
    public static boolean otherAudioPlayingAtLaunch = false;
    /**
     * Copied once, when the instance is built. Later changes to the static do not reach existing
     * instances.
     */
    private boolean isOtherAudioPlaying = otherAudioPlayingAtLaunch;


    public GCAudioLogic(AudioManager am) {
        audioManager = am;

        // The result is ignored. A muted or pre-empted start never asks for focus.
        if (gameMusicVolume > 0 && !isOtherAudioPlaying)
            requestAudioFocus();

    }

    private void refreshVolume() {
        if (stateCallback != null) {
            stateCallback.onStateChanged();
        }
    }

    public void beginGameClubUI() {
        isGameClubUIVisible = true;
        refreshVolume();
    }

    public void endGameClubUI() {
        isGameClubUIVisible = false;

        refreshVolume();
    }

    public float getMusicVolume() {
        // Each flag is a 0 or 1 factor. Volume 0.8 with the overlay hidden, no other audio and
        // audio active gives 0.8. Any one flag set gives 0.
        float musicVolume = (isGameClubUIVisible ? 0 : 1) * gameMusicVolume * (isOtherAudioPlaying ? 0 : 1) * (isDeactivated ? 0 : 1);
        if(musicVolume == 0.0f)
            log.info("gameMusicVolume is " + musicVolume + ", music=" + gameMusicVolume + " isGameClubUIVisible=" + isGameClubUIVisible + " isOtherAudioPlaying:" + isOtherAudioPlaying + " deactivated=" + isDeactivated);
        return musicVolume;
    }

    public float getSoundFxVolume() {
        // Effects ignore other apps' audio. Only the overlay and deactivation silence them.
        return (isGameClubUIVisible ? 0 : 1) * gameSoundFxVolume * (isDeactivated ? 0 : 1);
    }

    public void setMusicVolume(float volume) {
        gameMusicVolume = volume;
        GCState.setGameMusicVolume(volume);

        // The && short-circuits, so focus is only requested for a non-zero volume.
        if (volume > 0 && requestAudioFocus()) {
            log.debug("Changing isOtherAudioPlaying from " + isOtherAudioPlaying + " -> false due to user input (" + volume + ")");
            // We successfully took over audio focus from another app => Assume user wants
            // to play our audio instead of the other app's
            isOtherAudioPlaying = false;
        }

        refreshVolume();
    }

    public void setSoundFxVolume(float volume) {
        gameSoundFxVolume = volume;
        GCState.setGameSoundFxVolume(volume);

        refreshVolume();
    }

    public void deactivateAudio() {
        if (!isDeactivated) {
            isDeactivated = true;
            // Dropping the request object makes the next requestAudioFocus build a fresh one.
            abandonAudioFocus();
            refreshVolume();
        }
    }

    public void reactivateAudio() {
        log.debug("Reactivating audio (isDeactivated=" + isDeactivated + ", isOtherAudioPlaying=" + isOtherAudioPlaying + ", isMusicActive=" + audioManager.isMusicActive());
        if (isDeactivated) {
            isDeactivated = false;

            // Only request audio focus while our music is audible and no other music is playing.
            if (gameMusicVolume > 0 && !audioManager.isMusicActive()) {
                log.debug("Requesting audio focus");
                requestAudioFocus();
            } else {
                // Music another app started meanwhile keeps ours silent, as at launch.
                if (audioManager.isMusicActive())
                    isOtherAudioPlaying = true;
                log.debug("Volume is zero or other music is playing, Not requesting audio focus");
            }

            refreshVolume();
        }
    }


    public void setStateCallback(Rockstar.StateCallback cb) {
        stateCallback = cb;
    }

    private AudioManager.OnAudioFocusChangeListener audioFocusListener = focusChange -> {
        switch (focusChange) {
            // Every kind of loss, including duckable and transient ones, mutes music fully instead
            // of lowering it.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                log.info("Changing isOtherAudioPlaying from " + isOtherAudioPlaying + " -> true due to " + focusChange);
                isOtherAudioPlaying = true;
                refreshVolume();
                break;

            // Any gain code restores music.
            default:
                log.info("Changing isOtherAudioPlaying from " + isOtherAudioPlaying + " -> false due to " + focusChange);
                isOtherAudioPlaying = false;
                refreshVolume();
                break;
        }
    };

    private boolean requestAudioFocus() {
        if (audioFocusRequest == null) {
            // Built lazily and reused until focus is abandoned. Accepting delayed gain requires a
            // listener, which receives the later grant.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(audioFocusListener)
                    .build();
        }

        // A delayed grant returns false here, although focus may still arrive later through the
        // listener.
        return audioManager.requestAudioFocus(audioFocusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void abandonAudioFocus() {
        if (audioFocusRequest != null) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
            audioFocusRequest = null;
        }
    }
}
