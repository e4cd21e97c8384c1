/*
 * A plain SurfaceView that owns one MovieHandler, created along with the view.
 */
package com.zenvolor.oswrapper

import android.content.Context
import android.view.SurfaceView

/**
 * The surface that the engine draws into; it holds the movie player.
 */

class GameView(context: Context) : SurfaceView(context) {
    val movieHandler = MovieHandler()
}
