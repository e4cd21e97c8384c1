/*
 * Declares movie playback: start a movie by filename, check whether one plays, set its text and
 * text scale, and stop it.
 */
package com.zenvolor.oswrapper.services

import java.util.concurrent.ExecutionException

/**
 * Movies.
 */

interface IMovieServices {
    fun isMoviePlaying(): Boolean

    /**
     * Declares these checked exceptions for Java callers.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun playMovie(filename: String, skippable: Boolean)

    fun setMovieText(text: String)

    fun setMovieTextScale(scale: Int)

    fun stopMovie()
}
