// Stand-in for the native engine's side of the bridge: it keeps what the game activity hands it,
// so that a run can play the engine's part, and logs each call that it receives.
package com.zenvolor.oswrapper

import allaza.GCAudioLogic
import android.util.Log
import com.zenvolor.oswrapper.services.IMovieServices
import com.zenvolor.oswrapper.services.IRockstarServices

object GameThread {
    private const val TAG = "GameThread"

    var rockstarServices: IRockstarServices? = null
        private set
    var movieServices: IMovieServices? = null
        private set
    var audio: GCAudioLogic? = null
        private set

    fun start(rockstarServices: IRockstarServices, movieServices: IMovieServices, audio: GCAudioLogic) {
        this.rockstarServices = rockstarServices
        this.movieServices = movieServices
        this.audio = audio

        // Applies the volumes as the engine would, each time the audio's state changes.
        audio.setStateCallback {
            Log.i(TAG, "volumes: music=${audio.musicVolume} effects=${audio.soundFxVolume}")
        }

        Log.i(TAG, "start: $rockstarServices, $movieServices")
    }

    fun onHttpRequestResponse(id: Int, status: Int, reason: String?, headerNames: Array<String>, headerValues: Array<String>) =
        Log.i(TAG, "onHttpRequestResponse($id, $status, $reason, ${headerNames.zip(headerValues)})")

    fun onHttpRequestData(id: Int, data: ByteArray?) =
        Log.i(TAG, "onHttpRequestData($id, ${data?.let { "${it.size} bytes" }})")

    fun onHttpRequestFinished(id: Int) = Log.i(TAG, "onHttpRequestFinished($id)")

    fun onHttpRequestError(id: Int, error: Int) = Log.i(TAG, "onHttpRequestError($id, $error)")

    fun onRockstarIdChanged(id: String) = Log.i(TAG, "onRockstarIdChanged($id)")

    fun notifyPendingInitial() = Log.i(TAG, "notifyPendingInitial()")

    fun onRockstarInitialComplete() = Log.i(TAG, "onRockstarInitialComplete()")

    fun notifyPendingSignIn() = Log.i(TAG, "notifyPendingSignIn()")

    fun onRockstarSignInComplete() = Log.i(TAG, "onRockstarSignInComplete()")

    fun onRockstarSignOutComplete() = Log.i(TAG, "onRockstarSignOutComplete()")

    fun onRockstarAccountDeletionComplete() = Log.i(TAG, "onRockstarAccountDeletionComplete()")

    fun notifyPendingGate(id: Int) = Log.i(TAG, "notifyPendingGate($id)")

    fun onRockstarGateComplete(id: Int, result: Boolean) = Log.i(TAG, "onRockstarGateComplete($id, $result)")

    fun notifyPendingCloudDisabled() = Log.i(TAG, "notifyPendingCloudDisabled()")

    fun onRockstarCloudDisabledComplete() = Log.i(TAG, "onRockstarCloudDisabledComplete()")
}
