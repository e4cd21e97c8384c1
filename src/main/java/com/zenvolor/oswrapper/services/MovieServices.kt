package com.zenvolor.oswrapper.services

import android.util.Log
import com.zenvolor.oswrapper.GameView
import java.util.concurrent.ExecutionException

/**
 * Movies.
 */

class MovieServices(private val view: GameView) : IMovieServices {
	/**
	 * Is a movie playing?
	 *
	 * @return Boolean
	 */

	override fun isMoviePlaying(): Boolean {
		// Reads the handler's state on every call; nothing is cached here.
		return view.movieHandler.isMoviePlaying
	}

	/**
	 * Play a movie.
	 *
	 * @param filename = Filename of the movie.
	 * @param skippable = Should it be able to be skipped?
	 */

	@Throws(InterruptedException::class, ExecutionException::class)
	override fun playMovie(filename: String, skippable: Boolean) {
		// Lowercase it
		val movie = filename.lowercase()

		// Use forward slashes instead of backslashes
		val file = movie.replace('\\', '/')

		Log.i(TAG, "[!!] playMovie: $file ($skippable)")

		// The handler gets the normalized path, e.g. "Movies\Intro.BIK" becomes
		// "movies/intro.bik"; lowercase() ignores the device locale.
		view.movieHandler.playMovie(file, skippable)
	}

	/**
	 * Set the movie text.
	 *
	 * @param text = Text to set.
	 */

	override fun setMovieText(text: String) {
		Log.i(TAG, "[!!] setMovieText: $text")

		view.movieHandler.setMovieText(text)
	}

	/**
	 * Set the scale of the movie text.
	 *
	 * @param scale = Text scale.
	 */

	override fun setMovieTextScale(scale: Int) {
		Log.i(TAG, "[!!] setMovieTextScale: $scale")

		// The value is forwarded as given, with no range check here.
		view.movieHandler.setMovieTextScale(scale)
	}

	/**
	 * Stop the current playing movie.
	 */

	override fun stopMovie() {
		Log.i(TAG, "[!!] stopMovie")

		view.movieHandler.stopMovie()
	}

	companion object {
		private const val TAG = "MovieServices"
	}
}
