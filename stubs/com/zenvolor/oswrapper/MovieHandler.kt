// Stand-in for the engine's movie renderer: it keeps what it was asked to play and show.
package com.zenvolor.oswrapper

class MovieHandler {
    var file: String? = null
        private set
    var skippable = false
        private set
    var text: String? = null
        private set
    var textScale = 0
        private set
    var isMoviePlaying = false
        private set

    fun playMovie(file: String, skippable: Boolean) {
        this.file = file
        this.skippable = skippable
        isMoviePlaying = true
    }

    fun setMovieText(text: String) {
        this.text = text
    }

    fun setMovieTextScale(scale: Int) {
        textScale = scale
    }

    fun stopMovie() {
        isMoviePlaying = false
    }
}
