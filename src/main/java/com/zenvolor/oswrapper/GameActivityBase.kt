/*
 * Activity whose creation order matters: the SDK is initialised first, the launch notice shows
 * only on a fresh start, and then the view and engine thread start. On resume and pause it
 * switches the shared audio logic on and off.
 */
package com.zenvolor.oswrapper

import allaza.Rockstar
import android.app.Activity
import android.os.Bundle
import com.selnedor.LaunchNotice
import com.zenvolor.oswrapper.services.MovieServices
import com.zenvolor.oswrapper.services.RockstarServices

/**
 * The game activity: sets up the SDK, shows the GameView and hands the services to the engine.
 */

open class GameActivityBase : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must come first, because getAudioLogic, used below and in onResume and onPause, returns
        // null until init has run.
        Rockstar.init(this)

        // Once per launch, not again when the activity is recreated: the notice counts its calls.
        if (savedInstanceState == null) {
            LaunchNotice.showLaunchMessage(this)
        }

        val gameView = GameView(this)
        setContentView(gameView)

        GameThread.start(RockstarServices(this), MovieServices(gameView), Rockstar.getAudioLogic())
    }

    override fun onResume() {
        super.onResume()

        Rockstar.getAudioLogic().reactivateAudio()
    }

    override fun onPause() {
        Rockstar.getAudioLogic().deactivateAudio()

        super.onPause()
    }
}
