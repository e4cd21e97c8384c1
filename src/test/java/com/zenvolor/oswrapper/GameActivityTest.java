/*
 * Robolectric tests of GameActivityBase as the engine side sees it. Launching the activity must
 * hand RockstarServices, MovieServices and Rockstar's audio logic to the shared
 * GameThread.INSTANCE. Movie calls must reach the MovieHandler of the game view. A notice toast
 * must appear from the third launch on. Volumes must be muted while the activity is paused and
 * kept across launches. GameThread.INSTANCE and the audio logic are shared by every launch within
 * a test, so a later launch sees what an earlier one set.
 */
package com.zenvolor.oswrapper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.zenvolor.oswrapper.services.IMovieServices;
import com.zenvolor.oswrapper.services.MovieServices;
import com.zenvolor.oswrapper.services.RockstarServices;

import allaza.GCAudioLogic;
import allaza.Rockstar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * setup() runs create, start and resume. idle() then runs the work posted to the main thread,
     * so the engine already holds its services when the caller asserts.
     */
    private static ActivityController<GameActivityBase> launch() {
        ActivityController<GameActivityBase> game = Robolectric.buildActivity(GameActivityBase.class).setup();
        shadowOf(getMainLooper()).idle();
        return game;
    }

    @Test
    public void gameStartHandsTheServicesToTheEngine() throws Exception {
        GameActivityBase game = launch().get();

        ViewGroup content = game.findViewById(android.R.id.content);
        // The game view is expected as the first child of the content frame. The cast fails if the
        // view tree places anything else there.
        GameView view = (GameView) content.getChildAt(0);
        assertTrue(GameThread.INSTANCE.getRockstarServices() instanceof RockstarServices);
        assertTrue(GameThread.INSTANCE.getMovieServices() instanceof MovieServices);
        assertSame(Rockstar.getAudioLogic(), GameThread.INSTANCE.getAudio());
        GameThread.INSTANCE.getMovieServices().playMovie("a.bik", false);
        assertTrue(view.getMovieHandler().isMoviePlaying());
        // Both volumes are logged at their full value of 1.0 on a first launch.
        assertTrue(EngineLog.calls().contains("volumes: music=1.0 effects=1.0"));
    }

    @Test
    public void launchNoticeShowsFromTheThirdLaunch() {
        launch();
        // Recreated, the activity is still on its second launch.
        launch().recreate();
        shadowOf(getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());

        launch();
        assertEquals(1, ShadowToast.shownToastCount());
        launch();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void moviesReachThePlayer() throws Exception {
        GameActivityBase game = launch().get();
        MovieHandler player = ((GameView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0)).getMovieHandler();
        IMovieServices movies = GameThread.INSTANCE.getMovieServices();

        // The path given with backslashes and capitals reaches the player as "movies/intro.bik",
        // with forward slashes and all lower case.
        movies.playMovie("Movies\\Intro.BIK", true);
        movies.setMovieText("A subtitle");
        movies.setMovieTextScale(3);

        assertEquals("movies/intro.bik", player.getFile());
        assertTrue(player.getSkippable());
        assertEquals("A subtitle", player.getText());
        assertEquals(3, player.getTextScale());
        assertTrue(movies.isMoviePlaying());

        movies.stopMovie();
        assertFalse(movies.isMoviePlaying());
    }

    @Test
    public void volumesAreHeardWhileResumedAndLastToTheNextLaunch() {
        ActivityController<GameActivityBase> first = launch();
        GCAudioLogic audio = Rockstar.getAudioLogic();
        audio.setMusicVolume(0.5f);
        audio.setSoundFxVolume(0.25f);
        assertEquals(0.5f, audio.getMusicVolume(), 0);
        assertTrue(EngineLog.calls().contains("volumes: music=0.5 effects=0.25"));

        first.pause();
        // While paused, the getters read 0 for both volumes. Resuming restores the values that
        // were set, here 0.5 for music.
        assertEquals(0f, audio.getMusicVolume(), 0);
        assertEquals(0f, audio.getSoundFxVolume(), 0);
        first.resume();
        assertEquals(0.5f, audio.getMusicVolume(), 0);
        // The first activity is fully destroyed before the next launch, so the values checked
        // below must have been kept by the shared audio state and not by a live activity.
        first.pause().stop().destroy();

        launch();
        assertNotNull(Rockstar.getAudioLogic());
        assertEquals(0.5f, Rockstar.getAudioLogic().getMusicVolume(), 0);
        assertEquals(0.25f, Rockstar.getAudioLogic().getSoundFxVolume(), 0);
    }
}
