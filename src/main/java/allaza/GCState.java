/*
 * Static accessors over a private SharedPreferences file named GCState, holding the music volume,
 * the sound-effect volume and whether the game is owned. init must run before any getter or
 * setter, because prefs is null until then. Volumes default to 1 and ownership to false when
 * nothing is stored. The setters use apply, which updates memory at once and writes to disk in the
 * background.
 */
package allaza;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player's settings and ownership, kept in SharedPreferences from launch to launch. Set up by
 * Rockstar.init.
 */
public class GCState {
    private static final String MUSIC_VOLUME = "gameMusicVolume";
    private static final String SOUND_FX_VOLUME = "gameSoundFxVolume";
    private static final String GAME_OWNER = "isGameOwner";

    private static SharedPreferences prefs;

    static void init(Context context) {
        prefs = context.getSharedPreferences("GCState", Context.MODE_PRIVATE);
    }

    public static float getGameMusicVolume() {
        return prefs.getFloat(MUSIC_VOLUME, 1);
    }

    public static void setGameMusicVolume(float volume) {
        prefs.edit().putFloat(MUSIC_VOLUME, volume).apply();
    }

    public static float getGameSoundFxVolume() {
        return prefs.getFloat(SOUND_FX_VOLUME, 1);
    }

    public static void setGameSoundFxVolume(float volume) {
        prefs.edit().putFloat(SOUND_FX_VOLUME, volume).apply();
    }

    public static boolean isGameOwner() {
        return prefs.getBoolean(GAME_OWNER, false);
    }

    public static void setIsGameOwner(boolean owner) {
        prefs.edit().putBoolean(GAME_OWNER, owner).apply();
    }
}
